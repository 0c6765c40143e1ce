/*
 * Writes one Spark partition's rows to Aerospike asynchronously. Each write call turns a row into
 * a key, bins and a write policy, counts it as received, and submits a put to the shared scheduled
 * pool, going through the rate limiter and retry wrapper when they are configured. Each put that
 * succeeds, or fails with a suppressed code, raises completedWrites. The first unsuppressed
 * failure is stored so that later write and commit calls throw it. commit waits until every
 * received row is completed or an error is seen.
 */
package com.aerospike.spark.writers

import java.time.{Duration, Instant}
import java.util.concurrent.atomic.{AtomicLong, AtomicReference}
import java.util.concurrent.{CompletableFuture, CompletionStage, ExecutorService, ScheduledExecutorService}

import com.aerospike.client.policy.WritePolicy
import com.aerospike.client.{AerospikeClient, AerospikeException, Bin, Key}
import com.aerospike.spark.resilience.AerospikeResilience
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection, AerospikeScheduledThreadPool}
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.write.{DataWriter, WriterCommitMessage}
import org.apache.spark.sql.types.StructType

/**
  * Each Executor task writes its RDD data to the Aerospike data base using a AerospikeRecordWriter
  * which handles one partition/task.
  *
  */
class AerospikeRecordWriter(config: AerospikeConfig, schema: StructType) extends DataWriter[InternalRow]
  with Logging {

  val client: AerospikeClient = AerospikeConnection.getClient(config)

  val writeConfiguration: WriteConfiguration = new WriteConfiguration(client, config, schema)

  val scheduledThreadPoolExecutor: ScheduledExecutorService = AerospikeScheduledThreadPool.getInstance(config).getPool
  private val partitionId: String = s"partition-id:${TaskContext.getPartitionId()}"

  private val aerospikeResilience = new AerospikeResilience(config, Some(s"write-retry-$partitionId"))
  private val maybeLimiter = aerospikeResilience.rateLimiter
  private val maybeRetry = aerospikeResilience.retry

  /**
   * writeRow with the client and pool already bound, so each row only supplies its policy, key and
   * bins.
   */
  private val rowWriteTask: WritePolicy => Key => Seq[Bin] => CompletableFuture[Unit] = writeRow(client)(scheduledThreadPoolExecutor)
  /**
   * Changed only in write, while completedWrites is atomic because pool threads increment it.
   */
  private var received: Long = 0
  private val completedWrites: AtomicLong = new AtomicLong(0)
  private val start = Instant.now()
  /**
   * Keeps only the first failure, since handlers set it with compareAndSet from null.
   */
  private val errorReference: AtomicReference[Throwable] = new AtomicReference[Throwable](null)
  private val errorCount = new AtomicLong(0)

  override def abort(): Unit = {
    close()
  }

  override def write(row: InternalRow): Unit = {
    // Fails fast once any earlier asynchronous put has failed, rather than queueing more writes.
    if (errorCount.get() > 0) throw new RuntimeException(errorReference.get())
    if (maybeLimiter.isDefined) maybeLimiter.get.acquire()

    val key: Key = WriteUtility.constructKey(writeConfiguration, row, schema)
    val bins: Seq[Bin] = WriteUtility.makeBins(writeConfiguration, row, schema)
    val writePolicy = WriteUtility.updatePolicy(writeConfiguration, row)
    received += 1

    def toCompletionStage[T](completableFuture: CompletableFuture[T]): CompletionStage[T] = completableFuture

    // With retry configured, the wrapper re-runs the whole put on the pool, and the exceptionally
    // handler sees only the final failure.
    if (maybeRetry.isDefined) {
      maybeRetry.get.executeCompletionStage(scheduledThreadPoolExecutor, () => {
        toCompletionStage(rowWriteTask(writePolicy)(key)(bins))
      }
      ).exceptionally(th => {
        errorCount.incrementAndGet()
        errorReference.compareAndSet(null, th)
        throw new RuntimeException(th)
      })
    } else {
      rowWriteTask(writePolicy)(key)(bins).exceptionally(th => {
        errorCount.incrementAndGet()
        errorReference.compareAndSet(null, th)
        throw new RuntimeException(th)
      })
    }
  }

  override def commit(): WriterCommitMessage = {
    // For example, with 100 received and 98 completed, commit sleeps and checks again. It leaves
    // the loop only when the count reaches 100 or an error is recorded.
    while ((errorCount.get() == 0) && (received != completedWrites.get())) {
      logWarning(s"$partitionId writes sent:$received, writes completed:${completedWrites.get()}, sleeping " +
        s"for ${AerospikeConfig.SleepTimeMillis} milli-seconds")
      Thread.sleep(AerospikeConfig.SleepTimeMillis)
    }
    if (errorCount.get() > 0) {
      // A nonzero errorCount implies a stored error, because each handler increments it and then
      // sets the reference.
      require(errorReference.get() != null)
      throw new RuntimeException(errorReference.get())
    }
    logInfo(s"$partitionId, sending commit message to driver, " +
      s"time taken(seconds):${Duration.between(start, Instant.now()).getSeconds}, records written:$received")
    new WriterCommitMessage {}
  }

  override def close(): Unit = {
  }

  private def writeRow(client: AerospikeClient)
                      (executor: ExecutorService)
                      (policy: WritePolicy)
                      (pk: Key)
                      (bins: Seq[Bin]): CompletableFuture[Unit] = {
    CompletableFuture
      .supplyAsync[Unit](() =>
        try {
          // The put blocks on a pool thread, and the count is raised only after it returns.
          client.put(policy, pk, bins: _*)
          completedWrites.incrementAndGet()
          ()
        } catch {
          case ae: AerospikeException =>
            ae.getResultCode match {
              // Result codes listed for this schema are logged and counted as completed, so
              // commit's counts still match.
              case suppressed if WriteUtility.suppressedErrorCodes(schema).contains(suppressed) =>
                val errMessage = s"error message=${ae.getMessage}, " +
                  s"ignoring error code=${ae.getResultCode}, incrementing processed count"
                logWarning(errMessage)
                completedWrites.incrementAndGet()
                ()
              case _ =>
                // Rethrowing fails the future, so write's exceptionally handler records the error.
                throw ae
            }
        }, executor)
  }
}
