// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers. The client talks to the in-memory server of its seed hosts
// (cluster/Node.scala) instead of a network.
package com.aerospike.client

import java.util.concurrent.RejectedExecutionException

import scala.util.control.NonFatal

import com.aerospike.client.async.EventLoop
import com.aerospike.client.cluster.{IndexDef, MemoryServer, Node, StoredRecord, WriteSpec}
import com.aerospike.client.exp.{ExpEvaluator, Expression}
import com.aerospike.client.listener.{BatchOperateListListener, RecordSequenceListener}
import com.aerospike.client.policy.{BatchPolicy, BatchWritePolicy, ClientPolicy, QueryPolicy, ScanPolicy, WritePolicy}
import com.aerospike.client.query.{IndexCollectionType, IndexType, PartitionFilter, Statement}

class AerospikeException(resultCode: Int, message: String) extends RuntimeException(message) {
  def this(resultCode: Int) = this(resultCode, s"result code $resultCode")

  def getResultCode: Int = resultCode
}

object AerospikeException {
  class QueryTerminated() extends AerospikeException(ResultCode.QUERY_TERMINATED, "Query terminated")
}

object ResultCode {
  val OK = 0
  val KEY_NOT_FOUND_ERROR = 2
  val GENERATION_ERROR = 3
  val PARAMETER_ERROR = 4
  val KEY_EXISTS_ERROR = 5
  val TIMEOUT = 9
  val RECORD_TOO_BIG = 13
  val KEY_BUSY = 14
  val INDEX_NOT_FOUND = 201
  val QUERY_TERMINATED = 210
}

/** Log lines of the client, sent to the callback when one is set and the level is enabled. */
object Log {
  trait Callback {
    def log(level: Log.Level, message: String): Unit
  }

  final class Level private (val name: String, val ordinal: Int) {
    override def toString: String = name
  }

  object Level {
    val ERROR = new Level("ERROR", 0)
    val WARN = new Level("WARN", 1)
    val INFO = new Level("INFO", 2)
    val DEBUG = new Level("DEBUG", 3)
  }

  @volatile private var callback: Callback = _
  @volatile private var level: Level = Level.INFO

  def setCallback(cb: Callback): Unit = callback = cb
  def setLevel(level: Level): Unit = this.level = level
  def debugEnabled: Boolean = callback != null && level.ordinal >= Level.DEBUG.ordinal
  def debug(message: String): Unit = send(Level.DEBUG, message)
  def info(message: String): Unit = send(Level.INFO, message)
  def warn(message: String): Unit = send(Level.WARN, message)
  def error(message: String): Unit = send(Level.ERROR, message)

  private def send(at: Level, message: String): Unit = {
    val cb = callback
    if (cb != null && at.ordinal <= level.ordinal) cb.log(at, message)
  }
}

class Host(val name: String, val port: Int) {
  override def toString: String = s"$name:$port"
}

object Host {
  /** "h1:3000,h2" gives h1 on port 3000 and h2 on the default port. */
  def parseHosts(hosts: String, defaultPort: Int): Array[Host] =
    hosts.split(",").map(_.trim).filter(_.nonEmpty).map(entry => entry.split(":") match {
      case Array(host) => new Host(host, defaultPort)
      // With three parts, as host:tlsName:port, the middle part is dropped here. The real client
      // keeps it as the host's TLS name.
      case parts => new Host(parts.head, parts.last.trim.toIntOption.getOrElse(
        throw new AerospikeException(ResultCode.PARAMETER_ERROR, s"invalid port in host '$entry'")))
    })
}

object Info {
  /** Answers an info command from the node's in-memory server. */
  def request(node: Node, command: String): String = node.server.info(command)
}

/** A client of the in-memory server chosen by its seed hosts. */
class AerospikeClient(policy: ClientPolicy, hosts: Host*) {
  private val clientPolicy = if (policy == null) new ClientPolicy else policy
  private val hostList: String = {
    if (hosts.isEmpty) throw new AerospikeException(ResultCode.PARAMETER_ERROR, "no seed hosts given")
    hosts.map(h => s"${h.name}:${h.port}").distinct.sorted.mkString(",")
  }
  private val server = MemoryServer.forHosts(hostList)
  private val node = new Node(s"stand-in[$hostList]", server)
  @volatile private var open = true

  val batchWritePolicyDefault: BatchWritePolicy = clientPolicy.batchWritePolicyDefault

