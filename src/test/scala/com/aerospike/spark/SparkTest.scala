/*
 * Gives the tests a single local SparkSession and helpers that write with append mode and read
 * with an explicit schema. options gives each call a fresh set name, so tests never see each
 * other's records.
 */
package com.aerospike.spark

import java.util.concurrent.atomic.AtomicInteger

import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * The shared local SparkSession of the tests, and options that give each test a set of its own.
 */
trait SparkTest {

  def spark: SparkSession = SparkTest.session

  /**
   * The counter makes names like "nested-1" and "nested-2" unique within the JVM, and the extra
   * pairs are added last, so they override the defaults.
   */
  def options(set: String, more: (String, String)*): Map[String, String] =
    Map("aerospike.seedhost" -> "localhost:3000", "aerospike.namespace" -> "test",
      "aerospike.set" -> s"$set-${SparkTest.sets.incrementAndGet()}", "aerospike.partition.factor" -> "2") ++ more

  def write(df: DataFrame, options: Map[String, String]): Unit =
    df.write.format("aerospike").options(options).mode("append").save()

  def read(options: Map[String, String], schema: String): DataFrame =
    spark.read.format("aerospike").options(options).schema(schema).load()
}

object SparkTest {
  private val sets = new AtomicInteger()

  /**
   * getOrCreate returns the running session after the first call, so every test shares one local
   * Spark with two threads.
   */
  def session: SparkSession = SparkSession.builder().master("local[2]").appName("aerospike-tests")
    .config("spark.driver.bindAddress", "127.0.0.1").config("spark.driver.host", "127.0.0.1")
    .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2").getOrCreate()
}
