// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers.
package com.aerospike.client.query

import com.aerospike.client.{Key, Record}

class KeyRecord(val key: Key, val record: Record)

/** Partitions begin until begin + count - 1. */
class PartitionFilter private (val begin: Int, val count: Int) extends Serializable {
  override def toString: String = s"PartitionFilter($begin, $count)"
}

object PartitionFilter {
  def range(begin: Int, count: Int): PartitionFilter = new PartitionFilter(begin, count)
}

sealed abstract class IndexCollectionType(val name: String) extends Serializable {
  override def toString: String = name
}

object IndexCollectionType {
  case object DEFAULT extends IndexCollectionType("DEFAULT")
  case object LIST extends IndexCollectionType("LIST")
  case object MAPKEYS extends IndexCollectionType("MAPKEYS")
  case object MAPVALUES extends IndexCollectionType("MAPVALUES")
}

sealed abstract class IndexType(val name: String) extends Serializable {
  override def toString: String = name
}

/**
 * Only NUMERIC and STRING exist in this stub, while the client library's IndexType also has
 * GEO2DSPHERE for geospatial indexes.
 */
object IndexType {
  case object NUMERIC extends IndexType("NUMERIC")
  case object STRING extends IndexType("STRING")
}

/**
 * A secondary-index filter on one bin: begin and end are both a String (equality) or both a
 * java.lang.Long (inclusive range).
 */
class Filter private (name: String, private[client] val colType: IndexCollectionType,
                      private[client] val begin: AnyRef, private[client] val end: AnyRef)
  extends Serializable {
  def getName: String = name

  override def toString: String = s"Filter($name, $colType, $begin, $end)"
}

object Filter {
  def equal(name: String, value: String): Filter =
    new Filter(name, IndexCollectionType.DEFAULT, value, value)

  def equal(name: String, value: Long): Filter =
    new Filter(name, IndexCollectionType.DEFAULT, Long.box(value), Long.box(value))

  /**
   * Every range here must name a collection type, while the client library also has
   * Filter.range(name, begin, end), which takes DEFAULT.
   */
  def range(name: String, colType: IndexCollectionType, begin: Long, end: Long): Filter =
    new Filter(name, colType, Long.box(begin), Long.box(end))

  def contains(name: String, colType: IndexCollectionType, value: String): Filter =
    new Filter(name, colType, value, value)

  def contains(name: String, colType: IndexCollectionType, value: Long): Filter =
    new Filter(name, colType, Long.box(value), Long.box(value))
}

class Statement {
  private var namespace: String = _
  private var setName: String = _
  private var binNames: Array[String] = _
  private var filter: Filter = _
  private var indexName: String = _

  def setNamespace(namespace: String): Unit = this.namespace = namespace
  def getNamespace: String = namespace
  def setSetName(setName: String): Unit = this.setName = setName
  def getSetName: String = setName
  def setBinNames(names: String*): Unit = binNames = names.toArray
  def getBinNames: Array[String] = binNames
  def setFilter(filter: Filter): Unit = this.filter = filter
  def getFilter: Filter = filter
  def setIndexName(indexName: String): Unit = this.indexName = indexName
  def getIndexName: String = indexName
}
