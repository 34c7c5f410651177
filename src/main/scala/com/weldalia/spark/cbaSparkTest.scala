/*
 * Runs a small Hive job: builds a cbaSpark from the config file path in args(0), reads
 * cbadb1.test, copies it into cbadb1.test1, then prints up to ten rows and the row count.
 */
package com.weldalia.spark

object cbaSparkTest {
  
   def main(args: Array[String]): Unit = {
    
    // Stays null if the constructor throws, so the finally block then skips stop and printEnd.
    var cbaspark: cbaSpark = null
    val configFile = args(0)
  
    try {    
        
        val sparkProperties = "spark.driver.maxResultSize=0;spark.sql.session.timeZone=Canada/Eastern;"

        cbaspark = new cbaSpark(appName="cbaSparkTest", configFile = configFile,sparkProperties = sparkProperties)
        cbaspark.printStart
      

        val source_db = "cbadb1"

        val strSQL = s""" select *
		from $source_db.test
    """

        val dfTest = cbaspark.execHiveQuery(strSQL)
        
        val insert = "insert into cbadb1.test1 select * from cbadb1.test"
        
        cbaspark.execHQL(insert)
        
        
        var i = 0
        var columnNames = dfTest.columns
           
        for (row<-dfTest.take(10)){            
            i = i +1
            println(s"_____ record $i __________")
            // Only the first two columns of each row are printed.
            for (n <- 0 to 1){                
                println(columnNames(n) + ": " + row.getString(n) )
            }
        }
        
        // count runs a separate Spark job over the query.
        println(s"Total number of records generated is ${dfTest.count()}.")
      
    } catch {
        case e: Exception => println("[ERROR] " + e)
    }
    finally {      
        if (cbaspark != null) {
            cbaspark.stop
            cbaspark.printEnd
        }
    } 
  }

}
