/*
 * Keeps one AerospikeClient per ClientProperties value in a concurrent map, so that configs which
 * build equal ClientProperties share a client. closeAll closes and forgets every client.
 */
package com.aerospike.spark

import java.util.concurrent.ConcurrentHashMap

import com.aerospike.client.{AerospikeClient, Host, Log}
import com.aerospike.spark.policy.ClientPolicyBuilder
import com.aerospike.spark.query.EventLoopProvider
import com.aerospike.spark.utility.AerospikeJavaClientLogger
import org.apache.spark.internal.Logging

/**
 * One client per distinct ClientProperties, shared by every reader and writer of the JVM.
 */
object AerospikeConnection extends Logging {

  private val clients = new ConcurrentHashMap[ClientProperties, AerospikeClient]()

  def getClient(config: AerospikeConfig): AerospikeClient =
    // computeIfAbsent builds the client only when no entry exists for the key, so concurrent
    // callers with equal properties get the same client.
    clients.computeIfAbsent(new ClientProperties(config), properties => {
      Log.setCallback(new AerospikeJavaClientLogger)
      Log.setLevel(Log.Level.DEBUG)
      logInfo(s"Creating client for $properties")
      val policy = ClientPolicyBuilder(config, EventLoopProvider.getEventLoops(config.eventLoopSize)).buildClientPolicy()
      // Hosts in seedHost given without a port get port 3000.
      new AerospikeClient(policy, Host.parseHosts(config.seedHost, 3000): _*)
    })

  def closeAll(): Unit = {
    clients.values().forEach(_.close())
    // Clearing the map after closing means a later getClient builds a fresh client instead of
    // returning a closed one.
    clients.clear()
    AerospikeScheduledThreadPool.close()
  }
}
