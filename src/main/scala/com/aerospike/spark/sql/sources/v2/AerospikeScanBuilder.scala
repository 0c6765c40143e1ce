/*
 * One object serves as Spark's scan builder, scan and batch. Spark first pushes filters and
 * required columns, then build returns this same object. planInputPartitions makes one partition
 * scan per database split, carrying the pruned schema and the pushed filters to the readers.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.utility.AerospikePartitionUtilities
import org.apache.spark.sql.connector.read._
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

/**
 * Scan builder, scan and batch in one. The filters go to the queries and back to Spark, which
 * evaluates them again on the rows read.
 */
class AerospikeScanBuilder(config: AerospikeConfig, schema: StructType)
  extends ScanBuilder with SupportsPushDownFilters with SupportsPushDownRequiredColumns with Scan with Batch {

  private var filters: Array[Filter] = Array.empty
  private var requiredSchema: StructType = schema

  override def pushFilters(sparkFilters: Array[Filter]): Array[Filter] = {
    // Every filter is stored for the queries and also returned as not handled.
    filters = sparkFilters
    sparkFilters
  }

  override def pushedFilters(): Array[Filter] = filters

  /**
   * Narrows the columns that the partitions request; readSchema reports the same schema back to
   * Spark.
   */
  override def pruneColumns(required: StructType): Unit = requiredSchema = required

  override def build(): Scan = this

  override def readSchema(): StructType = requiredSchema

  override def toBatch: Batch = this

  /**
   * Each split from getPartitions becomes its own Spark partition.
   */
  override def planInputPartitions(): Array[InputPartition] =
    AerospikePartitionUtilities.getPartitions(config)
      .map(partition => AerospikePartitionScan(requiredSchema, config, filters, partition, requiredSchema.fieldNames))

  override def createReaderFactory(): PartitionReaderFactory = AerospikePartitionReaderFactory
}
