// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers.
package com.aerospike.client.async

import java.util.concurrent.{ExecutorService, Executors, ThreadFactory}
import java.util.concurrent.atomic.AtomicInteger

/** Runs the client's asynchronous work on one daemon thread of its own. */
class EventLoop private[async] (number: Int) {
  private val executor: ExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory {
    def newThread(r: Runnable): Thread = {
      val t = new Thread(r, s"stand-in-event-loop-$number")
      t.setDaemon(true)
      t
    }
  })

  def execute(r: Runnable): Unit = executor.execute(r)
}

class EventLoops(size: Int) {
  private val loops: Array[EventLoop] =
    Array.fill(math.max(1, size))(new EventLoop(EventLoops.counter.incrementAndGet()))
  private val cursor = new AtomicInteger()

  /** Round robin over the loops. */
  def next(): EventLoop = loops(Math.floorMod(cursor.getAndIncrement(), loops.length))
}

private object EventLoops {
  private val counter = new AtomicInteger()
}
