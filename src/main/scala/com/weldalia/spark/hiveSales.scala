/*
 * Builds three Parquet-backed Hive tables in a staging database through a cbaSpark helper
 * configured from the file named by the first argument. Current product and customer snapshots are
 * built concurrently in two Futures, each dropping its old table and data path, then running a
 * create-table-as-select that keeps rows with iscurrent='Y'. Both Futures are awaited before the
 * sales table is built, because its query reads those two staged tables. The helper is stopped at
 * the end.
 */
package com.weldalia.spark
import scala.concurrent.{ExecutionContext, Future, Await}
import scala.concurrent.duration._
import ExecutionContext.Implicits.global

object hiveSales {

  def main(args: Array[String]) {

    // Setup
    var cbaspark: cbaSpark = null
    // The config file path is required; running with no arguments throws
    // ArrayIndexOutOfBoundsException here.
    val configFile = args(0)
    // Properties build up as semicolon-separated key=value pairs in one string, which is handed to
    // the cbaSpark constructor.
    var sparkProperties : String =  s"hive.metastore.uris=thrift://metastore.example:9083;"
        sparkProperties += s"spark.driver.maxResultSize=0;spark.sql.session.timeZone=Canada/Eastern;"
        sparkProperties += s"hive.exec.dynamic.partition=true;hive.exec.dynamic.partition.mode=nonstrict;"
        cbaspark = new cbaSpark("hiveSales",configFile,sparkProperties)

    cbaspark.printStart
    cbaspark.printSettings
    // Setup Variables
    val source_db = cbaspark.variables("source_db")
    val stage_db  = cbaspark.variables("stage_db")
    val target_db = cbaspark.variables("target_db")
    val warehouseLocation = cbaspark.variables("warehouseLocation")

    val thread1 = Future {
      //build products_current
      val tableName = stage_db +"."+"products_current"
      // With stage_db "stg" and warehouseLocation "/wh", the data path becomes
      // "/wh/stg.products_current", which is the path dropTable is given and the table's location.
      val dataPath = warehouseLocation + "/" + tableName
      val location=" location " + "'" + dataPath + "'"
      cbaspark.dropTable(tableName,dataPath)
      val strCreateProducts = s"create table $tableName\n" +
                           s"""                           stored as parquet
                           $location
                           tblproperties('parquet.compress'='SNAPPY')
                           as
             select 
		id
		,productname 
	     from $source_db.products_src where iscurrent='Y'\n"""
      println ("[INFO] products_current has been created")
      cbaspark.execHQL(strCreateProducts)
    }

    val thread2 = Future {
      // build customers_current
      val tableName = stage_db +"."+"customers_current"
      val dataPath = warehouseLocation + "/" + tableName
      val location=" location " +  "'"  + dataPath + "'"
      cbaspark.dropTable(tableName,dataPath)
      val strCreateCustomers = s"create table $tableName\n" +
                           s"""                           stored as parquet
                           $location
                           tblproperties('parquet.compress'='SNAPPY')
                           as
             select
                id
                ,customername
             from $source_db.customers_src where iscurrent='Y'\n"""
       println ("[INFO] customers_current has been created")
      cbaspark.execHQL(strCreateCustomers)
    }

    // Await.result rethrows any exception from a Future, so a failed staging build ends the job
    // before sales_current is built; Duration.Inf waits with no time limit.
    Await.result(thread1,Duration.Inf)
    Await.result(thread2,Duration.Inf)

    val tableName = stage_db +"."+"sales_current"
    val dataPath = warehouseLocation + "/" + tableName
    val location=" location " + "'" + dataPath + "'"
    cbaspark.dropTable(tableName,dataPath)
    // The two IN subqueries keep only sales rows whose customer and product both appear in the
    // staged current tables.
    val strCreateSales = s"create table $tableName\n" +
                           s"""                           stored as parquet
                           $location
                           tblproperties('parquet.compress'='SNAPPY')
                           as
		     SELECT 
			  customerid
			, productid
			, amount
			, sales_dt 
             from $source_db.sales where
	     customerid in (select id from $stage_db.customers_current) 
           and productid in (select id from $stage_db.products_current)\n"""
    println ("[INFO] sales_current has been created")
    cbaspark.execHQL(strCreateSales)

    // Termination
    cbaspark.stop
    // printEnd runs after the helper has been stopped.
    cbaspark.printEnd

  }
}
