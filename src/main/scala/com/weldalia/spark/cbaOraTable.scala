/*
 * Recreates two report tables in the schema named by the configured username. It opens a
 * cbaOraSpark session from the config path in the first argument, then drops each table in its own
 * try, so a failed drop is printed and the run goes on. It then creates both tables. Any other
 * exception is printed, and the finally block stops the session only if it was built.
 */
package com.weldalia.spark

object cbaOraTable {

  def main(args: Array[String]): Unit = {
    // Starts as null so the finally block can tell whether the constructor finished before calling
    // stop.
    var cbaspark : cbaOraSpark = null;
    // This is read outside the try, so a missing argument throws before any session exists.
    val configFile : String = args(0)

    try {
        // This is one string of semicolon-terminated key=value pairs, handed to the constructor.
        var sparkProperties : String = "hive.metastore.uris=thrift://datanode1.example:9083;"
        sparkProperties = sparkProperties + "spark.driver.maxResultSize=0;spark.sql.session.timeZone=Canada/Eastern;"
        sparkProperties = sparkProperties + "hive.exec.dynamic.partition=true;hive.exec.dynamic.partition.mode=nonstrict;"
        cbaspark = new cbaOraSpark("cbaOraTable", configFile,sparkProperties)
        cbaspark.printStart

        val username = cbaspark.variables("username")

        // drop failures (e.g. table not present yet) are reported and ignored
        try {
            val strDrop1 = s"""drop table ${username}.productsReport"""
            cbaspark.execSQL(strDrop1)
          } catch { case e: Exception =>
            println("[ERROR] " + e)
          }

        try {
            val strDrop2 = s"""drop table ${username}.SalesReport"""
            cbaspark.execSQL(strDrop2)
          } catch { case e: Exception =>
            println("[ERROR] " + e)
          }
        
        println(s"creating Oracle tables")
        val strCreate1 = s"""create table ${username}.productsReport
   ( CUSTOMER VARCHAR2(100)
    ,PRODUCTNAME VARCHAR2(100)
    ,QUANTITY NUMBER(38)
   )
"""
        cbaspark.execSQL(strCreate1)
        println(s"[INFO]Products report created")

        val strCreate2 = s"""create table ${username}.salesReport
   ( CUSTOMER VARCHAR2(100)
    ,PRODUCTNAME VARCHAR2(100)
    ,SALE_AMOUNT NUMBER(10,2)
   )
"""
        cbaspark.execSQL(strCreate2)
        println(s"[INFO]Sales report created")
      } catch {
          case e: Exception => {
               println("[ERROR] " + e)
          }
          } finally {
             if (cbaspark != null) {
               cbaspark.stop()
               cbaspark.printEnd
             }
        }
  }
}
