/*
 * Runs local Spark on a temporary directory, creates a two-column table there and checks that two
 * identical appends through the neptune source read back as each row twice.
 */
package com.bralanix.dataplatform.neptune.spark

import java.nio.file.Path

import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NeptuneSourceTest {

  @Test
  def createsAppendsAndReadsBackThroughNeptune(@TempDir dir: Path): Unit = {
    val spark = SparkSession.builder().master("local[1]").config("spark.driver.host", "127.0.0.1")
      .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "1").getOrCreate()
    try {
      import spark.implicits._
      val path = dir.resolve("t").toString
      val df = Seq((1L, "a"), (2L, "b")).toDF("id", "data")
      val table = TableUtil.create(path, SchemaUtil.convert(df.schema))
      assertEquals(Seq("id", "data"), Seq(table.schema.columns.get(0).name, table.schema.columns.get(1).name))
      df.write.format("neptune").mode("append").save(path)
      // Appending again must add rows rather than replace them, so four rows come back.
      df.write.format("neptune").mode("append").save(path)
      // Sorting makes the check independent of the order the source returns rows in.
      val back = spark.read.format("neptune").load(path).as[(Long, String)].collect().sorted.toSeq
      assertEquals(Seq((1L, "a"), (1L, "a"), (2L, "b"), (2L, "b")), back)
    } finally spark.stop()
  }
}
