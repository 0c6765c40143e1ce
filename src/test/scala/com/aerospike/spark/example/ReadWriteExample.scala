/*
 * Starts a local two-thread Spark session and appends three keyed rows through the aerospike
 * format. It then reads them back with an explicit schema and prints them sorted by key. The write
 * must come first, because the read finds only what was saved.
 */
package com.aerospike.spark.example

import org.apache.spark.sql.SparkSession

/**
 * Writes a few rows with format("aerospike") and reads them back, through the stand-in in stubs/.
 */
object ReadWriteExample {

  def main(args: Array[String]): Unit = {
    // Binding the driver to loopback and turning the web UI off lets the session start without a
    // network interface or a UI port.
    val spark = SparkSession.builder().master("local[2]").appName("aerospike-example")
      .config("spark.driver.bindAddress", "127.0.0.1").config("spark.driver.host", "127.0.0.1")
      .config("spark.ui.enabled", "false").getOrCreate()
    import spark.implicits._
    val options = Map("aerospike.seedhost" -> "localhost:3000", "aerospike.namespace" -> "test",
      "aerospike.set" -> "example", "aerospike.sendkey" -> "true")

    Seq((1, "ada", 36), (2, "grace", 45), (3, "linus", 28)).toDF("__key", "name", "age")
      .write.format("aerospike").options(options).mode("append").save()
    spark.read.format("aerospike").options(options).schema("__key INT, name STRING, age INT").load()
      .orderBy("__key").show()
    spark.stop()
  }
}
