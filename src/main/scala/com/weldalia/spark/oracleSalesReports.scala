/*
 * Builds two yearly sales reports, one per product and one per customer, and appends them to
 * tables through a cbaOraSpark object. The config file path from the first argument and a
 * semicolon-joined string of Hive and Spark settings are passed to that object. Each report runs
 * in its own Future and shares the one object: group sales_current by id and the first four
 * characters of sales_dt, register the result as a view, join it to a names table, then save. main
 * waits on both Futures before stopping.
 */
package com.weldalia.spark

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.{Await, Future}
import scala.concurrent.duration._

object oracleSalesReports {

  def main(args: Array[String]) {

    // Get the config file
    var cbaspark: cbaOraSpark = null;
    // A missing first argument makes args(0) throw before anything starts.
    val configFile = args(0)
    var sparkProperties = "hive.metastore.uris=thrift://datanode1.example:9083;"
    // Each setting ends in a semicolon, so later appends stay separate.
    sparkProperties += "spark.driver.maxResultSize=0;spark.sql.session.timeZone=Canada/Eastern;"
    sparkProperties += "hive.exec.dynamic.partition=true;hive.exec.dynamic.partition.mode=nonstrict;"
    cbaspark = new cbaOraSpark("oracleSalesReports", configFile, sparkProperties);

    cbaspark.printStart()
    cbaspark.printSettings()

    //////////////////////////////////////////////////////////////////////////////
    ////
    ////                         MAIN Spark
    ////
    //////////////////////////////////////////////////////////////////////////////

    val stage_db = cbaspark.variables("stage_db")
    val username = cbaspark.variables("username")

    val thread1 = Future {
      // Annual Reports
      // year  sales_number  sales_amount
      val strannualProductSales = s"""
	    SELECT 
               productid
              ,substr(sales_dt,1,4) as year
              ,count(*) as sales_number
              ,sum(amount) as sales_amount
           FROM ${stage_db}.sales_current 
           group by productid,substr(sales_dt,1,4)
        """
      val dfannualProductSales = cbaspark.execHiveQuery(strannualProductSales)
      // The view name must match the table name the next query joins on.
      cbaspark.createView(dfannualProductSales, "annualProductSales")
      val strannualProductSalesReport = s"""
            select p.productname
		  ,rep.year
                  ,rep.sales_number
                  ,rep.sales_amount
        from annualProductSales rep join  ${stage_db}.products_current p on p.id=rep.productId
        """
      val dfProductSalesNumbers = cbaspark.execHiveQuery(strannualProductSalesReport)
      // In append mode, each rerun adds the rows again rather than replacing them.
      cbaspark.saveToTable(dfProductSalesNumbers, "annualproductsales", "append")
      println("[INFO] annualproductsales report has been generated")
    }

    val thread2 = Future {
      // customername  year  sales_number  sales_amount
      val strannualCustomerSales = s"""
            SELECT
               customerid
              ,substr(sales_dt,1,4) as year
              ,count(*) as sales_number
              ,sum(amount) as sales_amount
           FROM ${stage_db}.sales_current
           group by customerid,substr(sales_dt,1,4)
        """
      val dfannualCustomerSales = cbaspark.execHiveQuery(strannualCustomerSales)
      cbaspark.createView(dfannualCustomerSales, "annualCustomerSales")

      val strannualCustomerSalesReport = s"""
            select p.customername
                  ,rep.year
                  ,rep.sales_number
                  ,rep.sales_amount
        from annualCustomerSales rep join  ${stage_db}.customers_current p on p.id=rep.customerId
        """
      val dfCustomerSalesNumbers = cbaspark.execHiveQuery(strannualCustomerSalesReport)
      cbaspark.saveToTable(dfCustomerSalesNumbers, "annualcustomersales", "append")
      println("[INFO] annualcustomersales report has been generated")
    }
    // An exception thrown inside either Future is rethrown here, so stop() below is not reached.
    Await.result(thread1, Duration.Inf)
    Await.result(thread2, Duration.Inf)
    //////////////////////////////////////////////////////////////////////////////
    // Finish
    cbaspark.stop()
    cbaspark.printEnd()
  }

}
