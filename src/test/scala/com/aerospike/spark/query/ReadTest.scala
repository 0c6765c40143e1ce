/*
 * Tests reads through the format over ten people. It covers full scans with type conversion, the
 * query class chosen when the server build property is 5.7.0, and schema sampling. It also covers
 * the meta columns, flexible schema, primary-key filters and partition factors. Last, it checks
 * which query class AerospikeQueryBuilder builds for given Spark filters.
 */
package com.aerospike.spark.query

import com.aerospike.spark.{AerospikeConfig, SparkTest}
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import com.aerospike.spark.utility.AerospikePartitionUtilities
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ReadTest extends SparkTest {

  private val Schema = "__key INT, name STRING, age INT"

  /** Ten people, keys 0 to 9, written once with their keys stored. */
  private lazy val people = {
    val opts = options("people", "aerospike.sendkey" -> "true")
    val session = spark
    import session.implicits._
    write((0 until 10).map(i => (i, s"p$i", 20 + i)).toDF("__key", "name", "age"), opts)
    opts
  }

  private def keys(opts: Map[String, String], filter: String = "true"): Seq[Int] =
    read(opts, Schema).where(filter).collect().map(_.getInt(0)).toSeq.sorted

  @Test
  def fullReadConvertsEveryBinOnce(): Unit = {
    val rows = read(people, Schema).collect()
    assertEquals(10, rows.length)
    // A default read is expected to span more than one Spark partition.
    assertTrue(read(people, Schema).rdd.getNumPartitions > 1)
    assertEquals((0 until 10).map(i => Row(i, s"p$i", 20 + i)), rows.sortBy(_.getInt(0)).toSeq)
    // Ages 20 to 29 read as TINYINT must come back as the same values as bytes.
    assertEquals((20 until 30).map(_.toByte), read(people, "age TINYINT").collect().map(_.getByte(0)).toSeq.sorted)
  }

  @Test
  def olderServerTakesTheLegacyScan(): Unit = {
    // The property is cleared in finally, so later tests see no build setting.
    System.setProperty("stubs.server.build", "5.7.0")
    try {
      assertEquals((0 until 10).toSeq, keys(people))
      // One partition over database partition indexes 0 until 4096. Under build 5.7.0 the builder
      // must choose AerospikeQueryWithScanPartition.
      val all = AerospikePartition(0, AerospikePartitionUtilities.ALL_PARTITIONS, 0, 4096)
      assertTrue(new AerospikeQueryBuilder(all, new AerospikeConfig(people), StructType.fromDDL(Schema), Array.empty)
        .build().isInstanceOf[AerospikeQueryWithScanPartition])
    } finally System.clearProperty("stubs.server.build")
  }

  @Test
  def schemaIsSampledWhenNotGiven(): Unit = {
    val df = spark.read.format("aerospike").options(people).load()
    // Without a schema, the columns are sampled: the bins age and name come first, then __key and
    // four meta columns. The integer age is typed as LONG.
    assertEquals(Seq("age", "name", "__key", "__digest", "__expiry", "__generation", "__ttl"), df.schema.fieldNames.toSeq)
    assertEquals(LongType, df.schema("age").dataType)
    assertEquals(Set("p3"), df.where(col("age") === 23).collect().map(_.getAs[String]("name")).toSet)
  }

  @Test
  def metaColumnsHoldKeyDigestAndRecordMetadata(): Unit = {
    val opts = options("meta", "aerospike.sendkey" -> "true")
    val session = spark
    import session.implicits._
    // Two writes to one key leave v at 2 and the generation at 2. A ttl of 100 must read back as a
    // remaining ttl in (90, 100], with an expiry in epoch seconds later than now.
    write(Seq(("k1", 1, 100)).toDF("__key", "v", "__ttl"), opts)
    write(Seq(("k1", 2, 100)).toDF("__key", "v", "__ttl"), opts)
    val row = read(opts, "__key STRING, v INT, __digest BINARY, __expiry INT, __generation INT, __ttl INT").collect().head
    assertEquals("k1", row.getString(0))
    assertEquals(2, row.getInt(1))
    assertEquals(20, row.getAs[Array[Byte]]("__digest").length)
    assertEquals(2, row.getInt(4))
    assertTrue(row.getInt(5) > 90 && row.getInt(5) <= 100)
    assertTrue(row.getInt(3) > System.currentTimeMillis() / 1000)
  }

  @Test
  def flexibleSchemaTurnsMisfitsIntoNull(): Unit = {
    // A string bin read as INT fails by default. With FlexSchema all ten rows survive and that
    // field is null.
    assertThrows(classOf[Exception], () => read(people, "__key INT, name INT").collect())
    val rows = read(people + (AerospikeConfig.FlexSchema -> "true"), "__key INT, name INT").collect()
    assertEquals(10, rows.length)
    assertTrue(rows.forall(_.isNullAt(1)))
  }

  @Test
  def primaryKeyFiltersReadEachKeyOnce(): Unit = {
    // A key that doesn't exist, such as 42, is simply absent from the result. ANDing a key with an
    // unmatched bin test leaves nothing.
    assertEquals(Seq(3), keys(people, "__key = 3"))
    assertEquals(Seq(2, 7), keys(people, "__key IN (2, 7, 42)"))
    assertEquals(Seq(1, 8), keys(people, "__key = 1 OR __key = 8"))
    assertEquals(Seq(), keys(people, "__key = 42"))
    assertEquals(Seq(), keys(people, "__key = 4 AND age = 99"))
    // __key > 8 is not a key lookup, yet key 9 must still appear. In the next case age > 3 holds
    // for every row, so key 1 and name p2 (key 2) match.
    assertEquals(Seq(1, 9), keys(people, "__key = 1 OR __key > 8"))
    assertEquals(Seq(1, 2), keys(people, "(age > 3 AND __key = 1) OR (name = 'p2' AND age < 30)"))
    // NOT (age = 20) drops only key 0, and __key = 1 adds nothing new, which leaves keys 1 to 9.
    assertEquals(1 until 10, keys(people, "NOT (age = 20) OR __key = 1"))
    // The digest is read as BINARY and turned into lowercase hex. Matching __digest read as STRING
    // against that hex must select record 5.
    val digest = read(people, "__key INT, __digest BINARY").where("__key = 5").collect().head.getAs[Array[Byte]](1)
    val hex = digest.map(b => f"$b%02x").mkString
    assertEquals(Seq("p5"), read(people, "name STRING, __digest STRING").where(s"__digest = '$hex'").collect().map(_.getString(0)).toSeq)
  }

  @Test
  def everyPartitionFactorReadsEachRecordOnce(): Unit =
    // Factors 0, 8 and 13 split the read differently, yet each must return keys 0 to 9 exactly
    // once.
    Seq("0", "8", "13").foreach(factor =>
      assertEquals((0 until 10).toSeq, keys(people + (AerospikeConfig.PartitionFactor -> factor))))

  @Test
  def builderChoosesKeyLookupOnlyWhenKeysCoverTheFilter(): Unit = {
    val config = new AerospikeConfig(people)
    val schema = StructType.fromDDL(Schema)
    val all = AerospikePartition(0, AerospikePartitionUtilities.ALL_PARTITIONS, 0, 4096)
    def built(filters: Filter*) = new AerospikeQueryBuilder(all, config, schema, filters.toArray).build()
    assertTrue(built(EqualTo("__key", 1)).isInstanceOf[AerospikeQueryWithPrimaryKey])
    // A key equality alone, one ANDed with other tests, or an OR whose every branch holds one
    // gives a key lookup. An OR with a non-key branch, a plain bin filter or a negated key gives a
    // partition query.
    assertTrue(built(And(EqualTo("__key", 1), GreaterThan("age", 3))).isInstanceOf[AerospikeQueryWithPrimaryKey])
    assertTrue(built(Or(EqualTo("__key", 1), GreaterThan("age", 3))).isInstanceOf[QueryWithAerospikeQueryPartition])
    assertTrue(built(GreaterThan("age", 3)).isInstanceOf[QueryWithAerospikeQueryPartition])
    assertTrue(built(Not(EqualTo("__key", 1))).isInstanceOf[QueryWithAerospikeQueryPartition])
    assertTrue(built(Or(And(EqualTo("__key", 1), GreaterThan("age", 3)), And(EqualTo("__key", 2), LessThan("age", 5))))
      .isInstanceOf[AerospikeQueryWithPrimaryKey])
  }
}
