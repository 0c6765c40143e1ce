package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.query.PartitionFilter

/**
 * A range of database partitions read by one Spark partition; with a bucketId other than -1, one
 * database partition whose records are split over bucketSize Spark partitions.
 */
case class AerospikePartition(index: Int,
                              partitionFilter: PartitionFilter,
                              fromAerospikePartitionIndex: Int,
                              toAerospikePartitionIndex: Int,
                              bucketSize: Int = 1,
                              bucketId: Int = -1)
