/*
 * Tests the Spark jobs against a warehouse and Hive metastore under the working directory and an
 * Oracle-mode database. The companion object builds the shared config file and reads Hive tables
 * or Oracle query results as sorted comma-joined strings. Tests can then compare them with fixed
 * expected lists. The sample data is loaded and hiveSales runs once before any test, so the tests
 * that read its output see its tables.
 */
package com.weldalia.spark

import java.io.{ByteArrayOutputStream, File, PrintWriter}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import scala.io.Source

// Runs in target/test-work (see the pom), with its own metastore, warehouse and Oracle stand-in files.
object jobsTest {

  /**
   * Joins the lines with newlines into a new temp file and returns its path; the anonymous
   * PrintWriter writes and closes in its own initializer.
   */
  def config(lines: Seq[String]): String = {
    val file = File.createTempFile("jobsTest", ".conf")
    new PrintWriter(file) { write(lines.mkString("\n")); close() }
    file.getPath
  }

  // conf/sample.conf, with the warehouse under the working directory
  val configFile = config(Source.fromFile("../../conf/sample.conf").getLines().toList.map(line =>
    if (line.startsWith("warehouseLocation=")) "warehouseLocation=" + new File("warehouse").getAbsolutePath else line))

  /**
   * Pulls every row to the driver and joins each row's fields with commas, e.g. (1, Widget)
   * becomes "1,Widget". Sorting makes comparisons independent of partition order.
   */
  def rows(df: DataFrame): Seq[String] = df.collect().map(_.mkString(",")).toSeq.sorted

  /**
   * getOrCreate hands back the session that is already running, so this sees the same metastore as
   * the jobs under test.
   */
  def hive(table: String): Seq[String] = rows(SparkSession.builder.enableHiveSupport().getOrCreate().table(table))

  def oracle(strSQL: String): Seq[String] = {
    val rs = new cbaOraSpark("jobsTest", configFile, "").connection.createStatement().executeQuery(strSQL)
    // Steps the result set until next() is false and reads columns by their 1-based index, so each
    // row becomes one comma-joined string.
    Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to r.getMetaData.getColumnCount).map(r.getString).mkString(",")).toList.sorted
  }

  /**
   * The sample SQL must run first, because hiveSales reads the tables it creates.
   */
  @BeforeClass def loadSample(): Unit = {
    stubs.sparkSql.main(Array("../../stubs/sample.sql"))
    hiveSales.main(Array(configFile))
  }
}

class jobsTest {
  import jobsTest._

  @Test def cbaSparkTestCopiesTestIntoTest1(): Unit = {
    cbaSparkTest.main(Array(configFile))
    assertEquals(hive("cbadb1.test"), hive("cbadb1.test1"))
  }

  @Test def hiveSalesKeepsCurrentRowsAndReruns(): Unit = {
    // hiveSales has already run once before the tests, so these checks show that a second run
    // leaves no duplicate rows.
    hiveSales.main(Array(configFile))
    assertEquals(Seq("1,Widget", "2,Gadget"), hive("stage_db.products_current"))
    assertEquals(Seq("1,Acme", "2,Globex"), hive("stage_db.customers_current"))
    assertEquals(Seq("1,1,10.00,2025-01-15", "1,1,12.00,2026-05-05", "1,2,20.00,2025-03-02",
      "2,1,5.50,2025-07-20", "2,2,7.25,2026-02-11"), hive("stage_db.sales_current"))
    assertTrue(new File("warehouse/stage_db.sales_current").list().exists(_.endsWith(".parquet")))
  }

  @Test def cbaOraTableCreatesReportTables(): Unit = {
    cbaOraTable.main(Array(configFile))
    // CUSTOMER and PRODUCTNAME appear twice because both report tables have them. The list is
    // sorted to match the order that oracle returns.
    assertEquals(Seq("CUSTOMER", "PRODUCTNAME", "QUANTITY", "CUSTOMER", "PRODUCTNAME", "SALE_AMOUNT").sorted, oracle(
      "select column_name from information_schema.columns where table_schema = 'SCOTT' and table_name in ('PRODUCTSREPORT', 'SALESREPORT')"))
  }

  @Test def oracleSalesReportsAppendsYearlyTotals(): Unit = {
    val ora = new cbaOraSpark("jobsTest", configFile, "")
    // The report tables are dropped first so the appended totals start from empty on every run.
    ora.execSQL("drop table if exists annualproductsales")
    ora.execSQL("drop table if exists annualcustomersales")
    oracleSalesReports.main(Array(configFile))
    assertEquals(Seq("Gadget,2025,1,20.00", "Gadget,2026,1,7.25", "Widget,2025,2,15.50", "Widget,2026,1,12.00"),
      oracle("select * from annualproductsales"))
    assertEquals(Seq("Acme,2025,2,30.00", "Acme,2026,1,12.00", "Globex,2025,1,5.50", "Globex,2026,1,7.25"),
      oracle("select * from annualcustomersales"))
  }

  @Test def execOracleQueryReturnsRows(): Unit = {
    val ora = new cbaOraSpark("jobsTest", configFile, "")
    ora.execSQL("create table if not exists items (name varchar2(10), qty number(5))")
    // The database file outlives each run, so old rows are cleared to keep the expected result
    // fixed.
    ora.execSQL("delete from items")
    ora.execSQL("insert into items values ('bolt', 1), ('nut', 2), ('pin', 3)")
    assertEquals(Seq("nut,2", "pin,3"), rows(ora.execOracleQuery("select name, qty from items where qty > 1")))
  }

  @Test def execSQLReportsAndRethrowsAFailedStatement(): Unit = {
    val ora = new cbaOraSpark("jobsTest", configFile, "")
    ora.execSQL("create table if not exists counts (n number(5) primary key)")
    ora.execSQL("delete from counts")
    val out = new ByteArrayOutputStream()
    // The second (1) breaks the primary key. Console.withOut captures what execSQL prints before
    // it rethrows.
    assertThrows(classOf[java.sql.SQLException], () => Console.withOut(out) { ora.execSQL("insert into counts values (1), (1)") })
    assertTrue(out.toString.startsWith("[ERROR]"))
    // A later insert still succeeds, so the connection stays usable after the failure.
    ora.execSQL("insert into counts values (2)")
    assertEquals(Seq("2"), oracle("select n from counts"))
  }

  @Test def configFileValueIsBetweenFirstAndSecondEqualsAndLastKeyWins(): Unit = {
    // From "a=1=2" only the text between the first and second '=' is kept, giving "1". The later
    // "b=y" replaces "b=x".
    val variables = new cbaSpark("jobsTest", config(Seq("a=1=2", "b=x", "b=y")), "").variables
    assertEquals(Map("a" -> "1", "b" -> "y"), variables)
  }

  @Test def sparkPropertiesNeedBothSemicolonAndEquals(): Unit = {
    val single = new cbaSpark("jobsTest", configFile, "spark.sql.shuffle.partitions=7")
    assertNotEquals("7", single.spark.conf.get("spark.sql.shuffle.partitions"))
    val list = new cbaSpark("jobsTest", configFile, "spark.sql.shuffle.partitions=7;")
    assertEquals("7", list.spark.conf.get("spark.sql.shuffle.partitions"))
  }
}
