// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers.
package com.aerospike.client

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest

import com.aerospike.client.cdt.MapOrder
import com.aerospike.client.policy.BatchWritePolicy

/** A value to be written; equality and hashing follow the wrapped object (arrays by content). */
abstract class Value extends Serializable {
  def getObject: AnyRef

  override def toString: String = String.valueOf(getObject)

  override def equals(other: Any): Boolean = other match {
    case v: Value => java.util.Objects.deepEquals(getObject, v.getObject)
    case _ => false
  }

  override def hashCode: Int = getObject match {
    case b: Array[Byte] => java.util.Arrays.hashCode(b)
    case o => java.util.Objects.hashCode(o)
  }
}

object Value {
  class StringValue(v: String) extends Value {
    def getObject: AnyRef = v
  }

  class GeoJSONValue(v: String) extends Value {
    def getObject: AnyRef = v
  }

  private final class ObjectValue(v: AnyRef) extends Value {
    def getObject: AnyRef = v
  }

  /** A map bin given as ordered entries; the server keeps that order. */
  private[client] final class OrderedMapValue(v: java.util.LinkedHashMap[AnyRef, AnyRef]) extends Value {
    def getObject: AnyRef = v
  }

  val NULL: Value = new ObjectValue(null)

  def get(v: Any): Value = v match {
    case null => NULL
    case value: Value => value
    case s: String => new StringValue(s)
    case other => new ObjectValue(other.asInstanceOf[AnyRef])
  }
}

/** A record's key: namespace, set, user key and the 20-byte digest that places the record. */
class Key private (val namespace: String, val setName: String, val userKey: Value,
                   val digest: Array[Byte]) extends Serializable {
  def this(namespace: String, setName: String, key: String) =
    this(namespace, setName, Value.get(key), Key.computeDigest(setName, key))
  def this(namespace: String, setName: String, key: Int) =
    this(namespace, setName, Value.get(key), Key.computeDigest(setName, key))
  def this(namespace: String, setName: String, key: Long) =
    this(namespace, setName, Value.get(key), Key.computeDigest(setName, key))
  def this(namespace: String, setName: String, key: Value) =
    this(namespace, setName, key, Key.computeDigest(setName, key))
  def this(namespace: String, digest: Array[Byte], setName: String, userKey: Value) =
    this(namespace, setName, userKey, digest)

  override def equals(other: Any): Boolean = other match {
    case k: Key => namespace == k.namespace && java.util.Arrays.equals(digest, k.digest)
    case _ => false
  }

  override def hashCode: Int = 31 * java.util.Objects.hashCode(namespace) + java.util.Arrays.hashCode(digest)

  override def toString: String =
    s"$namespace:$setName:$userKey:${if (digest == null) "null" else digest.map(b => f"$b%02x").mkString}"
}

private object Key {
  /** SHA-1 over the set name, one type byte and the key's bytes. */
  def computeDigest(setName: String, key: Any): Array[Byte] = {
    val md = MessageDigest.getInstance("SHA-1")
    if (setName != null) md.update(setName.getBytes(UTF_8))
    val obj = key match {
      case v: Value => v.getObject
      case o => o
    }
    obj match {
      case n @ (_: java.lang.Byte | _: java.lang.Short | _: java.lang.Integer | _: java.lang.Long) =>
        md.update(1.toByte)
        md.update(ByteBuffer.allocate(8).putLong(n.asInstanceOf[Number].longValue).array)
      case n @ (_: java.lang.Float | _: java.lang.Double) =>
        md.update(2.toByte)
        md.update(ByteBuffer.allocate(8).putLong(
          java.lang.Double.doubleToLongBits(n.asInstanceOf[Number].doubleValue)).array)
      case s: String =>
        md.update(3.toByte)
        md.update(s.getBytes(UTF_8))
      case b: Array[Byte] =>
        md.update(4.toByte)
        md.update(b)
      case other =>
        throw new AerospikeException(ResultCode.PARAMETER_ERROR,
          s"unsupported key type: ${if (other == null) "null" else other.getClass.getName}")
    }
    md.digest()
  }
}

/** A bin to write; a null value removes the bin. */
class Bin(val name: String, val value: Value) {
  /** A map bin given as a list of Map.Entry, stored as a map keeping that order. */
  def this(name: String, list: java.util.List[_], mapOrder: MapOrder) = this(name, Bin.orderedMap(list))
  def this(name: String, map: java.util.Map[_, _]) = this(name, Value.get(map))
}

object Bin {
  def asNull(name: String): Bin = new Bin(name, Value.NULL)

  private def orderedMap(list: java.util.List[_]): Value = {
    if (list == null) return Value.NULL
    val map = new java.util.LinkedHashMap[AnyRef, AnyRef]()
    list.forEach {
      case e: java.util.Map.Entry[_, _] => map.put(e.getKey.asInstanceOf[AnyRef], e.getValue.asInstanceOf[AnyRef])
      case other => throw new AerospikeException(ResultCode.PARAMETER_ERROR, s"not a map entry: $other")
    }
    new Value.OrderedMapValue(map)
  }
}

/** Bins, generation and expiration (epoch second, 0 = never) of a record read. */
class Record(val bins: java.util.Map[String, AnyRef], val generation: Int, val expiration: Int) {
  /** Seconds left (at least 1), or -1 when the record never expires. */
  def getTimeToLive: Int =
    if (expiration == 0) -1
    else math.max(1L, (expiration * 1000L - System.currentTimeMillis + 999) / 1000).toInt
}

class Operation private (private[client] val bin: Bin)

object Operation {
  def put(bin: Bin): Operation = new Operation(bin)
}

class BatchRecord(val key: Key) {
  var record: Record = _
  var resultCode: Int = ResultCode.OK
}

class BatchWrite(val policy: BatchWritePolicy, key: Key, val ops: Array[Operation]) extends BatchRecord(key)
