package com.aerospike.spark

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

/**
 * Creates daemon threads named `namePrefix-N`. Supply a `NamedThreadFactory` with
 * a customized name when creating a thread pool.
 *
 * {{{
 * newFixedThreadPool(n, new NamedThreadFactory("pool-name"))
 * newSingleThreadExecutor(new NamedThreadFactory("pool-name"))
 * newCachedThreadPool(new NamedThreadFactory("pool-name"))
 * }}}
 *
 * @param namePrefix name prefix to be added to threads created by this factory
 */
final class NamedThreadFactory(private val namePrefix: String) extends ThreadFactory {

  /**
   * Per-factory counter, so names run prefix-1, prefix-2 and so on.
   */
  private val threadCounter = new AtomicLong(0L)

  override def newThread(runnable: Runnable): Thread = {
    // Takes group and priority from the default factory; only the name and daemon flag change.
    val t = Executors.defaultThreadFactory().newThread(runnable)
    t.setName(s"$namePrefix-${threadCounter.incrementAndGet()}")
    // Daemon threads do not keep the JVM alive, so pending tasks may be cut off at exit.
    t.setDaemon(true)
    t
  }
}
