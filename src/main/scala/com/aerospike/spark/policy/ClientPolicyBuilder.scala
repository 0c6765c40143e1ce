/*
 * Builds an Aerospike ClientPolicy from AerospikeConfig. Connection limits and batch durable
 * delete are copied at construction; buildClientPolicy then adds credentials, TLS, auth mode,
 * event loops and thread pool, services-alternate and app id.
 */
package com.aerospike.spark.policy

import com.aerospike.client.async.EventLoops
import com.aerospike.client.policy._
import com.aerospike.spark.{AboutSpark, AerospikeConfig, AerospikeScheduledThreadPool}

class ClientPolicyBuilder(private val config: AerospikeConfig, private val eventLoops: EventLoops) {
  /**
   * This one mutable instance is shared by every setter, so each buildClientPolicy call rewrites
   * and returns the same object.
   */
  private val clientPolicy = new ClientPolicy
  // Set any read only policy elements here
  clientPolicy.maxConnsPerNode = config.maxConnsPerNode
  clientPolicy.asyncMaxConnsPerNode = config.maxAsyncConnsPerNode
  clientPolicy.minConnsPerNode = config.minConnsPerNode
  clientPolicy.asyncMinConnsPerNode = config.minAsyncConnsPerNode
  clientPolicy.batchWritePolicyDefault.durableDelete = config.durableDelete

  private def setUserNameAndPassword(): Unit = {
    // The null default makes an absent or empty setting yield None, which leaves the user field at
    // its ClientPolicy default; present values are trimmed.
    for {userValue <- Option(config.getIfNotEmpty(AerospikeConfig.UserName, null))} {
      clientPolicy.user = userValue.toString.trim
    }
    for {passwordValue <- Option(config.getIfNotEmpty(AerospikeConfig.Password, null))} {
      clientPolicy.password = passwordValue.toString.trim
    }
  }

  private def setAuthMode(): Unit = {
    clientPolicy.authMode = config.getAuthMode
    clientPolicy.authMode match {
      // Any user or password already set, or TLS being off, fails here with
      // IllegalArgumentException.
      case AuthMode.PKI =>
        require(clientPolicy.user == null,
          "Clientpolicy username must be null in AuthMode.PKI, found " + clientPolicy.user)
        require(clientPolicy.password == null,
          "Clientpolicy password must be null in AuthMode.PKI")
        require(config.tlsEnabled,
          "TLS must be enabled in AuthMode.PKI")
      case _ =>
    }
  }

  private def setTlsPolicy(): Unit = {
    clientPolicy.tlsPolicy = TlsPolicyBuilder(config).getTlsPolicy
  }

  private def setEventLoops(): Unit = {
    clientPolicy.eventLoops = eventLoops
    clientPolicy.threadPool = AerospikeScheduledThreadPool.getInstance(config).getPool()
    // Marking the pool shared means closing the client does not shut down the connector-wide pool
    // from getInstance.
    clientPolicy.sharedThreadPool = true
  }

  private def setServiceAlternate(): Unit = {
    clientPolicy.useServicesAlternate = config.getServiceAlternate
  }

  private def setAppId(): Unit = {
    clientPolicy.appId = AboutSpark.appId
  }

  def buildClientPolicy(): ClientPolicy = {
    // This must run before setAuthMode, whose PKI checks read the user and password set here.
    setUserNameAndPassword()
    setTlsPolicy()
    setAuthMode()
    setEventLoops()
    setServiceAlternate()
    setAppId()
    clientPolicy
  }
}

object ClientPolicyBuilder {
  def apply(config: AerospikeConfig, eventLoops: EventLoops): ClientPolicyBuilder = {
    new ClientPolicyBuilder(config, eventLoops)
  }
}
