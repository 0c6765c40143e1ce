/*
 * Turns Spark filters into an Aerospike secondary-index filter. It parses the info string of a
 * server index into a map, checks that the index covers the configured set, and then picks the
 * first Spark filter on the index's bin whose value type matches the index type. Equality and
 * range comparisons become Aerospike equal or range filters over longs.
 */
package com.aerospike.spark.predicate.pushablefilter.sindex

import com.aerospike.client.query.{Filter => AerospikeFilter, IndexCollectionType}
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.converters.TypeConverter
import com.aerospike.spark.utility.SparkFilterUtility
import org.apache.spark.internal.Logging
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType

abstract class BaseSIndexFilterProvider(schema: StructType, config: AerospikeConfig)
  extends SIndexFilterProvider with Logging {

  /**
   * The key=value pairs of one index's info string, "ns=test:indexname=idx:set=s:bin=b:...".
   */
  def indexInfoToMap(info: String): Map[String, String] =
    // Splitting with limit 2 keeps any '=' inside a value, and pieces without '=' are dropped;
    // "ns=test:indexname=idx:junk" gives Map(ns -> test, indexname -> idx).
    info.split(":").map(_.split("=", 2)).collect { case Array(key, value) => key.trim -> value.trim }.toMap

  def indexDefinedOverQueriedSet(indexMap: Map[String, String]): Boolean =
    // False when the index has no set entry or when readSet is null.
    indexMap.get("set").contains(config.readSet)

  /**
   * Throws NoSuchElementException when the info string has no indexname pair.
   */
  def indexNameFromInfoString(info: String): String = indexInfoToMap(info)("indexname")

  private def isNumeric(value: Any): Boolean = value match {
    case _: Number | _: java.sql.Date | _: java.sql.Timestamp => true
    case _ => false
  }

  private def range(name: String, begin: Any, end: Any): Option[AerospikeFilter] =
    Some(AerospikeFilter.range(name, IndexCollectionType.DEFAULT,
      TypeConverter.convertToLong(begin), TypeConverter.convertToLong(end)))

  /**
   * Equality on a number, date, timestamp or string, and inclusive ranges on numbers, dates and
   * timestamps; any other filter gives None.
   */
  def toAerospikeFilter(sparkFilter: Filter): Option[AerospikeFilter] = sparkFilter match {
    case EqualTo(name, value: String) => Some(AerospikeFilter.equal(name, value))
    case EqualTo(name, value) if isNumeric(value) => Some(AerospikeFilter.equal(name, TypeConverter.convertToLong(value)))
    // Strict bounds become inclusive ranges: GreaterThan(age, 30) becomes range 31 to
    // Long.MaxValue, and LessThan(age, 30) becomes Long.MinValue to 29.
    case GreaterThan(name, value) if isNumeric(value) => range(name, TypeConverter.convertToLong(value) + 1, Long.MaxValue)
    case GreaterThanOrEqual(name, value) if isNumeric(value) => range(name, value, Long.MaxValue)
    case LessThan(name, value) if isNumeric(value) => range(name, Long.MinValue, TypeConverter.convertToLong(value) - 1)
    case LessThanOrEqual(name, value) if isNumeric(value) => range(name, Long.MinValue, value)
    case _ => None
  }

  /**
   * Only string equality needs a STRING index; every other filter is compared with NUMERIC,
   * case-insensitively, against the index's type.
   */
  private def valueType(sparkFilter: Filter): String = sparkFilter match {
    case EqualTo(_, _: String) => "STRING"
    case _ => "NUMERIC"
  }

  /**
   * The filter for the first top-level Spark filter on the index's bin whose value type is the
   * index's type.
   */
  def extractFilterUsingBinMatching(indexMap: Map[String, String], sparkFilters: Seq[Filter]): Option[AerospikeFilter] =
    // The iterator is lazy and stops at the first usable filter; a filter that passes the bin and
    // type check but yields None is skipped.
    sparkFilters.iterator
      .filter(f => SparkFilterUtility.binName(f) == Seq(indexMap.get("bin")) &&
        indexMap.get("type").exists(_.equalsIgnoreCase(valueType(f))))
      .flatMap(toAerospikeFilter)
      .nextOption()
}
