/*
 * Wraps the reader's or writer's options and turns each known key into a typed setting with a
 * default. Every getter goes through getIfNotEmpty, which treats a missing, null or blank value as
 * unset. string then trims the value, and int, double and boolean parse it, so a malformed value
 * throws when its getter is called, not when the config is built. The companion object names the
 * keys and builds a config from Spark's Java map.
 */
package com.aerospike.spark

import scala.jdk.CollectionConverters._

import com.aerospike.client.policy.{AuthMode, RecordExistsAction}

/**
 * The reader's or writer's options, with keys exactly as the user typed them.
 */
class AerospikeConfig(val properties: Map[String, Any]) extends Serializable {

  import AerospikeConfig._

  /**
   * Null when the key is absent; unlike the typed getters, a blank value comes back as it is.
   */
  def get(key: String): Any = properties.getOrElse(key, null)

  /**
   * The raw value when it is set and not blank, else the default.
   */
  def getIfNotEmpty(key: String, default: Any): Any = properties.get(key) match {
    // A null or whitespace-only value counts as unset, so getIfNotEmpty(key, 8) with " " gives 8;
    // any other value is returned untrimmed and unconverted.
    case Some(value) if value != null && value.toString.trim.nonEmpty => value
    case _ => default
  }

  private def string(key: String, default: String): String =
    // Option covers the case where the value and the default are both null, as with readSet, and
    // gives null instead of failing; otherwise " 5 " becomes "5".
    Option(getIfNotEmpty(key, default)).map(_.toString.trim).orNull
  /**
   * The default is passed as text so that set and unset options share one trim-and-parse path;
   * "abc" throws NumberFormatException, and toBoolean accepts only true or false in any letter
   * case.
   */
  private def int(key: String, default: Int): Int = string(key, default.toString).toInt
  private def double(key: String, default: Double): Double = string(key, default.toString).toDouble
  private def boolean(key: String, default: Boolean): Boolean = string(key, default.toString).toBoolean

  def seedHost: String = string(SeedHost, "localhost:3000")
  def namespace: String = string(Namespace, "test")
  /**
   * Has no default: without the set option this is null.
   */
  def readSet: String = string(SetName, null)
  def writeSet: String = readSet

  /**
   * Names of the meta columns that the reader fills from the key and the record metadata rather
   * than from bins.
   */
  def keyColumn(): String = string(KeyColumn, "__key")
  def digestColumn(): String = string(DigestColumn, "__digest")
  def expiryColumn(): String = string(ExpiryColumn, "__expiry")
  def generationColumn(): String = string(GenerationColumn, "__generation")
  def ttlColumn(): String = string(TTLColumn, "__ttl")

  def getTimeout: Int = int(Timeout, 1000)
  def getSocketTimeOut: Int = int(SocketTimeout, 1000)
  def getRecordsPerSecond: Int = int(RecordsPerSecond, 0)
  def getMaxRecord: Int = int(MaxRecords, 0)
  def sendKeyEnabled: Boolean = boolean(SendKey, false)
  def compressionEnabled: Boolean = boolean(Compression, false)
  /**
   * valueOf needs the exact enum name, so a lowercase "internal" throws IllegalArgumentException;
   * the same holds for recordExistsAction.
   */
  def getAuthMode: AuthMode = AuthMode.valueOf(string(AerospikeTLSConstants.AuthMode, "INTERNAL"))
  def maxConnsPerNode: Int = int(MaxConnsPerNode, 100)
  def maxAsyncConnsPerNode: Int = int(MaxAsyncConnsPerNode, 100)
  def minConnsPerNode: Int = int(MinConnsPerNode, 0)
  def minAsyncConnsPerNode: Int = int(MinAsyncConnsPerNode, 0)
  def durableDelete: Boolean = boolean(DurableDelete, false)
  def tlsEnabled: Boolean = boolean(EnableTls, false)
  def getServiceAlternate: Boolean = boolean(ServiceAlternate, false)
  def clientPoolSize(): Int = int(ClientPoolSize, 8)
  def eventLoopSize: Int = int(EventLoopSize, 4)

