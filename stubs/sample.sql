-- The sample warehouse: the tables the programs read, in Spark's embedded Hive metastore
create database if not exists cbadb1;
drop table if exists cbadb1.test;
drop table if exists cbadb1.test1;
create table cbadb1.test (code string, name string, qty int);
create table cbadb1.test1 (code string, name string, qty int);
insert into cbadb1.test values ('A1', 'first', 1), ('B2', 'second', 2), ('C3', 'third', 3);

create database if not exists source_db;
create database if not exists stage_db;
drop table if exists source_db.products_src;
drop table if exists source_db.customers_src;
drop table if exists source_db.sales;
create table source_db.products_src (id int, productname string, iscurrent string);
create table source_db.customers_src (id int, customername string, iscurrent string);
create table source_db.sales (customerid int, productid int, amount decimal(10,2), sales_dt string);
insert into source_db.products_src values (1, 'Widget', 'Y'), (2, 'Gadget', 'Y'), (3, 'Gizmo', 'N');
insert into source_db.customers_src values (1, 'Acme', 'Y'), (2, 'Globex', 'Y'), (3, 'Initech', 'N');
insert into source_db.sales values
  (1, 1, 10.00, '2025-01-15'), (1, 2, 20.00, '2025-03-02'), (2, 1, 5.50, '2025-07-20'),
  (2, 2, 7.25, '2026-02-11'), (1, 1, 12.00, '2026-05-05'),
  (3, 1, 100.00, '2025-04-01'), (1, 3, 50.00, '2026-06-06');
