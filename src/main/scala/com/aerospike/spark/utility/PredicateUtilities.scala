package com.aerospike.spark.utility

import com.aerospike.client.Key
import com.aerospike.client.command.Buffer
import com.aerospike.client.query.Statement
import com.aerospike.spark.{AerospikeConfig, ExpBytes}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.sources.Filter

import java.util.Base64
import scala.collection.mutable

object PredicateUtilities extends Logging {

  val LIST_ITERVAR = "listIterVar"
  val MAP_ITERVAR = "mapIterVar"
  val FIELD = "field"
  val IGNORE_CASE = "ignoreCase"

  // partition id is calculated with modulo 4096 and
  // bitwise AND with 0xffff
  def getPartitionIDFromKey(key: Key): Int = (Buffer.littleBytesToInt(key.digest, 0) & 0xffff) % 4096

  /**
   * The key is built from the statement's namespace and set, so the same string in another set can
   * map to a different partition.
   */
  def getPartitionIDFromKey (key: String, stmt: Statement): Int = {
    val keyObject = new Key(stmt.getNamespace, stmt.getSetName, key)
    getPartitionIDFromKey(keyObject)
  }

  private val BACKSLASH = '\\'
  private val DOT = '.'
  private val ASTERISK = '*'
  private val DOLLAR = '$'
  private val OPEN_BRACKET = '['
  private val CIRCUMFLEX = '^'

  /**
   * Only the six characters special in a POSIX basic regex get a backslash, so "a.b" becomes
   * "a\.b"; characters such as + and ? are literal in that syntax and pass through unchanged.
   */
  private def escapeBRERegexp(base: String) = {
    val builder = new StringBuilder
    base.foreach(stringChar => {
      if (stringChar == BACKSLASH || stringChar == DOT || stringChar == ASTERISK ||
        stringChar == DOLLAR || stringChar == OPEN_BRACKET || stringChar == CIRCUMFLEX) {
        builder.append(BACKSLASH)
      }
      builder.append(stringChar)
    })
    builder.toString()
  }

  object FilterOperation extends Enumeration {
    type FilterOperation = Value

    val EQ, GT, GTEQ, LT, LTEQ, NOTEQ, BETWEEN,
    START_WITH, ENDS_WITH, CONTAINING,
    IN,
    LIST_CONTAINS, MAP_KEYS_CONTAINS, MAP_VALUES_CONTAINS,
    LIST_BETWEEN, MAP_KEYS_BETWEEN, MAP_VALUES_BETWEEN,
    GEO_WITHIN,
    OR, AND = Value
  }

  import FilterOperation._

  /**
   * With "a.b", EQ yields "^a\.b$" and CONTAINING yields ".*a\.b.*". Any other operation returns
   * the escaped text unanchored.
   */
  private def getRegexp(base: String, op: FilterOperation): String = {
    val escapedBase = escapeBRERegexp(base)
    op match {
      case START_WITH => "^" + escapedBase
      case ENDS_WITH => escapedBase + "$"
      case EQ => "^" + escapedBase + "$"
      case CONTAINING => ".*" + escapedBase + ".*"
      case _ => escapedBase
    }
  }

  def getStringEquals(base: String): String = {
    getRegexp(base, EQ)
  }

  def getStartsWith(base: String): String = {
    getRegexp(base, START_WITH)
  }
  def getEndsWith(base: String): String = {
    getRegexp(base, ENDS_WITH)
  }
  def getContains(base: String): String = {
    getRegexp(base, CONTAINING)
  }

  /***
    * Takes an iterable of spark filters and moves the filters that reference the priority
    * columns to the front of the filter list, in the order of the priority columns.
    *
    * @param filters = input iterable of spark filters
    * @param config  = AerospikeConfig
    * @param priorityColumns = columns to order by; if empty, the digest, TTL and generation columns are used
    * @return Array of Filters with the filters on priority columns first
    */
  def reorderFilters(filters: Iterable[Filter], config: AerospikeConfig, priorityColumns: Seq[String] = Seq.empty): Array[Filter] = {
    logDebug("spark filter before reordering: " + filters.mkString(" | "))
    val priority = if(priorityColumns.nonEmpty) priorityColumns
    else Seq(config.digestColumn(), config.ttlColumn(), config.generationColumn())
    val orderedFilters = new mutable.ArrayBuffer[Filter]()
    // References are computed once per filter. Equal filters share one entry here but each stays
    // in the working set.
    val map = filters.map(f => (f, f.references.toSet)).toMap
    var workingSet: Iterable[Filter] = filters
    // Filters on earlier priority columns come first.

    for (col <- priority) {
      // A filter that references several priority columns is placed under the first one it matches
      // and is removed, so it is never added twice. Partition keeps the input order within each
      // group.
      val (withFilter, withoutFilter) = workingSet.partition(f => map(f).contains(col))
      orderedFilters ++= withFilter
      workingSet = withoutFilter
    }
    // The remaining filters go at the end.
    orderedFilters ++= workingSet
    logDebug("spark filters after reordering: " + orderedFilters.mkString(" | "))
    orderedFilters.toArray
  }

  def constructUserProvidedPushdown(config: AerospikeConfig): Option[ExpBytes] = {
    val base64Expression = config.getPushDownExpression
    if (base64Expression.nonEmpty) {
      // Invalid Base64 makes decode throw IllegalArgumentException.
      val pushedExpression = com.aerospike.client.exp.Expression.fromBytes(Base64.getDecoder.decode(base64Expression))
      Some(AerospikePushdownExpressions.arg(pushedExpression))
    } else {
      logDebug(s"didn't process base64Expression $base64Expression")
      None
    }
  }
}
