// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers. The in-memory server lives here: one per distinct seed-host list,
// shared JVM-wide by every client naming those hosts.
package com.aerospike.client.cluster

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ConcurrentHashMap

import scala.jdk.CollectionConverters._

import com.aerospike.client.{AerospikeException, Bin, Log, ResultCode, Value}
import com.aerospike.client.command.Buffer
import com.aerospike.client.policy.{GenerationPolicy, RecordExistsAction}
import com.aerospike.client.query.{Filter, IndexCollectionType, IndexType}

/** The node a client talks to: the in-memory server of its seed hosts. */
class Node(val name: String, private[client] val server: MemoryServer) {
  /**
   * Keeps the whole database in memory inside the JVM: a Node carries the MemoryServer that
   * forHosts shares among every client naming the same seed hosts, whereas the real client's Node
   * is a connection to a remote cluster server. Writes go through MemoryServer.write, which checks
   * the exists and generation rules under a per-partition lock and replaces the stored record
   * whole. Reads, secondary-index matching and info commands then read those partition maps.
   */
  override def toString: String = name
}

/** A stored record; replaced as a whole on every write. */
private[client] final class StoredRecord(val digest: Array[Byte], val setName: String, val userKey: Value,
                                         val bins: java.util.LinkedHashMap[String, AnyRef],
                                         val generation: Int, val expiration: Int) {
  def live(nowMillis: Long): Boolean = expiration == 0 || nowMillis < expiration * 1000L
}

private[client] final class IndexDef(val namespace: String, val name: String, val setName: String,
                                     val binName: String, val indexType: IndexType,
                                     val colType: IndexCollectionType) {
  def hasSet: Boolean = setName != null && setName.nonEmpty

  def covers(rec: StoredRecord): Boolean = !hasSet || setName == rec.setName

  /** The record's values this index holds: the bin's values of the index's type. */
  def values(rec: StoredRecord): Seq[AnyRef] = {
    val raw: Seq[AnyRef] = (colType, rec.bins.get(binName)) match {
      case (_, null) => Nil
      case (IndexCollectionType.DEFAULT, v) => Seq(v)
      case (IndexCollectionType.LIST, l: java.util.List[_]) => l.asScala.toSeq.map(_.asInstanceOf[AnyRef])
      case (IndexCollectionType.MAPKEYS, m: java.util.Map[_, _]) => m.keySet.asScala.toSeq.map(_.asInstanceOf[AnyRef])
      case (IndexCollectionType.MAPVALUES, m: java.util.Map[_, _]) => m.values.asScala.toSeq.map(_.asInstanceOf[AnyRef])
      case _ => Nil
    }
    raw.filter(v => if (indexType == IndexType.STRING) v.isInstanceOf[String] else MemoryServer.integral(v))
  }

  def fits(filter: Filter): Boolean =
    filter.getName == binName && filter.colType == colType &&
      (if (filter.begin.isInstanceOf[String]) indexType == IndexType.STRING else indexType == IndexType.NUMERIC)

  def matches(rec: StoredRecord, filter: Filter): Boolean = covers(rec) && values(rec).exists { v =>
    (filter.begin, filter.end) match {
      case (b: String, _) => v == b
      case (b: java.lang.Long, e: java.lang.Long) =>
        val n = v.asInstanceOf[Number].longValue
        b <= n && n <= e
      case _ => false
    }
  }

  def info: String = s"ns=$namespace:indexname=$name:set=${if (hasSet) setName else "NULL"}:bin=$binName" +
    s":type=$indexType:indextype=$colType"
}

/** What a write asks for, from a WritePolicy or a BatchWritePolicy. */
private[client] final case class WriteSpec(action: RecordExistsAction, generationPolicy: GenerationPolicy,
                                           generation: Int, expiration: Int, sendKey: Boolean)

