/*
 * One Spark read task's input: the schema, the connector config, the pushed-down filters, the
 * required columns and the slice of Aerospike partitions (AerospikePartition) that the task should
 * scan.
 */
package com.aerospike.spark.sql.sources.v2

import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

import com.aerospike.spark.AerospikeConfig

case class AerospikePartitionScan (schema: StructType,
                                   config: AerospikeConfig,
                                   filters: Array[Filter],
                                   partition: AerospikePartition,
                                   requiredColumns: Array[String]) extends InputPartition
