// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers.
//
// Expression form understood by the stand-in's server (its own, not the maker's wire form):
// MessagePack, one array whose first element is the operator name (a string), followed by
// its arguments:
//   ["bin", name]                     the record's value of bin `name` (absent bin: no value)
//   ["val", literal]                  an integer, float, string, boolean or nil literal
//   ["eq"|"ne"|"gt"|"ge"|"lt"|"le", a, b]
//                                     integers and floats compare numerically, strings
//                                     lexicographically, booleans only with eq/ne; a
//                                     comparison with an absent or mismatched value is false
//   ["and", e1, e2, ...], ["or", e1, ...], ["not", e]
// A record passes when the whole expression is true. Bytes that are not such an expression
// give AerospikeException(PARAMETER_ERROR).
package com.aerospike.client.exp

import java.util.{Map => JMap}

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

import com.aerospike.client.{AerospikeException, ResultCode}
import com.aerospike.client.cluster.MemoryServer
import com.aerospike.client.util.Packer
import org.msgpack.core.MessagePack
import org.msgpack.value.{Value => MsgValue, ValueType}

abstract class Exp {
  def pack(packer: Packer): Unit
}

object Exp {
  def build(exp: Exp): Expression = {
    val packer = new Packer
    exp.pack(packer)
    new Expression(packer.toByteArray)
  }
}

class Expression private[client] (bytes: Array[Byte]) extends Serializable {
  def getBytes: Array[Byte] = bytes
}

object Expression {
  def fromBytes(bytes: Array[Byte]): Expression = new Expression(bytes)
}

/** Compiles expression bytes into a test on a record's bins. */
private[client] object ExpEvaluator {
  private type Eval = JMap[String, AnyRef] => AnyRef
  private val Absent = new Object
  private val Comparisons = Set("eq", "ne", "gt", "ge", "lt", "le")

  private def invalid(message: String): Nothing =
    throw new AerospikeException(ResultCode.PARAMETER_ERROR, s"invalid filter expression: $message")

  def compile(bytes: Array[Byte]): JMap[String, AnyRef] => Boolean = {
    if (bytes == null || bytes.isEmpty) invalid("no bytes")
    val root = try {
      val unpacker = MessagePack.newDefaultUnpacker(bytes)
      val value = unpacker.unpackValue()
      if (unpacker.hasNext) invalid("trailing bytes")
      value
    } catch {
      case e: AerospikeException => throw e
      case NonFatal(e) => invalid(s"not MessagePack (${e.getMessage})")
    }
    val eval = node(root)
    bins => eval(bins) == java.lang.Boolean.TRUE
  }

  private def node(v: MsgValue): Eval = {
    if (!v.isArrayValue || v.asArrayValue.size == 0) invalid(s"expected an operator array, found $v")
    val items = v.asArrayValue.list.asScala.toList
    if (!items.head.isStringValue) invalid(s"operator name must be a string, found ${items.head}")
    val op = items.head.asStringValue.asString
    (op, items.tail) match {
      case ("bin", List(name)) if name.isStringValue =>
        val binName = name.asStringValue.asString
        bins => { val x = bins.get(binName); if (x == null) Absent else x }
      case ("val", List(literal)) =>
        val constant = toLiteral(literal)
        _ => constant
      case (cmp, List(a, b)) if Comparisons(cmp) =>
        val (left, right) = (node(a), node(b))
        bins => Boolean.box(compare(cmp, left(bins), right(bins)))
      case ("and", args) if args.nonEmpty =>
        val parts = args.map(node)
        bins => Boolean.box(parts.forall(_(bins) == java.lang.Boolean.TRUE))
      case ("or", args) if args.nonEmpty =>
        val parts = args.map(node)
        bins => Boolean.box(parts.exists(_(bins) == java.lang.Boolean.TRUE))
      case ("not", List(a)) =>
        val inner = node(a)
        bins => Boolean.box(inner(bins) != java.lang.Boolean.TRUE)
      case _ => invalid(s"unknown operator or wrong arguments: $v")
    }
  }

  private def toLiteral(v: MsgValue): AnyRef = v.getValueType match {
    case ValueType.INTEGER if v.asIntegerValue.isInLongRange => Long.box(v.asIntegerValue.toLong)
    case ValueType.FLOAT => Double.box(v.asFloatValue.toDouble)
    case ValueType.STRING => v.asStringValue.asString
    case ValueType.BOOLEAN => Boolean.box(v.asBooleanValue.getBoolean)
    case ValueType.NIL => null
    case _ => invalid(s"unsupported literal $v")
  }

  private def compare(op: String, a: AnyRef, b: AnyRef): Boolean = {
    def order(c: Int): Boolean = op match {
      case "eq" => c == 0
      case "ne" => c != 0
      case "gt" => c > 0
      case "ge" => c >= 0
      case "lt" => c < 0
      case _ => c <= 0
    }
    (a, b) match {
      case (x: Number, y: Number) =>
        if (MemoryServer.integral(x) && MemoryServer.integral(y)) order(java.lang.Long.compare(x.longValue, y.longValue))
        else order(java.lang.Double.compare(x.doubleValue, y.doubleValue))
      case (x: String, y: String) => order(x.compareTo(y))
      case (x: java.lang.Boolean, y: java.lang.Boolean) =>
        if (op == "eq") x == y else if (op == "ne") x != y else false
      case _ => false
    }
  }
}