private[client] final class MemoryServer(val hosts: String) {
  import MemoryServer._

  private type Partition = ConcurrentHashMap[ByteBuffer, StoredRecord]
  private val namespaces = new ConcurrentHashMap[String, Array[Partition]]()
  private val indexes = new ConcurrentHashMap[(String, String), IndexDef]()

  private def partitions(namespace: String): Array[Partition] =
    namespaces.computeIfAbsent(namespace, _ => Array.fill(PartitionCount)(new Partition()))

  /** The live record of that digest, or null. */
  def lookup(namespace: String, digest: Array[Byte]): StoredRecord = {
    val rec = partitions(namespace)(partitionOf(digest)).get(ByteBuffer.wrap(digest))
    if (rec != null && rec.live(System.currentTimeMillis)) rec else null
  }

  /** The live records of one partition. */
  def liveRecords(namespace: String, partition: Int): Iterator[StoredRecord] = {
    val now = System.currentTimeMillis
    partitions(namespace)(partition).values.iterator.asScala.filter(_.live(now))
  }

  /** Applies a write; returns the stored record (null when the write left no bins), or throws. */
  def write(namespace: String, setName: String, digest: Array[Byte], userKey: Value,
            spec: WriteSpec, bins: Seq[Bin]): StoredRecord = {
    val converted = bins.map(b => (b.name, toStored(b.value)))
    val partition = partitions(namespace)(partitionOf(digest))
    val id = ByteBuffer.wrap(digest.clone())
    partition.synchronized {
      val now = System.currentTimeMillis
      val old = Option(partition.get(id)).filter(_.live(now)).orNull
      def fail(code: Int, what: String): Nothing = throw new AerospikeException(code, s"$what: $namespace/$setName")
      spec.action match {
        case RecordExistsAction.UPDATE_ONLY | RecordExistsAction.REPLACE_ONLY if old == null =>
          fail(ResultCode.KEY_NOT_FOUND_ERROR, "record not found")
        case RecordExistsAction.CREATE_ONLY if old != null => fail(ResultCode.KEY_EXISTS_ERROR, "record exists")
        case _ =>
      }
      val storedGen = if (old == null) 0 else old.generation
      spec.generationPolicy match {
        case GenerationPolicy.EXPECT_GEN_EQUAL if storedGen != spec.generation =>
          fail(ResultCode.GENERATION_ERROR, s"generation $storedGen, expected ${spec.generation}")
        case GenerationPolicy.EXPECT_GEN_GT if spec.generation <= storedGen =>
          fail(ResultCode.GENERATION_ERROR, s"generation $storedGen, not below ${spec.generation}")
        case _ =>
      }
      val replace = spec.action == RecordExistsAction.REPLACE || spec.action == RecordExistsAction.REPLACE_ONLY
      val newBins = if (old == null || replace) new java.util.LinkedHashMap[String, AnyRef]()
      else new java.util.LinkedHashMap[String, AnyRef](old.bins)
      converted.foreach { case (name, v) => if (v == null) newBins.remove(name) else newBins.put(name, v) }
      val size = newBins.asScala.map { case (name, v) => name.getBytes(UTF_8).length + sizeOf(v) }.sum
      if (size > MaxRecordSize) fail(ResultCode.RECORD_TOO_BIG, s"record of $size bytes exceeds $MaxRecordSize")
      if (newBins.isEmpty) {
        // A write that leaves no bin removes the record.
        partition.remove(id)
        null
      } else {
        val expiration =
          // Expiration is counted in Unix epoch seconds, and a TTL of zero or below means never
          // expire. The real server differs: its record expiration uses its own epoch, zero means
          // the namespace default and -1 means never.
          if (spec.expiration > 0) math.min(Int.MaxValue.toLong, now / 1000 + spec.expiration).toInt else 0
        val keptKey =
          if (spec.sendKey && userKey != null && userKey.getObject != null) Value.get(toStored(userKey))
          else if (old != null) old.userKey else null
        val rec = new StoredRecord(id.array, setName, keptKey, newBins, storedGen + 1, expiration)
        partition.put(id, rec)
        rec
      }
    }
  }

  def createIndex(index: IndexDef): Unit =
    if (indexes.putIfAbsent((index.namespace, index.name), index) != null)
      throw new AerospikeException(ResultCode.PARAMETER_ERROR,
        s"index ${index.name} already exists in namespace ${index.namespace}")

  def index(namespace: String, name: String): Option[IndexDef] = Option(indexes.get((namespace, name)))

  def indexesOf(namespace: String): Seq[IndexDef] =
    indexes.values.asScala.filter(_.namespace == namespace).toSeq.sortBy(_.name)

  def info(command: String): String = {
    val (name, params) = command.indexOf(':') match {
      case -1 => (command, Map.empty[String, String])
      case i => (command.substring(0, i), command.substring(i + 1).split(';').map(_.split("=", 2))
        .collect { case Array(k, v) => k.trim -> v.trim }.toMap)
    }
    name match {
      // The build answer is a fixed default that a system property can override, not the build of
      // a running server.
      case "build" => System.getProperty("stubs.server.build", "7.1.0")
      case "sindex-list" => indexesOf(params.getOrElse("ns", "")).map(_.info).mkString(";")
      case "sindex-stat" =>
        index(params.getOrElse("ns", ""), params.getOrElse("indexname", "")).map { idx =>
          val values = (0 until PartitionCount).iterator.flatMap(p => liveRecords(idx.namespace, p))
            .filter(idx.covers).flatMap(idx.values).toSeq
          val entries = values.size
          val distinct = values.map(v => if (integral(v)) Long.box(v.asInstanceOf[Number].longValue) else v).distinct.size
          val ratio = if (distinct == 0) 0.0 else entries.toDouble / distinct
          s"entries=$entries;bin_values=$distinct;entries_per_bval=$ratio"
        }.getOrElse("")
      case _ =>
        Log.debug(s"stand-in server $hosts: unknown info command '$command'")
        ""
    }
  }
}

