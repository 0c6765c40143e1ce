/*
 * Reads the database partitions of one split. query creates a bounded record set, start fills it
 * asynchronously from a partition query, and the Spark task consumes the results as an iterator.
 * start builds the statement and lets a secondary-index provider add a filter. A bucketed split
 * then drops the records that belong to other buckets of the same database partition.
 */
package com.aerospike.spark.query

import com.aerospike.client.policy.{Policy, QueryPolicy}
import com.aerospike.client.query.{KeyRecord, Statement}
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import com.aerospike.spark.policy.PolicyBuilder
import com.aerospike.spark.predicate.pushablefilter.sindex.{CustomSIndexFilterProvider, UserProvidedSIndexFilterProvider}
import com.aerospike.spark.query.listeners.RecordSequenceRecordSet
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import com.aerospike.spark.utility.AerospikePartitionUtilities
import org.apache.spark.TaskContext
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

/**
 * Reads the split's partitions with a partition query, through a secondary index when one fits.
 */
class QueryWithAerospikeQueryPartition(split: AerospikePartition,
                                       config: AerospikeConfig,
                                       schema: StructType,
                                       filters: Array[Filter] = Array.empty)
  extends BaseAerospikeQuery(config, schema, schema.fieldNames, filters) {

  /**
   * Shared through AerospikeConnection, so every query with an equal config reuses one client.
   */
  protected val client = AerospikeConnection.getClient(config)

  override def makePolicy(): Policy = withPushdown(new QueryPolicy(PolicyBuilder(config).getPolicy))

  protected def start(records: RecordSequenceRecordSet): Unit = {
    val statement = new Statement
    statement.setNamespace(config.namespace)
    statement.setSetName(config.readSet)
    statement.setBinNames(makeBins: _*)
    val provider =
      // The user-provided provider is chosen whenever the key is present, whatever its value;
      // otherwise CustomSIndexFilterProvider gets the client.
      if (config.properties.contains(AerospikeConfig.SecondaryIndex))
        new UserProvidedSIndexFilterProvider(filters.toSeq, schema, config)
      else new CustomSIndexFilterProvider(filters.toSeq, schema, config, client)
    provider.setFilter(statement)
    // Returns once the query is started; the records arrive later on an event-loop thread.
    client.queryPartitions(EventLoopProvider.getLoop(config.eventLoopSize), records,
      makePolicy().asInstanceOf[QueryPolicy], statement, split.partitionFilter)
  }

  /**
   * A split with a bucket keeps only that bucket's records, so that no record is read twice.
   */
  override def query(partition: InputPartition): Iterator[KeyRecord] = {
    // Falls back to 0 when there is no TaskContext, which happens outside a Spark task, as in
    // DefaultSource.inferSchema.
    val taskId = Option(TaskContext.get()).map(_.taskAttemptId()).getOrElse(0L)
    val records = new RecordSequenceRecordSet(taskId, QueryWithAerospikeQueryPartition.Capacity)
    start(records)
    // A bucketId of -1 means the whole partition range belongs to this split, so every record is
    // kept.
    if (split.bucketId == -1) records
    else records.filter(record => AerospikePartitionUtilities.keyFallsInPartition(record.key, split))
  }
}

object QueryWithAerospikeQueryPartition {
  /** Records buffered between the client's thread and the Spark task. */
  val Capacity = 4096
}
