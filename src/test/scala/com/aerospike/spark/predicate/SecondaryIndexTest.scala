/*
 * Tests secondary-index reads over twelve people, with indexes on a string bin, a numeric bin and
 * a list bin. With the enable flag on, the connector must pick an index from the Spark filters. A
 * user-named index, with or without a JSON filter, must be used as given. Index info strings and
 * single Spark filters must map to client Filters. Helpers run a filter provider's setFilter on a
 * fresh Statement so the chosen index and filter can be read back.
 */
package com.aerospike.spark.predicate

import com.aerospike.client.query.{Filter => AerospikeFilter, IndexCollectionType, IndexType, Statement}
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection, SparkTest}
import com.aerospike.spark.predicate.pushablefilter.sindex.{CustomSIndexFilterProvider, SIndexFilterProvider, UserProvidedSIndexFilterProvider}
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SecondaryIndexTest extends SparkTest {

  private val Schema = "__key INT, city STRING, age INT, tags ARRAY<STRING>"

  /** Twelve people in three cities, each of their own age, indexed on city, age and tags. */
  private lazy val people = {
    val opts = options("sindex", "aerospike.sendkey" -> "true")
    val session = spark
    import session.implicits._
    // Key i lives in Oslo, Rome or Lima by i % 3, has age 20 + i and gets tag t0 or t1 by i % 2.
    // So Oslo holds keys 0, 3, 6, 9 and t1 holds the odd keys.
    write((0 until 12).map(i => (i, Seq("Oslo", "Rome", "Lima")(i % 3), 20 + i, Seq(s"t${i % 2}")))
      .toDF("__key", "city", "age", "tags"), opts)
    val client = AerospikeConnection.getClient(new AerospikeConfig(opts))
    val set = opts(AerospikeConfig.SetName)
    client.createIndex("test", set, s"$set-city", "city", IndexType.STRING, IndexCollectionType.DEFAULT)
    client.createIndex("test", set, s"$set-age", "age", IndexType.NUMERIC, IndexCollectionType.DEFAULT)
    client.createIndex("test", set, s"$set-tags", "tags", IndexType.STRING, IndexCollectionType.LIST)
    opts
  }

  private def index(name: String) = s"${people(AerospikeConfig.SetName)}-$name"

  /**
   * Applies the SQL filter in Spark on top of whatever the index returned and sorts the keys, so
   * the read order doesn't matter.
   */
  private def keys(opts: Map[String, String], filter: String): Seq[Int] =
    read(opts, Schema).where(filter).collect().map(_.getInt(0)).toSeq.sorted

  private def statement(provider: SIndexFilterProvider): Statement = {
    val statement = new Statement
    provider.setFilter(statement)
    statement
  }

  /**
   * The provider is built with indexing enabled, over the given Spark filters and the people set.
   */
  private def custom(filters: Filter*): Statement = {
    val config = new AerospikeConfig(people + (AerospikeConfig.SecondaryIndexEnabled -> "true"))
    statement(new CustomSIndexFilterProvider(filters, StructType.fromDDL(Schema), config, AerospikeConnection.getClient(config)))
  }

  @Test
  def connectorChoosesTheMostSelectiveIndex(): Unit = {
    val enabled = people + (AerospikeConfig.SecondaryIndexEnabled -> "true")
    assertEquals(Seq(0, 3, 6, 9), keys(enabled, "city = 'Oslo'"))
    // The Oslo ages are 20, 23, 26 and 29. BETWEEN 22 AND 27 leaves 23 and 26, which are keys 3
    // and 6.
    assertEquals(Seq(3, 6), keys(enabled, "city = 'Oslo' AND age BETWEEN 22 AND 27"))
    // Without the enable flag, the same filter must still give the same rows.
    assertEquals(Seq(0, 3, 6, 9), keys(people, "city = 'Oslo'"))
    // With city equality and age > 25, the age index is expected. With city equality and only
    // IsNotNull on age, the city index is expected. A bin with no index must leave the filter
    // null.
    assertEquals(index("age"), custom(EqualTo("city", "Oslo"), GreaterThan("age", 25)).getIndexName)
    assertEquals(index("city"), custom(EqualTo("city", "Oslo"), IsNotNull("age")).getIndexName)
    assertNull(custom(EqualTo("name", "x")).getFilter)
  }

  @Test
  def userNamedIndexWithOrWithoutJsonFilter(): Unit = {
    val named = people + (AerospikeConfig.SecondaryIndex -> index("age"))
    // age >= 30 matches ages 30 and 31, which are keys 10 and 11.
    assertEquals(Seq(10, 11), keys(named, "age >= 30"))
    // Names one index and passes a JSON filter. The Spark filter is "true", so any narrowing comes
    // from the index filter alone.
    def json(name: String, filter: String) = keys(people + (AerospikeConfig.SecondaryIndex -> index(name)) +
      (AerospikeConfig.PushDownFilter -> filter), "true")
    assertEquals(Seq(1, 4, 7, 10), json("city", """{"name": "city", "type": "STRING", "value": "Rome"}"""))
    // colType LIST searches inside each tags list, and t1 is on every odd key.
    assertEquals(Seq(1, 3, 5, 7, 9, 11), json("tags", """{"name": "tags", "type": "STRING", "colType": "LIST", "value": "t1"}"""))
    // The numeric range 20 to 21 matches ages 20 and 21, which are keys 0 and 1.
    assertEquals(Seq(20, 21).map(_ - 20), json("age", """{"name": "age", "type": "NUMERIC", "begin": 20, "end": 21}"""))
    // An unknown index name must fail with a message that lists the indices found.
    val unknown = assertThrows(classOf[Exception], () => keys(people + (AerospikeConfig.SecondaryIndex -> "nope"), "age > 1"))
    assertTrue(unknown.getMessage.contains("found indices are"), unknown.getMessage)
    // An empty index name with a JSON filter must be rejected when setFilter runs.
    val unnamed = assertThrows(classOf[IllegalArgumentException], () => statement(new UserProvidedSIndexFilterProvider(Nil,
      StructType.fromDDL(Schema), new AerospikeConfig(people + (AerospikeConfig.SecondaryIndex -> "") +
        (AerospikeConfig.PushDownFilter -> """{"name": "age", "type": "NUMERIC", "value": 3}""")))))
    assertTrue(unnamed.getMessage.contains("must be non empty"))
  }

  @Test
  def infoStringsAndSparkFiltersMapToIndexFilters(): Unit = {
    val provider = new CustomSIndexFilterProvider(Nil, StructType.fromDDL(Schema), new AerospikeConfig(people),
      AerospikeConnection.getClient(new AerospikeConfig(people)))
    // The last segment "bad" has no "=" and is expected to be dropped, leaving five pairs split on
    // ":" and "=".
    val info = provider.indexInfoToMap("ns=test:indexname=i:set=s:bin=b:type=NUMERIC:bad")
    assertEquals(Map("ns" -> "test", "indexname" -> "i", "set" -> "s", "bin" -> "b", "type" -> "NUMERIC"), info)
    assertEquals("i", provider.indexNameFromInfoString("ns=test:indexname=i"))
    // The info names set s, not the set being queried, so this index must not count.
    assertFalse(provider.indexDefinedOverQueriedSet(info))
    def mapped(f: Filter) = provider.toAerospikeFilter(f).map(_.toString)
    // A java.sql.Date filter value compares as its epoch milliseconds from getTime.
    val day = java.sql.Date.valueOf("2024-01-02")
    assertEquals(Some(AerospikeFilter.equal("b", "x").toString), mapped(EqualTo("b", "x")))
    assertEquals(Some(AerospikeFilter.equal("b", day.getTime).toString), mapped(EqualTo("b", day)))
    // Strict bounds become inclusive ranges one step in: "> 5" starts at 6 and "< 5" ends at 4.
    // The open end is Long.MaxValue or Long.MinValue, and a Long 5 behaves like an Int.
    assertEquals(Some(AerospikeFilter.range("b", IndexCollectionType.DEFAULT, 6, Long.MaxValue).toString), mapped(GreaterThan("b", 5)))
    assertEquals(Some(AerospikeFilter.range("b", IndexCollectionType.DEFAULT, 5, Long.MaxValue).toString), mapped(GreaterThanOrEqual("b", 5L)))
    assertEquals(Some(AerospikeFilter.range("b", IndexCollectionType.DEFAULT, Long.MinValue, 4).toString), mapped(LessThan("b", 5)))
    assertEquals(Some(AerospikeFilter.range("b", IndexCollectionType.DEFAULT, Long.MinValue, 5).toString), mapped(LessThanOrEqual("b", 5)))
    // A range on a string and In have no index mapping, so they give None.
    assertEquals(None, mapped(GreaterThan("b", "x")))
    assertEquals(None, mapped(In("b", Array(1))))
  }
}
