/*
 * Reads the records for a known set of primary keys. Each Spark partition keeps only the keys
 * whose database partition belongs to its split, then fetches them in one batch get and drops the
 * keys that have no record.
 */
package com.aerospike.spark.query

import com.aerospike.client.Key
import com.aerospike.client.policy.{BatchPolicy, Policy}
import com.aerospike.client.query.KeyRecord
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import com.aerospike.spark.policy.BatchPolicyBuilder
import com.aerospike.spark.sql.sources.v2.AerospikePartitionScan
import com.aerospike.spark.utility.AerospikePartitionUtilities
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

/**
 * Batch-gets the keys that fall in the split, so that each key is read by one Spark partition.
 */
case class AerospikeQueryWithPrimaryKey(keys: Set[Key],
                                        config: AerospikeConfig,
                                        schema: StructType,
                                        filters: Array[Filter] = Array.empty)
  extends BaseAerospikeQuery(config, schema, schema.fieldNames, filters) {

  override def makePolicy(): Policy = withPushdown(new BatchPolicyBuilder(config).getBatchPolicy)

  override def query(split: InputPartition): Iterator[KeyRecord] = {
    val partition = split.asInstanceOf[AerospikePartitionScan].partition
    // Keys that fall in no split's partitions are never read.
    val keysInSplit = keys.filter(AerospikePartitionUtilities.keyFallsInPartition(_, partition)).toArray
    val records =
      // Skips the server call when no key belongs to this split.
      if (keysInSplit.isEmpty) Array.empty[com.aerospike.client.Record]
      else AerospikeConnection.getClient(config).get(makePolicy().asInstanceOf[BatchPolicy], keysInSplit, makeBins: _*)
    // The batch get returns the records in the order of the keys, with null for a missing key, so
    // zipping pairs them correctly and Option(record) drops the misses.
    keysInSplit.zip(records)
      .map { case (key, record) => PrimaryKeyWrapper(key, Option(record)) }
      .collect { case PrimaryKeyWrapper(key, Some(record)) => new KeyRecord(key, record) }
      .iterator
  }
}
