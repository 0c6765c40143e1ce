/*
 * Keeps one process-wide scheduled executor sized by config.clientPoolSize, whose daemon threads
 * are named by NamedThreadFactory. The companion creates the single instance lazily with
 * double-checked locking, so the config of the first getInstance call fixes the pool size and
 * later configs are ignored. close shuts the executor down, and getPool rebuilds it afterwards.
 */
package com.aerospike.spark

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class AerospikeScheduledThreadPool private (config: AerospikeConfig) {

  val name = "aerospike-spark-scheduled-executor-thread"
  private var executor: ScheduledExecutorService =
    Executors.newScheduledThreadPool(config.clientPoolSize(), new NamedThreadFactory(name))

  /**
   * Locks the same monitor as close, so the shutdown check and the replacement happen as one step.
   */
  def getPool(): ScheduledExecutorService = synchronized {
    if (executor.isShutdown) {
      executor = Executors.newScheduledThreadPool(config.clientPoolSize(), new NamedThreadFactory(name))
    }

    executor
  }

  def close(): Unit = synchronized {
    if (!executor.isShutdown) {
      executor.shutdown()
    }
  }
}

object AerospikeScheduledThreadPool {
  // a thread-safe singleton thread pool shared by all callers,
  // so that only the configured number of threads exist in the pool
  @volatile private var instance: AerospikeScheduledThreadPool = null

  def getInstance(config: AerospikeConfig): AerospikeScheduledThreadPool = {
    if (instance == null) {
      synchronized {
        if (instance == null) {
          instance = new AerospikeScheduledThreadPool(config)
        }
      }
    }
    instance
  }

  /**
   * If getInstance was never called, this does nothing; otherwise the instance is kept, so a later
   * getPool starts a fresh executor.
   */
  def close(): Unit = {
    if (instance != null) instance.close()
  }
}
