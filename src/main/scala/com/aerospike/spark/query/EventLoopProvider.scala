package com.aerospike.spark.query

import com.aerospike.client.async.{EventLoop, EventLoops}

/**
 * The event loops shared by the clients and the asynchronous calls of this JVM.
 */
object EventLoopProvider {

  @volatile private var eventLoops: EventLoops = _

  def getEventLoops(size: Int): EventLoops = synchronized {
    if (eventLoops == null) eventLoops = new EventLoops(size)
    eventLoops
  }

  def getLoop(size: Int): EventLoop = getEventLoops(size).next()
}
