/*
 * Buffers the rows of one Spark task partition, turns each full buffer into Aerospike batch
 * writes, and sends them asynchronously on a shared scheduled pool, through a retry wrapper and a
 * rate limiter when these are configured. write() copies each row into the buffer after waiting
 * while too many batches are in flight, and flushes once the buffer reaches the batch size.
 * commit() flushes the remainder, then polls until every received row is counted as completed.
 * Completion handlers on other threads update atomic counters and record the first failure, which
 * the task thread rethrows on its next write() or commit().
 */
package com.aerospike.spark.writers

import java.time.Duration
import java.time.Instant
import java.util
import java.util.concurrent.{CompletableFuture, CompletionStage}
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong, AtomicReference}

import com.aerospike.client.BatchWrite
import com.aerospike.client.Operation
import com.aerospike.spark.AerospikeScheduledThreadPool
import com.aerospike.spark.converters.TypeConverter
import com.aerospike.spark.resilience.AerospikeResilience
import com.aerospike.spark._
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write.DataWriter
import org.apache.spark.sql.connector.write.WriterCommitMessage
import org.apache.spark.sql.types.StructType

import scala.collection.mutable.ArrayBuffer

class AerospikeBatchRecordWriter(config: AerospikeConfig,
                                 schema: StructType) extends DataWriter[InternalRow]
  with Logging {

  private val scheduledThreadPoolExecutor = AerospikeScheduledThreadPool.getInstance(config).getPool()

  private val client = AerospikeConnection.getClient(config)

  // Construction fails with IllegalArgumentException if the shared client is null or disconnected.
  require(client != null && client.isConnected)

  private val writeConfiguration = new WriteConfiguration(client, config, schema)
  private val recordBuffer: ArrayBuffer[InternalRow] =
    ArrayBuffer[InternalRow]()

  private val partitionId = s"partition-id:${TaskContext.getPartitionId()}"
  private val aerospikeResilience = new AerospikeResilience(config,
    Some(s"batch-write-retry-${partitionId}"))
  logInfo(s"${partitionId}, retry=${aerospikeResilience.retry.isDefined}, " +
    s"rate-limiter=${aerospikeResilience.rateLimiter.isDefined}, client=${client}")
  private val rateLimiter = aerospikeResilience.rateLimiter
  private val maybeRetry = aerospikeResilience.retry

  /**
   * Only the task thread calls batchName, so a plain var suffices; names run
   * partition-id:N-batch-0, partition-id:N-batch-1, and so on.
   */
  private var batchId: Int = 0

  private def batchName(): String = {
    val name = s"${partitionId}-batch-${batchId}"
    batchId = batchId + 1
    name
  }

  /**
   * Incremented on the task thread before a batch is sent and decremented in that batch's
   * completion handler; write() polls while it is at or above maxBatchInFlight.
   */
  private val batchInFlight: AtomicInteger = new AtomicInteger()

  private val maxBatchInFlight = config.getMaxBatchInFlight

  private val start = Instant.now()

  /**
   * Counts rows on the task thread, while completed adds each finished batch's row count from
   * handler threads; commit waits for the two to match.
   */
  private var received = 0L
  private val completed = new AtomicInteger
  private val errorCount = new AtomicLong(0)
  /**
   * compareAndSet from null keeps only the first failure; later failures only raise errorCount.
   */
  private val errorReference = new AtomicReference[Throwable](null)

  /**
   * Lazy, so the range check and log run on the first write rather than at construction.
   */
  lazy private val batchSize = {
    val computedBatchSize = config.getWriteBatchSize
    require(computedBatchSize >= 1, s"Computed batch size must be >= 1, found: $computedBatchSize")
    log.info(s"Computed batch size for each batch: $computedBatchSize")
    computedBatchSize
  }

  implicit private def toCompletionStage[T](completableFuture: CompletableFuture[T]): CompletionStage[T] =
    completableFuture

  override def write(row: InternalRow): Unit = {
    if (errorCount.get() > 0) {
      throw new RuntimeException(errorReference.get())
    }

    // Busy-waits in fixed sleeps; backpressure depends on handlers decrementing batchInFlight.
    while (batchInFlight.get() >= maxBatchInFlight) {
      logInfo(s"${partitionId}, ${AerospikeConfig.MaxBatchInFlight}: ${maxBatchInFlight}, " +
        s"Number of batches in flight: ${batchInFlight.get}, Sleeping for " +
        s"${AerospikeConfig.SleepTimeMillis} milli-seconds")
      Thread.sleep(AerospikeConfig.SleepTimeMillis)
    }

    //  Throttle to the configured rate before buffering the record.
    if (rateLimiter.isDefined) {
      rateLimiter.get.acquire()
    }

    // Spark may reuse the InternalRow passed to write, so the buffer must hold copies.
    recordBuffer.append(row.copy())
    received = received + 1
    // Write when the batch size is met
    writeBatch(batchSize)
  }

  /**
   * With batch size 3, the third buffered row makes size 3 >= 3 and triggers a send; a
   * maxBufferSize of 0 sends any buffer at all.
   */
  private def writeBatch(maxBufferSize: Int): Unit = {
    def isBufferFull = {
      recordBuffer.size >= maxBufferSize
    }

    if (isBufferFull) {
      val batchname = batchName()

      // Counted before the batch is prepared and sent, so the handler's decrement can never run
      // first.
      batchInFlight.incrementAndGet()
      val batchTask = prepareBatchAndClearRecordBuffer(batchname)

      val batchWrite = () => {
        batchTask.writeBatch(scheduledThreadPoolExecutor, client)
      }

      // With retry configured, a failed batch is re-run as a whole by the retry wrapper on the
      // same pool.
      val batchWriteFuture = if (maybeRetry.isDefined) {
        maybeRetry.get.executeCompletionStage[Unit](scheduledThreadPoolExecutor,
          () => batchWrite()).toCompletableFuture
      } else {
        batchWrite().toCompletableFuture
      }

      batchWriteFuture
        .handleAsync((_, th) => {
          // Rows count as completed even when the batch failed; commit's loop also stops on any
          // error.
          completed.addAndGet(batchTask.size)
          batchInFlight.decrementAndGet()
          if (th != null) {
            errorCount.incrementAndGet()
            errorReference.compareAndSet(null, th)
            // Exception will be thrown at next write() or commit()
            throw new RuntimeException(th)
          }
        })
    }
  }

  // Prepare a batch of records to be written. Clears the recordBuffer.
  private def prepareBatchAndClearRecordBuffer(batchName: String): BatchWriteTask = {
    logDebug(s"Preparing batch: ${batchName}")
    val batchTask = prepareBatch(batchName)
    // Cleared only after prepareBatch has read every buffered row into the task.
    recordBuffer.clear()
    batchTask
  }

  private def prepareBatch(batch: String): BatchWriteTask = {
    val batchRecords: util.ArrayList[BatchWrite] = new util.ArrayList[BatchWrite]
    // Prepare the batch
    recordBuffer
      .map(row => {
        // Each row becomes one BatchWrite: its key, one put per bin, and a per-row policy.
        val key = WriteUtility.constructKey(writeConfiguration, row, schema)
        (key,
          WriteUtility.makeBins(writeConfiguration, row, schema),
          WriteUtility.toBatchWritePolicy(client,
            writeConfiguration,
            WriteUtility.updatePolicy(writeConfiguration, row)))
      })
      .map(tuple => batchRecords.add(new BatchWrite(tuple._3, tuple._1,
        (tuple._2 map (bin => Operation.put(bin))).toArray))
      )

    BatchWriteTask(config, TypeConverter.convertJavaListToScalaList(batchRecords), batch, schema)
  }

  override def commit(): WriterCommitMessage = {
    //  Write any remaining records in the buffer and wait for the batches to complete.
    if (recordBuffer.nonEmpty) {
      logInfo(s"${partitionId}, writing last batch of size ${recordBuffer.size}")
      // A limit of 0 forces the partial remainder out regardless of batchSize.
      writeBatch(0)
    }

    //  Need to ensure that all the futures are completed
    while ((received != completed.get()) && (errorCount.get() == 0)) {
      logWarning(s"${partitionId}, received:${received}, completed:${completed.get}," +
        s" sleeping for ${AerospikeConfig.SleepTimeMillis}ms")
      Thread.sleep(AerospikeConfig.SleepTimeMillis)
    }

    // Example: received 10 and completed 7 keeps the loop sleeping; an error ends it early and is
    // rethrown here.
    if (errorCount.get() > 0) {
      throw new RuntimeException(errorReference.get())
    }

    logInfo(s"All write jobs completed in ${partitionId}, records written: ${received}, " +
      s"time taken (in seconds): ${Duration.between(start, Instant.now).getSeconds}")

    new WriterCommitMessage() {}
  }

  override def close(): Unit = {
    //No-op
  }

  /**
   * Delegates to the no-op close, so batches already in flight are not cancelled.
   */
  override def abort(): Unit = close()
}
