/*
 * Checks that a base64 MessagePack expression set as PushDownExpression limits the rows read, both
 * without and with the server build property at 5.7.0. It also checks that text which is not
 * base64 is refused.
 */
package com.aerospike.spark.predicate

import java.util.Base64

import com.aerospike.spark.{AerospikeConfig, SparkTest}
import com.aerospike.spark.utility.PredicateUtilities
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.msgpack.core.MessagePack

class PushdownExpressionTest extends SparkTest {

  /** ["and", ["ge", ["bin", "age"], ["val", 23]], ["not", ["eq", ["bin", "name"], ["val", "p25"]]]] */
  private val expression: String = {
    val packer = MessagePack.newDefaultBufferPacker()
    // op writes an array header of args + 1 items and then the operator name, so each operand
    // packed after it joins that array.
    def op(name: String, args: Int): Unit = packer.packArrayHeader(args + 1).packString(name)
    op("and", 2)
    op("ge", 2); op("bin", 1); packer.packString("age"); op("val", 1); packer.packInt(23)
    op("not", 1); op("eq", 2); op("bin", 1); packer.packString("name"); op("val", 1); packer.packString("p25")
    Base64.getEncoder.encodeToString(packer.toByteArray)
  }

  @Test
  def serverKeepsOnlyRecordsTheExpressionHolds(): Unit = {
    val opts = options("pushdown", "aerospike.sendkey" -> "true")
    val session = spark
    import session.implicits._
    write((0 until 8).map(i => (i, s"p${20 + i}", 20 + i)).toDF("__key", "name", "age"), opts)
    def keys(more: (String, String)*) =
      read(opts ++ more, "__key INT, age INT").collect().map(_.getInt(0)).toSeq.sorted
    // Key i has age 20 + i and name p(20 + i). age >= 23 keeps keys 3 to 7, and excluding p25
    // drops key 5, which gives 3, 4, 6, 7.
    assertEquals(Seq(3, 4, 6, 7), keys(AerospikeConfig.PushDownExpression -> expression))
    System.setProperty("stubs.server.build", "5.7.0")
    try assertEquals(Seq(3, 4, 6, 7), keys(AerospikeConfig.PushDownExpression -> expression))
    finally System.clearProperty("stubs.server.build")
    // % is outside the base64 alphabet, so decoding "%%" must throw IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () =>
      PredicateUtilities.constructUserProvidedPushdown(new AerospikeConfig(Map(AerospikeConfig.PushDownExpression -> "%%"))))
  }
}
