/*
 * Checks how a partition factor splits the 4096 database partitions into ranges or buckets. It
 * also checks that every key falls in exactly one of them.
 */
package com.aerospike.spark.utility

import com.aerospike.client.Key
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AerospikePartitionUtilitiesTest {

  private def partitions(factor: Int) =
    AerospikePartitionUtilities.getPartitions(new AerospikeConfig(Map(AerospikeConfig.PartitionFactor -> factor)))

  @Test
  def partitionsCoverEveryDatabasePartitionOnce(): Unit = {
    // Factor 8 gives 256 half-open ranges that join to 0 until 4096 with no gap or overlap. Factor
    // 0 gives one range with bucket -1.
    val eight = partitions(8)
    assertEquals(256, eight.length)
    assertEquals((0 until 4096).toSeq, eight.toSeq.flatMap(p => p.fromAerospikePartitionIndex until p.toAerospikePartitionIndex))
    val one = partitions(0).head
    assertEquals((0, 4096, -1), (one.fromAerospikePartitionIndex, one.toAerospikePartitionIndex, one.bucketId))
    // Factor 13 gives 8192 buckets of size 2, indexed 0 to 8191. Factor 16 is rejected.
    val buckets = partitions(13)
    assertEquals(8192, buckets.length)
    assertEquals(Set(2), buckets.map(_.bucketSize).toSet)
    assertEquals((0 until 8192).toSeq, buckets.toSeq.map(_.index))
    assertThrows(classOf[IllegalArgumentException], () => partitions(16))
  }

  @Test
  def eachKeyFallsInExactlyOnePartition(): Unit = {
    val keys = (0 until 200).map(i => new Key("test", "s", i))
    Seq(0, 5, 13, 14).foreach { factor =>
      val all = partitions(factor)
      keys.foreach(key => assertEquals(1, all.count(AerospikePartitionUtilities.keyFallsInPartition(key, _)), s"factor $factor"))
    }
    val key = keys.head
    val id = AerospikePartitionUtilities.getPartitionIDFromKey(key)
    // A partition starting one above the key's partition id must not claim the key.
    assertFalse(AerospikePartitionUtilities.keyFallsInPartition(key, AerospikePartition(0, null, id + 1, id + 2)))
  }
}
