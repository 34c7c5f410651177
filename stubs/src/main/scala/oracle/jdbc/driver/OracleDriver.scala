// Stand-in for Oracle's JDBC driver, as no Oracle database can be had here: it accepts jdbc:oracle:
// URLs and hands each connection on to H2 in Oracle mode, a file database under the working
// directory named after the service at the URL's end. As a user is a schema in Oracle, the connecting
// user's schema is created when missing and made the connection's default.
package oracle.jdbc.driver

import java.sql.{Connection, DriverPropertyInfo}
import java.util.Properties

class OracleDriver extends java.sql.Driver {

  private val h2 = new org.h2.Driver()

  def acceptsURL(url: String): Boolean = url != null && url.startsWith("jdbc:oracle:")

  def connect(url: String, info: Properties): Connection = {
    if (!acceptsURL(url)) return null
    val service = url.substring(url.lastIndexOf('/') + 1)
    val user = info.getProperty("user")
    h2.connect(s"jdbc:h2:./$service;MODE=Oracle;INIT=CREATE SCHEMA IF NOT EXISTS $user\\;SET SCHEMA $user", info)
  }

  def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array()
  def getMajorVersion: Int = 1
  def getMinorVersion: Int = 0
  def jdbcCompliant: Boolean = false
  def getParentLogger = throw new java.sql.SQLFeatureNotSupportedException()
}
