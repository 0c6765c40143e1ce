/*
 * Adapts the client's batch-operate callback to a CompletableFuture. A successful batch completes
 * the future with only the records whose result code is not OK, and a failed batch completes it
 * exceptionally.
 */
package com.aerospike.spark.query.listeners

import java.util
import java.util.concurrent.CompletableFuture

import scala.jdk.CollectionConverters._

import com.aerospike.client.{AerospikeException, BatchRecord, ResultCode}
import com.aerospike.client.listener.BatchOperateListListener
import com.aerospike.spark.AerospikeConfig
import org.apache.spark.internal.Logging

/**
 * Completes with the records of the batch whose result code is not OK.
 */
class FutureBatchOperateListListener(batchName: String, config: AerospikeConfig)
  extends BatchOperateListListener with Logging {

  private val result = new CompletableFuture[Seq[BatchRecord]]()

  def notOkBatchRecords(): CompletableFuture[Seq[BatchRecord]] = result

  override def onSuccess(records: util.List[BatchRecord], status: Boolean): Unit = {
    // The status flag is not consulted; an all-OK batch completes with an empty Seq.
    val notOk = records.asScala.toSeq.filter(_.resultCode != ResultCode.OK)
    logDebug(s"$batchName: ${records.size} records, ${notOk.size} not ok")
    result.complete(notOk)
  }

  override def onFailure(e: AerospikeException): Unit = {
    logWarning(s"$batchName failed: ${e.getMessage}")
    // Callers waiting on notOkBatchRecords receive the AerospikeException wrapped by the future.
    result.completeExceptionally(e)
  }
}