private[client] object MemoryServer {
  val PartitionCount = 4096
  /**
   * This is a fixed limit applied to an estimated size, whereas the real server takes its record
   * size limit from namespace configuration.
   */
  val MaxRecordSize: Long = 1024L * 1024L
  private val servers = new ConcurrentHashMap[String, MemoryServer]()

  def forHosts(hosts: String): MemoryServer = servers.computeIfAbsent(hosts, h => new MemoryServer(h))

  def partitionOf(digest: Array[Byte]): Int = (Buffer.littleBytesToInt(digest, 0) & 0xFFFF) % PartitionCount

  def integral(v: Any): Boolean = v match {
    case _: java.lang.Long | _: java.lang.Integer | _: java.lang.Short | _: java.lang.Byte => true
    case _ => false
  }

  /** The server's own form of a value, converted deeply. */
  def toStored(v: Any): AnyRef = v match {
    case null => null
    case o: Value.OrderedMapValue =>
      val out = new java.util.LinkedHashMap[AnyRef, AnyRef]()
      o.getObject.asInstanceOf[java.util.Map[_, _]].forEach((k, x) => out.put(toStored(k), toStored(x)))
      out
    case value: Value => toStored(value.getObject)
    case n: Number if integral(n) => Long.box(n.longValue)
    case n @ (_: java.lang.Float | _: java.lang.Double) => Double.box(n.asInstanceOf[Number].doubleValue)
    case b: java.lang.Boolean => b
    case s: String => s
    case b: Array[Byte] => b
    case l: java.util.List[_] =>
      val out = new java.util.ArrayList[AnyRef](l.size)
      l.forEach(x => out.add(toStored(x)))
      out
    case m: java.util.Map[_, _] =>
      val out = new java.util.HashMap[AnyRef, AnyRef]()
      m.forEach((k, x) => out.put(toStored(k), toStored(x)))
      out
    case other => throw new AerospikeException(ResultCode.PARAMETER_ERROR,
      s"unsupported value type ${other.getClass.getName}")
  }

  /** Estimated size of a stored value in bytes. */
  def sizeOf(v: Any): Long = v match {
    case null => 0L
    case _: Number | _: java.lang.Boolean => 8L
    case s: String => s.getBytes(UTF_8).length.toLong
    case b: Array[Byte] => b.length.toLong
    case l: java.util.List[_] => l.asScala.iterator.map(sizeOf).sum
    case m: java.util.Map[_, _] => m.asScala.iterator.map { case (k, x) => sizeOf(k) + sizeOf(x) }.sum
    case _ => 8L
  }
}
