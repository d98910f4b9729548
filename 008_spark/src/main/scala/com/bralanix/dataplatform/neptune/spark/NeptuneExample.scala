package com.bralanix.dataplatform.neptune.spark

import org.apache.spark.sql.SparkSession

/**
 * Creates a table at the path given as the first argument, appends rows to it through format("neptune")
 * and reads them back.
 */
object NeptuneExample {

  def main(args: Array[String]): Unit = {
    val path = args(0)
    val spark = SparkSession.builder().master("local[1]").appName("neptune-example")
      .config("spark.driver.host", "127.0.0.1").config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "1").getOrCreate()
    spark.sparkContext.setLogLevel("WARN")
    try {
      import spark.implicits._
      val df = Seq((1L, "a"), (2L, "b"), (3L, "c")).toDF("id", "data")
      TableUtil.create(path, SchemaUtil.convert(df.schema))
      df.write.format("neptune").mode("append").save(path)
      spark.read.format("neptune").load(path).orderBy("id").show()
    } finally spark.stop()
  }
}
