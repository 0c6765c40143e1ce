/*
 * Writes a batch of records through the client's asynchronous operate call on an event loop, then
 * sorts the records the server reported as not OK. Records whose result codes the schema marks as
 * suppressed are ignored. Any other code that is not in the config's retry list fails the task.
 * Retryable codes also fail it, but first narrow the stored record list, so a later writeBatch
 * call on the same task resends only those records.
 */
package com.aerospike.spark.writers

import java.util.concurrent.{CompletableFuture, ExecutorService}

import com.aerospike.client.{AerospikeClient, AerospikeException, BatchRecord}
import com.aerospike.spark.converters.TypeConverter
import com.aerospike.spark.query.listeners.FutureBatchOperateListListener
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.policy.BatchPolicyBuilder
import com.aerospike.spark.query.EventLoopProvider
import org.apache.spark.internal.Logging
import org.apache.spark.sql.types.StructType

class BatchWriteTask(private val config: AerospikeConfig,
                     private val allRecords: Seq[BatchRecord],
                     private val batchName: String,
                     private val schema: StructType) extends Logging {

  val size = allRecords.size
  /**
   * Shared between calls: starts as every record and is replaced by filterFailedBatch with the
   * retryable subset.
   */
  private var changingRecords = allRecords

  /**
   * Built once per task, so each attempt reuses the same policy and its sendKey setting.
   */
  private val batchPolicy = {
    val bPolicy = new BatchPolicyBuilder(config).getBatchPolicy
    bPolicy.sendKey = config.sendKeyEnabled
    bPolicy
  }

  def writeBatch(executor: ExecutorService, client: AerospikeClient): CompletableFuture[Unit] = {
    // An empty batch completes at once without contacting the server.
    if (size > 0) {
      val eventLoop = EventLoopProvider.getLoop(config.eventLoopSize)
      // Runs on the given executor; its value is the listener's future of not-OK records, not the
      // records themselves.
      CompletableFuture.supplyAsync(() => {
        val listener = new FutureBatchOperateListListener(batchName, config)
        require(changingRecords != null)
        client.operate(eventLoop, listener, batchPolicy, TypeConverter.convertScalaListToJavaList(changingRecords))
        listener.notOkBatchRecords()
      }, executor).handleAsync((notOkRecords, th) => {
        filterFailedBatch(notOkRecords, th)
        ()
      }, executor)
    } else {
      CompletableFuture.completedFuture(())
    }
  }

  /**
   * Blocks on the listener future. Example: suppressed codes {A}, retry codes {B}, failures A,B,B
   * leave two B records, which become changingRecords before the exception reports 2 retryable
   * records.
   */
  private def filterFailedBatch(notOkRecordsFuture: CompletableFuture[Seq[BatchRecord]], th: Throwable): CompletableFuture[_] = {
    if (th != null) throw th
    val nonOKRecords = notOkRecordsFuture.get()
    val suppressed = WriteUtility.suppressedErrorCodes(schema)
    val nonSuppressibleErrorRecords = nonOKRecords
      .filterNot(rec => suppressed.contains(rec.resultCode))
    // if there is ANY non retryable error, fail the whole task.
    val recordsWithoutRetryErrorCodes = nonSuppressibleErrorRecords
      .filter(rec => !WriteUtility.retryErrorCodes(config).contains(rec.resultCode))
    if (recordsWithoutRetryErrorCodes.nonEmpty) {
      throw new AerospikeException(
        recordsWithoutRetryErrorCodes.head.resultCode,
        s"found at least one record with non retryable error code ${recordsWithoutRetryErrorCodes.head.resultCode}")
    }
    // At this point, All non OK records have retry policy.
    val retryRecords = nonSuppressibleErrorRecords.filter(rec => WriteUtility.retryErrorCodes(config)
      .contains(rec.resultCode))
    if (retryRecords.nonEmpty) {
      // The next attempt sends only the records whose codes were retryable.
      changingRecords = retryRecords
      // look for any record that is not retryable
      retryRecords.find(record =>
        !WriteUtility.retryErrorCodes(config).contains(record.resultCode)) match {
        case Some(value) => {
          throw new AerospikeException(
            value.resultCode,
            s"found at least one record with non retryable error code ${value.resultCode}")
        }
        case None => throw new AerospikeException(
          retryRecords.head.resultCode, s"$batchName, ${retryRecords.size} records with retryable error codes")
      }
    }
    // Reached only when no failure remains after suppression; writeBatch discards this value.
    CompletableFuture.completedFuture(None)
  }
}

object BatchWriteTask {
  def apply(config: AerospikeConfig,
            records: Seq[BatchRecord],
            batchName: String,
            schema: StructType): BatchWriteTask = {
    new BatchWriteTask(config, records, batchName, schema)
  }
}
