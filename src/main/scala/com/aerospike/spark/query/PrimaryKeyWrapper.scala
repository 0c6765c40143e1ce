/*
 * Pairs an Aerospike key with an optional record for that key.
 */
package com.aerospike.spark.query

import com.aerospike.client._

case class PrimaryKeyWrapper(aerospikeKey: Key, record: Option[Record])
