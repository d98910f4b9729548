/*
 * Exposes the Iceberg Spark source under the short name "neptune"; reading, writing and streaming
 * writes all come unchanged from IcebergSource.
 */
package com.bralanix.dataplatform.neptune.spark

import org.apache.iceberg.spark.source.IcebergSource
import org.apache.spark.sql.sources.DataSourceRegister
import org.apache.spark.sql.sources.v2._

class NeptuneSource extends IcebergSource with DataSourceV2 with ReadSupport with WriteSupport
  with DataSourceRegister with StreamWriteSupport {

  override def shortName(): String = "neptune"

}