  Log.info(s"connected to ${hosts.size} hosts: $hostList (in-memory stand-in server)")

  def isConnected: Boolean = open

  /**
   * close only clears the open flag and logs. The real client also shuts down its cluster and
   * connections.
   */
  def close(): Unit = if (open) {
    open = false
    Log.info(s"closed client of $hostList")
  }

  def getNodes: Array[Node] = Array(node)

  def put(policy: WritePolicy, key: Key, bins: Bin*): Unit = {
    val p = if (policy == null) new WritePolicy() else policy
    try write(key, WriteSpec(p.recordExistsAction, p.generationPolicy, p.generation, p.expiration, p.sendKey), bins)
    catch {
      case e: AerospikeException =>
        // A failed put is logged at warn level before it is rethrown. The real client throws
        // without such a log line.
        Log.warn(s"put of $key failed: ${e.getResultCode} ${e.getMessage}")
        throw e
    }
  }

  /** Batch get: null for a missing, expired or filtered-out key; no bin names = all bins. */
  def get(policy: BatchPolicy, keys: Array[Key], binNames: String*): Array[Record] = {
    Log.debug(s"batch get of ${keys.length} keys")
    val filter = compileFilter(if (policy == null) null else policy.filterExp)
    keys.map { key =>
      val rec = server.lookup(key.namespace, key.digest)
      if (rec == null || !filter(rec)) null else toRecord(rec, binNames)
    }
  }

  def operate(eventLoop: EventLoop, listener: BatchOperateListListener, policy: BatchPolicy,
              records: java.util.List[BatchRecord]): Unit = {
    Log.debug(s"batch operate of ${records.size} records started")
    runAsync(eventLoop, "batch operate", listener.onFailure) {
      var allOk = true
      records.forEach { br =>
        br match {
          case bw: BatchWrite =>
            val p = if (bw.policy == null) batchWritePolicyDefault else bw.policy
            val spec = WriteSpec(p.recordExistsAction, p.generationPolicy, p.generation, p.expiration, p.sendKey)
            try {
              // Each operation is applied as a put of its bin, whatever its kind. The real client
              // runs appends, adds and other operations by their type.
              val rec = write(bw.key, spec, bw.ops.toSeq.map(_.bin))
              bw.record = new Record(new java.util.HashMap[String, AnyRef](),
                if (rec == null) 0 else rec.generation, if (rec == null) 0 else rec.expiration)
              bw.resultCode = ResultCode.OK
            } catch {
              case e: AerospikeException =>
                bw.record = null
                bw.resultCode = e.getResultCode
            }
          // Any record that is not a BatchWrite is answered as a read here. The real client also
          // carries out batch deletes and UDF calls.
          case read =>
            val rec = server.lookup(read.key.namespace, read.key.digest)
            read.record = if (rec == null) null else toRecord(rec, Nil)
            read.resultCode = if (rec == null) ResultCode.KEY_NOT_FOUND_ERROR else ResultCode.OK
        }
        allOk &&= br.resultCode == ResultCode.OK
      }
      if (!allOk) Log.warn(s"batch operate: some of ${records.size} records failed")
      () => listener.onSuccess(records, allOk)
    }
  }

  def scanPartitions(eventLoop: EventLoop, listener: RecordSequenceListener, policy: ScanPolicy,
                     partitionFilter: PartitionFilter, namespace: String, setName: String,
                     binNames: String*): Unit = {
    Log.debug(s"scan of $namespace/$setName over $partitionFilter started")
    val p = if (policy == null) new ScanPolicy() else policy
    runAsync(eventLoop, "scan", listener.onFailure) {
      val done = iterate(listener, namespace, setName, partitionFilter, binNames, p.filterExp, p.maxRecords, None)
      () => if (done) listener.onSuccess()
    }
  }

  def queryPartitions(eventLoop: EventLoop, listener: RecordSequenceListener, policy: QueryPolicy,
                      statement: Statement, partitionFilter: PartitionFilter): Unit = {
    Log.debug(s"query of ${statement.getNamespace}/${statement.getSetName} over $partitionFilter started")
    val p = if (policy == null) new QueryPolicy() else policy
    runAsync(eventLoop, "query", listener.onFailure) {
      val ns = statement.getNamespace
      val index = Option(statement.getFilter).map { f =>
        val name = statement.getIndexName
        val found =
          if (name != null && name.nonEmpty) server.index(ns, name).filter(_.fits(f))
          else server.indexesOf(ns).find(_.fits(f))
        found.map(i => (i, f)).getOrElse(throw new AerospikeException(ResultCode.INDEX_NOT_FOUND,
          s"no fitting secondary index ${Option(name).filter(_.nonEmpty).getOrElse("")} for $f in namespace $ns"))
      }
      val bins = Option(statement.getBinNames).map(_.toSeq).getOrElse(Nil)
      val done = iterate(listener, ns, statement.getSetName, partitionFilter, bins, p.filterExp, p.maxRecords, index)
      () => if (done) listener.onSuccess()
    }
  }

