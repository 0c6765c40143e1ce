/*
 * Builds a data writer for each Spark write task by passing the shared config and schema to
 * AerospikeWriteBuilder.getWriter.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.sql.sources.v2.AerospikeWriteBuilder.getWriter
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write.{DataWriter, DataWriterFactory}
import org.apache.spark.sql.types.StructType

class AerospikeWriteFactory (config: AerospikeConfig, schema: StructType)
  extends DataWriterFactory with Logging {

  /**
   * The partition and task ids are ignored, so every task's writer is built from identical inputs.
   */
  override def createWriter(partitionId: Int, taskId: Long): DataWriter[InternalRow] = {
    getWriter(config, schema)
  }
}
