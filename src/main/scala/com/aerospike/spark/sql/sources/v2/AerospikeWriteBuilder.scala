/*
 * Builds the batch write that Spark runs. The driver side only creates the writer factory, and
 * commit and abort do nothing. getWriter picks the per-task writer from the batch-write option.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.writers.{AerospikeBatchRecordWriter, AerospikeRecordWriter}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write._
import org.apache.spark.sql.types.StructType

/**
 * The writers commit their own records; the driver's commit and abort have nothing left to do.
 */
class AerospikeWriteBuilder(config: AerospikeConfig, schema: StructType) extends WriteBuilder {

  override def build(): Write = new Write {
    override def toBatch: BatchWrite = new BatchWrite {
      override def createBatchWriterFactory(info: PhysicalWriteInfo): DataWriterFactory =
        new AerospikeWriteFactory(config, schema)

      override def commit(messages: Array[WriterCommitMessage]): Unit = ()

      override def abort(messages: Array[WriterCommitMessage]): Unit = ()
    }
  }
}

object AerospikeWriteBuilder {

  /**
   * With aerospike.write.batch true, rows are written through the batch writer; otherwise each row
   * is written on its own.
   */
  def getWriter(config: AerospikeConfig, schema: StructType): DataWriter[InternalRow] =
    if (config.batchWriteEnabled) new AerospikeBatchRecordWriter(config, schema)
    else new AerospikeRecordWriter(config, schema)
}
