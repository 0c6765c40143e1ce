/*
 * Reads a split's partitions with an asynchronous partition scan instead of the parent's query.
 * Only start and the policy are replaced, so buffering and bucket filtering still come from
 * QueryWithAerospikeQueryPartition.query.
 */
package com.aerospike.spark.query

import com.aerospike.client.policy.{Policy, ScanPolicy}
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.policy.ScanPolicyBuilder
import com.aerospike.spark.query.listeners.RecordSequenceRecordSet
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

/**
 * The legacy read of the split's partitions, a partition scan, for servers without partition
 * queries.
 */
class AerospikeQueryWithScanPartition(split: AerospikePartition,
                                      config: AerospikeConfig,
                                      schema: StructType,
                                      filters: Array[Filter] = Array.empty)
  extends QueryWithAerospikeQueryPartition(split, config, schema, filters) {

  override def makePolicy(): Policy = withPushdown(ScanPolicyBuilder(config).getScanPolicy)

  override protected def start(records: RecordSequenceRecordSet): Unit =
    // The scan writes into the same buffered record set that query hands to Spark, on the next
    // shared event loop; it uses no statement and no secondary-index filter.
    client.scanPartitions(EventLoopProvider.getLoop(config.eventLoopSize), records,
      makePolicy().asInstanceOf[ScanPolicy], split.partitionFilter, config.namespace, config.readSet, makeBins: _*)
}
