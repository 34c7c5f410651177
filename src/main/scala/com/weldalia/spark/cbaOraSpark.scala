/*
 * Adds Oracle access to cbaSpark using the URL and credentials from its config variables. A JDBC
 * connection with auto-commit off runs statements that change data. Spark reads query results into
 * DataFrames and writes DataFrames to tables through the same URL and properties.
 */
package com.weldalia.spark

import oracle.jdbc.pool.OracleDataSource
import org.apache.spark.sql._

class cbaOraSpark (appName: String, configFile: String, sparkProperties: String)
  extends cbaSpark(appName, configFile, sparkProperties) {

  val URL = variables("URL")
  val username = variables("username")
  val password = variables("password")
  val servicename = variables("servicename")

  val driverClass = "oracle.jdbc.driver.OracleDriver"
  val ods = new OracleDataSource()
  ods.setUser(username)
  ods.setPassword(password)
  ods.setURL(URL)
  /**
   * The connection opens while the object is built, so construction fails if the database can't be
   * reached.
   */
  val connection = ods.getConnection
  println(s"CONNECTED to $servicename as $username")
  connection.setAutoCommit(false)

  val connectionProperties = new java.util.Properties()
  connectionProperties.put("user", username)
  connectionProperties.put("password", password)
  connectionProperties.put("driver", driverClass)

  def execOracleQuery (strSQL: String): DataFrame = {
    // The parentheses let Spark treat the query as a derived table where a table name is expected.
    val query = s"( $strSQL )"
    spark.read.jdbc(URL, query, connectionProperties)
  }

  def execSQL(strSQL: String): Unit = {
    try {
      val stmt = connection.createStatement()
      try stmt.executeUpdate(strSQL) finally stmt.close()
      // The commit runs only after executeUpdate succeeds, and the statement is closed either way.
      connection.commit()
    } catch {
      case ex: Exception => {
        println(s"[ERROR] $ex")
        // The exception is printed and rethrown, so callers see the failure.
        connection.rollback()
        throw ex
      }
    }
  }

  def saveToTable(df: DataFrame, tableName: String, mode: String): Unit = {
    df.write.mode(mode).jdbc(URL,tableName,connectionProperties)
  }

  override def stop() = {
    // The Oracle connection closes before the parent's stop runs.
    connection.close()
    super.stop()
  }
}
