/*
 * Round-trip tests: each writes a DataFrame to a fresh set and reads it back through the
 * connector. The tests cover nested arrays, maps and structs, a VARIANT column compared through
 * its JSON text, and a GeoJSON column copied from one set to another and then read as a string.
 */
package com.aerospike.spark.converters

import com.aerospike.spark.SparkTest
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class NestedTypesTest extends SparkTest {

  @Test
  def nestedColumnsComeBackAsWritten(): Unit = {
    // With sendkey the user key is stored, so __key can be read back and the whole rows compared.
    val opts = options("nested", "aerospike.sendkey" -> "true")
    val schema = "__key INT, tags ARRAY<STRING>, scores MAP<STRING, INT>, " +
      "address STRUCT<city: STRING, zip: INT>, matrix ARRAY<ARRAY<LONG>>, born DATE, days ARRAY<DATE>, " +
      "at MAP<DATE, TIMESTAMP>"
    val df = spark.sql("SELECT 1 AS __key, array('a', 'b') AS tags, map('x', 1, 'y', 2) AS scores, " +
      "named_struct('city', 'Oslo', 'zip', 150) AS address, array(array(1L, 2L), array(3L)) AS matrix, " +
      "DATE'2024-02-29' AS born, array(DATE'2024-03-01') AS days, map(DATE'2024-03-02', TIMESTAMP'2024-03-02 10:00:00') AS at")
    write(df, opts)
    // Compares the collected rows in order; this works because the set holds a single row.
    assertEquals(df.collect().toSeq, read(opts, schema).collect().toSeq)
    // The filter on a struct field is evaluated by Spark after the read, since every pushed filter
    // is returned to it.
    assertEquals(1, read(opts, schema).where("address.city = 'Oslo'").count())
  }

  @Test
  def variantColumnsComeBackAsWritten(): Unit = {
    val opts = options("variant")
    val df = spark.sql("""SELECT 1 AS __key, parse_json('{"a": [1, 2.5, "x", null], "b": {"c": true}}') AS doc""")
    write(df, opts)
    // Only the document is compared, through to_json, so the key column's value does not matter
    // here.
    val back = read(opts, "__key INT, doc VARIANT").selectExpr("to_json(doc)").collect().head.getString(0)
    assertEquals("""{"a":[1,2.5,"x",null],"b":{"c":true}}""", back)
  }

  @Test
  def geoJsonColumnsComeBackAsWritten(): Unit = {
    val opts = options("geo", "aerospike.sendkey" -> "true")
    val point = """{"type":"Point","coordinates":[10.7,59.9]}"""
    write(spark.sql(s"SELECT 1 AS __key, '$point' AS loc"), opts)
    val copy = options("geo-copy")
    // The point is read with the GeoJSON type and written to a second set, then read from there as
    // plain STRING; the text must come back unchanged.
    write(spark.read.format("aerospike").options(opts).schema(
      StructType(Seq(StructField("__key", IntegerType), StructField("loc", GeoJSONType)))).load(), copy)
    assertEquals(Seq(Row(point)), read(copy, "loc STRING").collect().toSeq)
  }
}