  def createIndex(namespace: String, setName: String, indexName: String, binName: String,
                  indexType: IndexType, collectionType: IndexCollectionType): Unit =
    server.createIndex(new IndexDef(namespace, indexName, setName, binName, indexType, collectionType))

  private def write(key: Key, spec: WriteSpec, bins: Seq[Bin]): StoredRecord =
    server.write(key.namespace, key.setName, key.digest, key.userKey, spec, bins)

  private def compileFilter(exp: Expression): StoredRecord => Boolean =
    if (exp == null) _ => true
    else {
      val test = ExpEvaluator.compile(exp.getBytes)
      rec => test(rec.bins)
    }

  private def toRecord(rec: StoredRecord, binNames: Seq[String]): Record = {
    val bins = new java.util.LinkedHashMap[String, AnyRef]()
    if (binNames.isEmpty) bins.putAll(rec.bins)
    else binNames.foreach(n => if (rec.bins.containsKey(n)) bins.put(n, rec.bins.get(n)))
    new Record(bins, rec.generation, rec.expiration)
  }

  /**
   * Sends the matching records in ascending partition order; false when onRecord stopped the
   * run with an AerospikeException.
   */
  private def iterate(listener: RecordSequenceListener, namespace: String, setName: String,
                      partitionFilter: PartitionFilter, binNames: Seq[String], exp: Expression,
                      maxRecords: Long, index: Option[(IndexDef, query.Filter)]): Boolean = {
    val filter = compileFilter(exp)
    val (first, last) =
      if (partitionFilter == null) (0, MemoryServer.PartitionCount - 1)
      else (math.max(0, partitionFilter.begin),
        math.min(MemoryServer.PartitionCount - 1, partitionFilter.begin + partitionFilter.count - 1))
    val anySet = setName == null || setName.isEmpty
    var sent = 0L
    var partition = first
    while (partition <= last) {
      val it = server.liveRecords(namespace, partition)
      partition += 1
      while (it.hasNext) {
        val rec = it.next()
        if ((anySet || setName == rec.setName) && index.forall { case (i, f) => i.matches(rec, f) } && filter(rec)) {
          try listener.onRecord(new Key(namespace, rec.digest, rec.setName, rec.userKey), toRecord(rec, binNames))
          catch { case _: AerospikeException => return false }
          sent += 1
          if (maxRecords > 0 && sent >= maxRecords) return true
        }
      }
    }
    true
  }

  /**
   * Runs body on the event loop's thread, then the callback it returns; a failure of body goes
   * to onFailure as an AerospikeException.
   */
  private def runAsync(eventLoop: EventLoop, what: String, onFailure: AerospikeException => Unit)
                      (body: => (() => Unit)): Unit = {
    def fail(e: Throwable): Unit = {
      val ae = e match {
        case a: AerospikeException => a
        case other => new AerospikeException(AerospikeClient.ClientError, s"$what failed: $other")
      }
      Log.warn(s"$what failed: ${ae.getResultCode} ${ae.getMessage}")
      try onFailure(ae) catch { case NonFatal(t) => Log.error(s"$what: onFailure threw $t") }
    }
    val task: Runnable = () => {
      val callback = try Some(body) catch { case NonFatal(e) => fail(e); None }
      callback.foreach(cb => try cb() catch { case NonFatal(e) => fail(e) })
    }
    val loop = if (eventLoop != null) eventLoop
    else if (clientPolicy.eventLoops != null) clientPolicy.eventLoops.next()
    else null
    if (loop == null) fail(new AerospikeException(ResultCode.PARAMETER_ERROR, "no event loop"))
    else try loop.execute(task) catch { case e: RejectedExecutionException => fail(e) }
  }
}

private object AerospikeClient {
  /** Result code of a failure that did not come from the server. */
  val ClientError: Int = -1
}
