package com.bralanix.dataplatform.neptune.spark

import org.apache.iceberg.Schema
import org.apache.iceberg.spark.SparkSchemaUtil
import org.apache.spark.sql.types.StructType

/**
 * Thin wrapper over Iceberg's converter. Iceberg, not Spark, assigns the resulting field ids.
 */
object SchemaUtil {

  /**
    * Convert a spark type to an Iceberg Schema.
    *
    * @param schema a Spark StructType
    * @return the equivalent Schema
    */
  def convert(schema: StructType): Schema = SparkSchemaUtil.convert(schema)
}
