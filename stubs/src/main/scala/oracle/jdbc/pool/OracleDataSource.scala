// Stand-in for Oracle's data source: keeps user, password and URL, and connects through the
// OracleDriver stand-in.
package oracle.jdbc.pool

import java.sql.Connection
import java.util.Properties
import oracle.jdbc.driver.OracleDriver

class OracleDataSource {

  private val info = new Properties()
  private var url: String = _

  def setUser(user: String): Unit = info.setProperty("user", user)
  def setPassword(password: String): Unit = info.setProperty("password", password)
  def setURL(url: String): Unit = this.url = url

  def getConnection: Connection = new OracleDriver().connect(url, info)
}
