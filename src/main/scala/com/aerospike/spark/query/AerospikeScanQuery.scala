/*
 * Defines how a Spark input partition is read as Aerospike key records, with the request policy
 * used for the read.
 */
package com.aerospike.spark.query

import com.aerospike.client.policy.Policy
import com.aerospike.client.query.KeyRecord
import org.apache.spark.sql.connector.read.InputPartition

trait AerospikeScanQuery {
  def query(split: InputPartition): Iterator[KeyRecord]

  def makePolicy(): Policy
}
