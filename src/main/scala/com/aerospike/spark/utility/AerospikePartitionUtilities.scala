/*
 * Maps Spark keys and configuration onto Aerospike's 4096 partitions. getPartitions splits that
 * space into Spark partitions, either as contiguous blocks of Aerospike partitions or, for large
 * partition factors, as digest-based buckets inside each single Aerospike partition.
 * keyFallsInPartition repeats the same digest arithmetic to decide whether a Key built by
 * convertSparkPKeyToAerospikePKeyObject belongs to a given split, so the partition-ID and bucket
 * formulas must stay in step with getPartitions.
 */
package com.aerospike.spark.utility

import java.sql.Timestamp

import com.aerospike.client.Value
import com.aerospike.client.Key
import com.aerospike.client.command.Buffer
import com.aerospike.client.query.{PartitionFilter, Statement}
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import org.apache.spark.internal.Logging
import scala.collection.mutable.ArrayBuffer

object AerospikePartitionUtilities extends Serializable with Logging {

  val SENTINEL_KEY: Key = new Key("", "", "")
  /**
   * Begins at partition 0 and spans 4096 partitions, so it covers IDs 0 through 4095.
   */
  val ALL_PARTITIONS = PartitionFilter.range(0, 4096)

  /**
   * With isDigestColumn the value is taken as the record digest, either as raw bytes or as a hex
   * string. Otherwise it becomes a user key chosen by runtime type: Short widens to Int, and Date
   * and Timestamp become their epoch milliseconds. Any other type throws
   * UnsupportedOperationException.
   */
  def convertSparkPKeyToAerospikePKeyObject(value: Any, nameSpace: String, set: String,
                                            isDigestColumn: Boolean=false): Key = {
    if(isDigestColumn)
      value match {
        case v: Array[Byte] => new Key(nameSpace, v, set, null)
        case v: String => new Key(nameSpace, HelperFunctions.hex2ByteArray(v), set, null)
        case _ => throw new UnsupportedOperationException(s"found unexpected type ${value.getClass} " +
          s"value: $value while converting digest")
      }
    else
      value match {
        case v: Short => new Key(nameSpace, set, v.toInt)
        case v: Int => new Key(nameSpace, set, v)
        case v: Long => new Key(nameSpace, set, v)
        case v: Float => new Key(nameSpace, set, Value.get(v))
        case v: Double => new Key(nameSpace, set, Value.get(v))
        case v: String => new Key(nameSpace, set, v)
        case v: java.sql.Date => new Key(nameSpace, set, Value.get(v.getTime))
        case v: Timestamp => new Key(nameSpace, set, Value.get(v.getTime))
        case v: Array[Byte] => new Key(nameSpace, set, Value.get(v))
        case _ => throw new UnsupportedOperationException(s"found unknown type ${value.getClass} " +
          s"value: $value")
      }
  }

  def keyFallsInPartition(key: Key, partition: AerospikePartition): Boolean = {
    partition.bucketId match {
      // A bucketId of -1 marks a block split, where membership is the half-open range [from, to)
      // of partition IDs.
      case -1 =>
        Range(partition.fromAerospikePartitionIndex, partition.toAerospikePartitionIndex)
          .contains(getPartitionIDFromKey(key))
      case _ =>
        // For a sub-bucket split, the key must hit that split's one Aerospike partition and also
        // the same digest-derived bucket.
        getPartitionIDFromKey(key) == partition.fromAerospikePartitionIndex &&
          getBucketIdFromKey(key, partition) == partition.bucketId
    }
  }

  /**
   * Reads the little-endian int at digest offset 4 and keeps its low 16 bits, then reduces it
   * modulo bucketSize. With bucketSize 2 the result is always 0 or 1.
   */
  private def getBucketIdFromKey(key: Key, partition: AerospikePartition): Int = {
    (Buffer.littleBytesToInt(key.digest, 4) & 0xFFFF ) % partition.bucketSize
  }

  def getPartitionIDFromKey(key: String, stmt: Statement): Int = {
    val keyObject = new Key(stmt.getNamespace, stmt.getSetName, key)
    getPartitionIDFromKey(keyObject)
  }

  /**
   * Uses the low 16 bits of the first four digest bytes modulo 4096, which gives an ID from 0 to
   * 4095.
   */
  def getPartitionIDFromKey(keyObj: Key): Int = {
    (Buffer.littleBytesToInt(keyObj.digest, 0) & 0xFFFF) % 4096
  }

  def getPartitions(aerospikeConfig: AerospikeConfig): Array[AerospikePartition] = {
    val partitionFactor: Int = aerospikeConfig.partitionFactor
    val requestedPartitions: Int = 1 << partitionFactor
    // For a factor of 3 this is 512, so 8 splits are made and split 2 covers [1024, 1536). Any
    // factor above 12 yields 0 and selects sub-bucketing.
    val numofAerospikePartitionInOneBlock: Int = 4096 >> partitionFactor
    val parts: ArrayBuffer[AerospikePartition] = ArrayBuffer()

    numofAerospikePartitionInOneBlock match {
      case 0 =>
        // sub bucketing to create lots of spark partition
        val bucketSize: Int = getBucketCounts(aerospikeConfig)
        logDebug(s"bucketSize: $bucketSize in case of sub bucking ")

        Range(0, 4096).foreach(aerospikePartitionID => {

          val base = aerospikePartitionID * bucketSize
          Range(0, bucketSize).foreach(bucketID => {
            // Bucket IDs are packed densely: with bucketSize 2, Aerospike partition 5 gives Spark
            // partitions 10 and 11.
            val sparkPartitionID = base + bucketID
            parts.append(
              AerospikePartition(sparkPartitionID,
                PartitionFilter.range(aerospikePartitionID, 1),
                aerospikePartitionID, // fromAerospikePartitionIndex
                aerospikePartitionID+1, // toAerospikePartitionIndex
                bucketSize, // bucketSize
                bucketID // Used to calc bucket ID
              )
            )
          })
        })
        logInfo(s"Requested partitions: $requestedPartitions, bucket size: $bucketSize" +
          s" all-partitions: ${parts.mkString(" | ")}")

      case _ =>
        Range(0 , requestedPartitions).foreach( partitionIdx => {
          val start = partitionIdx * numofAerospikePartitionInOneBlock
          parts.append(
            AerospikePartition(partitionIdx, PartitionFilter.range(start, numofAerospikePartitionInOneBlock),
            start,
            start + numofAerospikePartitionInOneBlock))
        })
    }
    parts.toArray
  }

  private def getBucketCounts(aerospikeConfig: AerospikeConfig): Int = {
    val partitionFactor: Int = aerospikeConfig.partitionFactor
    // sub bucketing only applies to factors 13 to 15
    require(partitionFactor > 12 && partitionFactor < 16,
      s" found $partitionFactor, expected value is smaller than 16")
    val requestedPartitions: Int = 1 << partitionFactor
    // A factor of 13 gives 8192 / 4096 = 2 buckets, 14 gives 4 and 15 gives 8.
    Math.ceil(requestedPartitions / 4096f).toInt // spark partition per Aerospike Partition
  }
}
