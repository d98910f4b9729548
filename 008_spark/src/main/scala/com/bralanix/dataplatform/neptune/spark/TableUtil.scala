package com.bralanix.dataplatform.neptune.spark

import org.apache.iceberg.hadoop.HadoopTables
import org.apache.iceberg.{PartitionSpec, Schema, Table}
import org.apache.spark.sql.SparkSession

object TableUtil {

  /**
    *Instantiates an empty table associated with a root location
    *
    * @param path the location of the table
    * @param schema the schema of the table
    * @return an empty table
    */
  def create(path: String, schema: Schema): Table = {
    // Reads the active session's Hadoop configuration, so a SparkSession must already exist.
    val tables = new HadoopTables(SparkSession.active.sparkContext.hadoopConfiguration)
    // Every table created here is unpartitioned.
    tables.create(schema, PartitionSpec.unpartitioned, path)
  }
}
