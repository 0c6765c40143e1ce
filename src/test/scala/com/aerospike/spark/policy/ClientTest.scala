/*
 * Tests how connector options turn into client settings and how clients are shared. The helper
 * builds a ClientPolicy from an AerospikeConfig whose seed host defaults to localhost:4333, with
 * extra settings added on top. One test checks the plain policy fields and which client getClient
 * hands back. Another builds real key and trust stores to check the TLS policy and the PKI rules.
 * A third checks that client log lines and the cleanup on session stop reach log4j.
 */
package com.aerospike.spark.policy

import java.io.File
import java.math.BigInteger
import java.nio.file.Files

import scala.collection.mutable.ArrayBuffer

import com.aerospike.client.{Key, Log}
import com.aerospike.client.policy.{AuthMode, RecordExistsAction, WritePolicy}
import com.aerospike.spark.{AboutSpark, AerospikeConfig, AerospikeConnection, AerospikeTLSConstants, SparkTest}
import com.aerospike.spark.query.EventLoopProvider
import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.{LogEvent, Logger}
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Configurator
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ClientTest extends SparkTest {

  /**
   * Map ++ keeps the right-hand value for a duplicate key, so a SeedHost in settings replaces the
   * localhost:4333 default. Two event loops come from EventLoopProvider.
   */
  private def policy(settings: (String, Any)*) =
    ClientPolicyBuilder(new AerospikeConfig(Map[String, Any](AerospikeConfig.SeedHost -> "localhost:4333") ++ settings),
      EventLoopProvider.getEventLoops(2)).buildClientPolicy()

  @Test
  def connectionOptionsReachTheClient(): Unit = {
    // The user name is given as " ann " and is expected back as "ann". The numeric and boolean
    // options are strings that the builder must parse.
    val opts = options("connect", AerospikeConfig.SeedHost -> "127.0.0.1:3100,localhost:3101",
      AerospikeConfig.UserName -> " ann ", AerospikeConfig.Password -> "secret", AerospikeConfig.Timeout -> "500",
      AerospikeConfig.ServiceAlternate -> "true", AerospikeConfig.MaxConnsPerNode -> "7", AerospikeConfig.MinConnsPerNode -> "2")
    // A write and a read of three rows first show that these options still reach a working client,
    // before the policy itself is inspected.
    write(spark.range(3).selectExpr("id AS __key", "id AS n"), opts)
    assertEquals(3, read(opts, "n LONG").count())
    val built = policy(opts.toSeq: _*)
    assertEquals(("ann", "secret", true, 7, 2, AuthMode.INTERNAL), (built.user, built.password,
      built.useServicesAlternate, built.maxConnsPerNode, built.minConnsPerNode, built.authMode))
    assertEquals(AboutSpark.appId, built.appId)
    // No TLS option is set, so tlsPolicy must stay null, while a shared thread pool and event
    // loops must be present.
    assertTrue(built.sharedThreadPool && built.threadPool != null && built.eventLoops != null && built.tlsPolicy == null)
    val config = new AerospikeConfig(opts)
    // This config lists the same hosts in the other order and must get the very same client
    // instance. A timeout of 501 instead of 500 must give a different one.
    val reordered = new AerospikeConfig(opts + (AerospikeConfig.SeedHost -> "localhost:3101,127.0.0.1:3100"))
    assertSame(AerospikeConnection.getClient(config), AerospikeConnection.getClient(reordered))
    assertNotSame(AerospikeConnection.getClient(config), AerospikeConnection.getClient(new AerospikeConfig(opts + (AerospikeConfig.Timeout -> "501"))))
  }

  /**
   * Runs keytool from java.home with this process's streams and fails the test on a nonzero exit
   * code.
   */
  private def keytool(args: String*): Unit =
    assertEquals(0, new ProcessBuilder((s"${System.getProperty("java.home")}/bin/keytool" +: args): _*).inheritIO().start().waitFor())

  @Test
  def tlsPolicyFromStoresAndPkiChecks(): Unit = {
    // Creates a throwaway key store holding one self-signed RSA pair, exports its certificate and
    // imports it into a trust store. Both stores use the password changeit, which the pass file
    // holds followed by a newline.
    val dir = Files.createTempDirectory("tls").toFile
    def file(name: String) = new File(dir, name).getPath
    Files.writeString(new File(dir, "pass").toPath, "changeit\n")
    keytool("-genkeypair", "-keyalg", "RSA", "-alias", "me", "-dname", "CN=me", "-keystore", file("key.jks"),
      "-storepass", "changeit", "-keypass", "changeit", "-storetype", "JKS")
    keytool("-exportcert", "-alias", "me", "-keystore", file("key.jks"), "-storepass", "changeit", "-file", file("me.cer"))
    keytool("-importcert", "-noprompt", "-alias", "me", "-file", file("me.cer"), "-keystore", file("trust.jks"),
      "-storepass", "changeit", "-storetype", "JKS")
    import AerospikeTLSConstants.{AuthMode => _, _}
    val tls = Seq(EnableTls -> "true", TruststoreStoreFile -> file("trust.jks"), TruststoreStorePasswordFile -> file("pass"),
      KeystoreStoreFile -> file("key.jks"), KeystoreStorePasswordFile -> file("pass"), TlsProtocols -> "TLSv1.3",
      TlsCiphers -> "TLS_AES_128_GCM_SHA256", RevokedCertificates -> "12,34", AllowedPeerNames -> "me", ForLoginOnly -> "true")
    val tlsPolicy = policy(tls: _*).tlsPolicy
    // The SSL context must be built for the requested protocol. Protocols, ciphers and the revoked
    // serial numbers 12 and 34 pass through as given.
    assertEquals("TLSv1.3", tlsPolicy.context.getProtocol)
    assertEquals(Seq("TLSv1.3"), tlsPolicy.protocols.toSeq)
    assertEquals(Seq("TLS_AES_128_GCM_SHA256"), tlsPolicy.ciphers.toSeq)
    assertEquals(Seq(new BigInteger("12"), new BigInteger("34")), tlsPolicy.revokeCertificates.toSeq)
    assertTrue(tlsPolicy.forLoginOnly)
    // A trust store file given without its password file must be rejected, with a message naming
    // the mandatory truststore properties.
    val missing = assertThrows(classOf[IllegalArgumentException], () => policy(EnableTls -> "true", TruststoreStoreFile -> file("trust.jks")))
    assertTrue(missing.getMessage.contains("mandatory TLS truststore properties"))

    // PKI with the full TLS settings gives AuthMode.PKI. pkiFails appends PKI to a settings list
    // and returns the error message.
    assertEquals(AuthMode.PKI, policy(tls :+ (AerospikeTLSConstants.AuthMode -> "PKI"): _*).authMode)
    def pkiFails(settings: (String, Any)*) =
      assertThrows(classOf[IllegalArgumentException], () => policy(settings :+ (AerospikeTLSConstants.AuthMode -> "PKI"): _*)).getMessage
    // PKI must refuse a user name and a password. With no settings at all it must refuse because
    // TLS is off.
    assertTrue(pkiFails(tls :+ (AerospikeConfig.UserName -> "ann"): _*).contains("username must be null"))
    assertTrue(pkiFails(tls :+ (AerospikeConfig.Password -> "pw"): _*).contains("password must be null"))
    assertTrue(pkiFails().contains("TLS must be enabled"))
  }

  @Test
  def clientLogLinesAndCleanupReachSparkLog(): Unit = {
    // Appends and the final snapshot lock the same buffer, since events may arrive on threads
    // other than the test's.
    val events = ArrayBuffer[(Level, String)]()
    // The arguments are name, no filter, no layout, ignoreExceptions true and no properties.
    val appender = new AbstractAppender("test", null, null, true, null) {
      override def append(event: LogEvent): Unit = events.synchronized(events += event.getLevel -> event.getMessage.getFormattedMessage)
    }
    appender.start()
    val session = spark
    val loggers = Seq("com.aerospike.spark.utility.AerospikeJavaClientLogger", "com.aerospike.spark.sql.sources.v2.ResourceCleanup")
      .map(name => LogManager.getLogger(name).asInstanceOf[Logger])
    // Both loggers are raised to DEBUG here. In finally they are set back to WARN and lose the
    // appender, so later tests see neither change.
    loggers.foreach { logger => logger.addAppender(appender); Configurator.setLevel(logger.getName, Level.DEBUG) }
    try {
      val opts = options("cleanup")
      write(session.range(2).selectExpr("id AS __key", "id AS n"), opts)
      val client = AerospikeConnection.getClient(new AerospikeConfig(opts))
      val put = new WritePolicy()
      put.recordExistsAction = RecordExistsAction.CREATE_ONLY
      // Key 0 was created by the write above, so a CREATE_ONLY put on it must throw. Its failure
      // is then expected as a WARN line containing "record exists".
      assertThrows(classOf[Exception], () => client.put(put, new Key("test", opts(AerospikeConfig.SetName), 0L)))
      // A client Log.debug line must arrive at DEBUG with its text unchanged.
      Log.debug("a debug line")
      // Stopping the session must close the cached client and log an INFO line beginning
      // "Executing onApplicationEnd".
      session.stop()
      assertFalse(client.isConnected)
      // The events are copied under the lock, so the assertions never race with late appends.
      val seen = events.synchronized(events.toList)
      assertTrue(seen.exists { case (level, message) => level == Level.WARN && message.contains("record exists") }, seen.toString)
      assertTrue(seen.contains(Level.DEBUG -> "a debug line"), seen.toString)
      assertTrue(seen.exists { case (level, message) => level == Level.INFO && message.startsWith("Executing onApplicationEnd") })
    } finally loggers.foreach { logger => logger.removeAppender(appender); Configurator.setLevel(logger.getName, Level.WARN) }
  }
}
