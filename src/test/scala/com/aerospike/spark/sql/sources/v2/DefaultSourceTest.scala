/*
 * Writes three rows of int key, string and double through the aerospike format and expects them
 * back unchanged in key order.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.SparkTest
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DefaultSourceTest extends SparkTest {

  @Test
  def writesAndReadsThroughTheFormat(): Unit = {
    val session = spark
    import session.implicits._
    val opts = options("start", "aerospike.sendkey" -> "true")
    write(Seq((1, "a", 1.5), (2, "b", 2.5), (3, "c", 3.5)).toDF("__key", "name", "score"), opts)
    val rows = read(opts, "__key INT, name STRING, score DOUBLE").orderBy("__key").collect().map(_.toSeq)
    assertEquals(Seq(Seq(1, "a", 1.5), Seq(2, "b", 2.5), Seq(3, "c", 3.5)), rows.toSeq)
  }
}
