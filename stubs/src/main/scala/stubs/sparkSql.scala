// Stand-in for Spark's SQL command line, which is not served for Scala 2.12: runs the ';'-separated
// statements of a SQL file, or of the argument itself when it is no file, through a Hive-enabled
// session, and shows the rows each query returns.
package stubs

import java.io.File
import scala.io.Source
import org.apache.spark.sql.SparkSession

object sparkSql {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder.appName("sparkSql").enableHiveSupport().getOrCreate()
    val text = if (new File(args(0)).isFile) Source.fromFile(args(0)).mkString else args(0)
    for (statement <- text.split(";").map(_.trim) if statement.nonEmpty) {
      val df = spark.sql(statement)
      if (df.columns.nonEmpty) df.show(1000, false)
    }
    spark.stop()
  }
}
