// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers. The stand-in holds these settings as given: it opens no socket
// and does no TLS handshake.
package com.aerospike.client.policy

import com.aerospike.client.async.EventLoops
import com.aerospike.client.exp.Expression

private object Enums {
  /**
   * A name is matched ignoring case and the spaces around it, and a null or unknown name throws
   * IllegalArgumentException; a Java enum's valueOf in the client library needs the exact constant
   * name and throws NullPointerException on null.
   */
  def lookup[E](kind: String, all: Seq[E], name: String)(nameOf: E => String): E =
    all.find(e => name != null && nameOf(e).equalsIgnoreCase(name.trim))
      .getOrElse(throw new IllegalArgumentException(s"No $kind named $name"))
}

sealed abstract class RecordExistsAction(val name: String) extends Serializable {
  override def toString: String = name
}

object RecordExistsAction {
  case object UPDATE extends RecordExistsAction("UPDATE")
  case object UPDATE_ONLY extends RecordExistsAction("UPDATE_ONLY")
  case object REPLACE extends RecordExistsAction("REPLACE")
  case object REPLACE_ONLY extends RecordExistsAction("REPLACE_ONLY")
  case object CREATE_ONLY extends RecordExistsAction("CREATE_ONLY")

  def valueOf(name: String): RecordExistsAction = Enums.lookup("RecordExistsAction",
    Seq(UPDATE, UPDATE_ONLY, REPLACE, REPLACE_ONLY, CREATE_ONLY), name)(_.name)
}

sealed abstract class GenerationPolicy(val name: String) extends Serializable {
  override def toString: String = name
}

object GenerationPolicy {
  case object NONE extends GenerationPolicy("NONE")
  case object EXPECT_GEN_EQUAL extends GenerationPolicy("EXPECT_GEN_EQUAL")
  case object EXPECT_GEN_GT extends GenerationPolicy("EXPECT_GEN_GT")
}

sealed abstract class AuthMode(val name: String) extends Serializable {
  override def toString: String = name
}

object AuthMode {
  case object INTERNAL extends AuthMode("INTERNAL")
  case object EXTERNAL extends AuthMode("EXTERNAL")
  case object EXTERNAL_INSECURE extends AuthMode("EXTERNAL_INSECURE")
  case object PKI extends AuthMode("PKI")

  def valueOf(name: String): AuthMode =
    Enums.lookup("AuthMode", Seq(INTERNAL, EXTERNAL, EXTERNAL_INSECURE, PKI), name)(_.name)
}

/** Settings shared by every command; the copy constructor copies them all. */
class Policy(other: Policy) {
  def this() = this(null: Policy)

  var compress: Boolean = other != null && other.compress
  var sendKey: Boolean = other != null && other.sendKey
  var totalTimeout: Int = if (other == null) 0 else other.totalTimeout
  var socketTimeout: Int = if (other == null) 30000 else other.socketTimeout
  var filterExp: Expression = if (other == null) null else other.filterExp
}

/** Given a WritePolicy, the write settings are copied too. */
class WritePolicy(other: Policy) extends Policy(other) {
  def this() = this(null: Policy)
  def this(other: WritePolicy) = this(other: Policy)

  /**
   * Any WritePolicy given here has its write settings copied, even when it arrives through the
   * Policy constructor; in the client library, the WritePolicy(Policy) constructor copies only the
   * base settings and leaves these at their defaults.
   */
  var recordExistsAction: RecordExistsAction = other match {
    case w: WritePolicy => w.recordExistsAction
    case _ => RecordExistsAction.UPDATE
  }
  var generationPolicy: GenerationPolicy = other match {
    case w: WritePolicy => w.generationPolicy
    case _ => GenerationPolicy.NONE
  }
  var generation: Int = other match { case w: WritePolicy => w.generation; case _ => 0 }
  var expiration: Int = other match { case w: WritePolicy => w.expiration; case _ => 0 }
  var durableDelete: Boolean = other match { case w: WritePolicy => w.durableDelete; case _ => false }
}

class ScanPolicy(other: Policy) extends Policy(other) {
  def this() = this(null: Policy)

  var maxRecords: Long = other match { case s: ScanPolicy => s.maxRecords; case _ => 0L }
  var recordsPerSecond: Int = other match { case s: ScanPolicy => s.recordsPerSecond; case _ => 0 }
  var maxConcurrentNodes: Int = other match { case s: ScanPolicy => s.maxConcurrentNodes; case _ => 0 }
}

class QueryPolicy(other: Policy) extends Policy(other) {
  def this() = this(null: Policy)

  var maxRecords: Long = other match { case q: QueryPolicy => q.maxRecords; case _ => 0L }
}

class BatchPolicy(other: Policy) extends Policy(other) {
  def this() = this(null: Policy)
}

/** Write settings of one record of a batch. */
class BatchWritePolicy(other: BatchWritePolicy) {
  def this() = this(null: BatchWritePolicy)

  var recordExistsAction: RecordExistsAction =
    if (other == null) RecordExistsAction.UPDATE else other.recordExistsAction
  var generationPolicy: GenerationPolicy =
    if (other == null) GenerationPolicy.NONE else other.generationPolicy
  var generation: Int = if (other == null) 0 else other.generation
  var expiration: Int = if (other == null) 0 else other.expiration
  var sendKey: Boolean = other != null && other.sendKey
  var durableDelete: Boolean = other != null && other.durableDelete
}

class TlsPolicy {
  var context: javax.net.ssl.SSLContext = _
  var protocols: Array[String] = Array("TLSv1.2")
  var ciphers: Array[String] = _
  var revokeCertificates: Array[java.math.BigInteger] = _
  var forLoginOnly: Boolean = false
}

class ClientPolicy {
  var user: String = _
  var password: String = _
  var authMode: AuthMode = AuthMode.INTERNAL
  var tlsPolicy: TlsPolicy = _
  var maxConnsPerNode: Int = 100
  var asyncMaxConnsPerNode: Int = 100
  var minConnsPerNode: Int = 0
  var asyncMinConnsPerNode: Int = 0
  var eventLoops: EventLoops = _
  var threadPool: java.util.concurrent.ExecutorService = _
  var sharedThreadPool: Boolean = false
  var useServicesAlternate: Boolean = false
  var appId: String = _
  val batchWritePolicyDefault: BatchWritePolicy = new BatchWritePolicy()
}
