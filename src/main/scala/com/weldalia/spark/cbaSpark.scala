package com.weldalia.spark
import scala.io.Source
import java.util.Calendar.getInstance
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{DataFrame, SparkSession}

class cbaSpark (appName: String, configFile:String, sparkProperties: String) extends Serializable {

    var spark : SparkSession = _ 
    var variables:Map[String, String] = Map()
  
    //
    // Start the spark application
    //
    try {
    
        spark = SparkSession
              .builder
              .appName(appName)
              .config("spark.driver.maxResultSize", "0")
              // lets the sparkProperties below set core Spark configs at runtime, as Spark 2 did
              .config("spark.sql.legacy.setCommandRejectsSparkCoreConfs", "false")
              .config("spark.sql.session.timeZone", "Canada/Eastern")
              .config("hive.exec.dynamic.partition", "true")
              .config("hive.exec.dynamic.partition.mode", "nonstrict")
              .enableHiveSupport()
              .getOrCreate()
              
          // Properties are applied only when the string has both ';' and '='. A single pair with
          // no ';' is ignored. Trailing ';' gives no empty pair, so "a=1;b=2;" sets two keys.
          if (sparkProperties.contains(";") &&  sparkProperties.contains("=") ) {
              val sparkConfigPairs = sparkProperties.split(";")
              for (sparkConfigPair <- sparkConfigPairs) {
                val p = sparkConfigPair.split("=")
                spark.conf.set(p(0),p(1))
              }
          }      
          {
              // Each line of the config file is a key=value variable
              val source = Source.fromFile(configFile)
              val settings = try source.getLines().toList finally source.close()
              for (variablePair <- settings) {
                // Only text between the first and second '=' becomes the value. A line without '='
                // throws here, and the constructor rethrows it.
                val p = variablePair.split("=")
                // A repeated key keeps the value from the last line that sets it.
                variables += (p(0) -> p(1))
              }
          }

        printSettings()
    }
    catch  {
        // Every exception is printed and rethrown, so no half-built object is used.
        case e1: Exception => println("[ERROR] " + e1) 
            throw e1
    }
    //
    // Execute Spark SQL query statement and return dataframe
    //  
  
    def execHiveQuery( strSQL:String ) = {
       spark.sql(strSQL)
    }  
  
    def execHQL( strSQL:String ): Unit = {
       // Commands such as INSERT run eagerly inside spark.sql, so discarding the result still
       // executes them.
       spark.sql(strSQL)
    }  
  
    //
    // Output the startup message
    //  
    def printStart() = {
        println("[INFO] Starting Application id: " + spark.conf.get("spark.app.id") )
        val startTime = getInstance().getTime()  
        println(s"[INFO] Start time: " + startTime)
    }
  
    //
    // Output the completed message
    //
    def printEnd() = {
        println("[INFO] Completed Application id: " + spark.conf.get("spark.app.id") )
        val endTime = getInstance().getTime()  
        println(s"[INFO] End time: " + endTime) 
    }
  
    //
    // Spark stop
    //  
    def stop() = {
        spark.stop()
    }

    //
    // Output the Spark configuration and the variables of the config file
    //
    def printSettings() = {
        println("SPARK CONFIGURATION PARAMETERS")
        for (x<-spark.conf.getAll) {println(x)}
        println("END OF SPARK PARAMETERS")
        //
        // Print variables
        //
        for(e <- variables){
            println(e._1 + "=" + e._2)
        }
    }

    //
    // Drop the Hive table and delete its data directory
    //
    def dropTable(tableName: String, dataPath: String): Unit = {
        spark.sql("drop table if exists identifier(:tableName)", Map("tableName" -> tableName))
        val path = new Path(dataPath)
        path.getFileSystem(spark.sparkContext.hadoopConfiguration).delete(path, true)
    }

    //
    // Register the dataframe as a temporary view of the session
    //
    def createView(df: DataFrame, viewName: String): Unit = {
        df.createOrReplaceTempView(viewName)
    }

}