  def partitionFactor: Int = int(PartitionFactor, 8)
  def schemaSampleSize: Int = int(SchemaSampleSize, 100)
  def flexSchema: Boolean = boolean(FlexSchema, false)
  def secondaryIndexEnabled: Boolean = boolean(SecondaryIndexEnabled, false)
  def getPushDownExpression: String = string(PushDownExpression, "")

  def batchWriteEnabled: Boolean = boolean(BatchWrite, false)
  def getMaxBatchInFlight: Int = int(MaxBatchInFlight, 2)
  def getWriteBatchSize: Int = int(WriteBatchSize, 1000)
  def recordExistsAction: RecordExistsAction = RecordExistsAction.valueOf(string(WriteMode, "UPDATE"))
  def sendNullBins: Boolean = boolean(SendNullBins, false)

  def retryErrorCodes: String = string(RetryErrorCodes, "9,14")
  /**
   * Parsed as an Int and then widened, so a value above Int.MaxValue throws even though the result
   * is a Long.
   */
  def retryInitialWaitTimeInMillis: Long = int(RetryInitialWaitTime, 100).toLong
  def retryMultiplier: Double = double(RetryMultiplier, 2.0)
  def retryMaxAttempts: Int = int(RetryMaxAttempts, 0)
  def getTransactionPerSecond: Double = double(TransactionRate, 0.0)
}

object AerospikeConfig {

  /** Pause of the writers' polling loops. */
  val SleepTimeMillis: Long = 50L

  val SeedHost = "aerospike.seedhost"
  val Namespace = "aerospike.namespace"
  val SetName = "aerospike.set"
  val UserName = "aerospike.user"
  val Password = "aerospike.password"
  val EnableTls: String = AerospikeTLSConstants.EnableTls

  val KeyColumn = "aerospike.keycolumn"
  val DigestColumn = "aerospike.digestcolumn"
  val ExpiryColumn = "aerospike.expirycolumn"
  val GenerationColumn = "aerospike.generationcolumn"
  val TTLColumn = "aerospike.ttlcolumn"

  val Timeout = "aerospike.timeout"
  val SocketTimeout = "aerospike.sockettimeout"
  val RecordsPerSecond = "aerospike.recordspersecond"
  val MaxRecords = "aerospike.maxrecords"
  val SendKey = "aerospike.sendkey"
  val Compression = "aerospike.compression"
  val MaxConnsPerNode = "aerospike.maxconnspernode"
  val MaxAsyncConnsPerNode = "aerospike.maxasyncconnspernode"
  val MinConnsPerNode = "aerospike.minconnspernode"
  val MinAsyncConnsPerNode = "aerospike.minasyncconnspernode"
  val DurableDelete = "aerospike.durabledelete"
  val ServiceAlternate = "aerospike.servicesalternate"
  val ClientPoolSize = "aerospike.clientpoolsize"
  val EventLoopSize = "aerospike.eventloopsize"

  val PartitionFactor = "aerospike.partition.factor"
  val SchemaSampleSize = "aerospike.schema.samplesize"
  val FlexSchema = "aerospike.schema.flexible"
  val SecondaryIndexEnabled = "aerospike.sindex.enable"
  /**
   * Only the presence of this key matters to QueryWithAerospikeQueryPartition, which picks the
   * user-provided index filter whenever the key exists, even with a blank value.
   */
  val SecondaryIndex = "aerospike.sindex"
  val PushDownFilter = "aerospike.sindex.filter"
  val PushDownExpression = "aerospike.pushdown.expressions"

  val BatchWrite = "aerospike.write.batch"
  val MaxBatchInFlight = "aerospike.write.maxbatchinflight"
  val WriteBatchSize = "aerospike.write.batchsize"
  val WriteMode = "aerospike.write.mode"
  val SendNullBins = "aerospike.write.sendnullbins"

  val RetryErrorCodes = "aerospike.retry.errorcodes"
  val RetryInitialWaitTime = "aerospike.retry.initialwaitms"
  val RetryMultiplier = "aerospike.retry.multiplier"
  val RetryMaxAttempts = "aerospike.retry.maxattempts"
  val TransactionRate = "aerospike.transactionrate"

  /**
   * The call sites pass asCaseSensitiveMap, which keeps the user's spelling of each key; the
   * exact-key lookups above depend on that.
   */
  def apply(options: java.util.Map[String, String]): AerospikeConfig =
    new AerospikeConfig(options.asScala.toMap)
}
