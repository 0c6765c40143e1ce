// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers.
package com.aerospike.client.listener

import com.aerospike.client.{AerospikeException, BatchRecord, Key, Record}

/** Receives the records of an asynchronous scan or query, then its end. */
trait RecordSequenceListener {
  def onRecord(key: Key, record: Record): Unit
  def onSuccess(): Unit
  def onFailure(e: AerospikeException): Unit
}

/** Receives the outcome of an asynchronous batch operate call. */
trait BatchOperateListListener {
  def onSuccess(records: java.util.List[BatchRecord], status: Boolean): Unit
  def onFailure(e: AerospikeException): Unit
}
