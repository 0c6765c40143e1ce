/*
 * Tests writes through the format and the writer helpers. It covers key types, nested key columns
 * and digests, then generation checks, ttl and null bins. It also covers batch writes, suppressed
 * error codes, retries and write pacing. Last, it checks the policy, key and error-code rules of
 * WriteUtility and BatchWriteTask when they are called directly with a client.
 */
package com.aerospike.spark.writers

import java.util.concurrent.Executors

import com.aerospike.client.{AerospikeException, BatchRecord, BatchWrite, Bin, Key, Operation, Value}
import com.aerospike.client.policy.{BatchWritePolicy, GenerationPolicy, RecordExistsAction}
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection, SparkTest}
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}

class WriteTest extends SparkTest {

  private def sql(query: String): DataFrame = spark.sql(query)

  /**
   * Expects the write to throw and returns the exception's text for message checks.
   */
  private def failure(df: DataFrame, opts: Map[String, String]): String =
    assertThrows(classOf[Exception], () => write(df, opts)).toString

  @Test
  def keysOfEachTypeNestedKeysAndDigests(): Unit = {
    // One key each of string, int, bigint, double, binary and date. Each must be found both by a
    // typed __key equality and by a read without a schema.
    Seq("'s'", "7", "7L", "7.5D", "X'0102'", "DATE'2024-01-02'").foreach { key =>
      val opts = options("keys", "aerospike.sendkey" -> "true")
      write(sql(s"SELECT $key AS __key, 'v' AS name"), opts)
      val back = spark.read.format("aerospike").options(opts).load().where(s"name = 'v'")
      // The __key type is whatever Spark infers for the same literal, so the read schema matches
      // the written key.
      assertEquals(1, read(opts, s"__key ${sql(s"SELECT $key AS k").schema.head.dataType.sql}, name STRING")
        .where(s"__key = $key").count(), key)
      assertEquals(1, back.count())
    }
    // keycolumn a.b takes the key from field b inside struct column a.
    val nested = options("nested-key", "aerospike.keycolumn" -> "a.b", "aerospike.sendkey" -> "true")
    write(sql("SELECT named_struct('b', 'k1', 'c', 1) AS a, 'v' AS name"), nested)
    assertEquals(Seq(Row("k1", "v")), read(nested - "aerospike.keycolumn", "__key STRING, name STRING").collect().toSeq)
    val nullPath = options("null-path", "aerospike.keycolumn" -> "a.b.c")
    // Field b is null, so the path a.b.c can't be followed. The write must fail and store nothing.
    failure(sql("SELECT named_struct('x', 'k1', 'b', CAST(NULL AS STRUCT<c: STRING>)) AS a, 'v' AS name"), nullPath)
    assertEquals(0, read(nullPath, "name STRING").count())
    val nestedDate = options("nested-date", "aerospike.keycolumn" -> "a.b", "aerospike.sendkey" -> "true")
    write(sql("SELECT named_struct('b', DATE'2024-03-05') AS a, 'v' AS name"), nestedDate)
    assertEquals(1, read(nestedDate - "aerospike.keycolumn", "__key DATE").where("__key = DATE'2024-03-05'").count())
    val digests = options("digests")
    // The same 20-byte digest is written once as 40 hex characters and once as binary. Both writes
    // must address one record, so bins n and m end up together.
    val digest = new Key("test", digests(AerospikeConfig.SetName), "d").digest
    val hex = digest.map(b => f"$b%02x").mkString
    write(sql(s"SELECT '$hex' AS __digest, 1 AS n"), digests)
    write(sql(s"SELECT X'$hex' AS __digest, 2 AS m"), digests)
    assertEquals(Seq(Row(hex, 1, 2)), read(digests, "__digest STRING, n INT, m INT").collect().toSeq)
  }

  @Test
  def generationTtlAndNullBins(): Unit = {
    val opts = options("meta", "aerospike.sendkey" -> "true")
    // After the first write the generation is 1. The second write, expecting 1, passes and leaves
    // 2, and a third expecting 1 must fail naming 2. Bin b keeps y because the second write
    // doesn't name it.
    write(sql("SELECT 1 AS __key, 'x' AS a, 'y' AS b"), opts)
    write(sql("SELECT 1 AS __key, 'x2' AS a, 1 AS __generation"), opts)
    assertTrue(failure(sql("SELECT 1 AS __key, 'x3' AS a, 1 AS __generation"), opts).contains("generation 2, expected 1"))
    assertEquals(Seq(Row("x2", "y", 2)), read(opts, "a STRING, b STRING, __generation INT").collect().toSeq)
    // By default a null bin is skipped and b keeps y. With SendNullBins it is written as null and
    // reads back as null.
    write(sql("SELECT 1 AS __key, CAST(NULL AS STRING) AS b"), opts)
    assertEquals(Seq(Row("y")), read(opts, "b STRING").collect().toSeq)
    write(sql("SELECT 1 AS __key, CAST(NULL AS STRING) AS b"), opts + (AerospikeConfig.SendNullBins -> "true"))
    assertEquals(Seq(Row(null)), read(opts, "b STRING").collect().toSeq)
  }

  @Test
  def batchWritesArriveAndFailOnNonRetryableCodes(): Unit = {
    // Batches of 3 with one batch in flight cover all 20 rows, and 20 distinct doubled values show
    // that each row landed.
    val opts = options("batch", AerospikeConfig.BatchWrite -> "true", AerospikeConfig.WriteBatchSize -> "3",
      AerospikeConfig.MaxBatchInFlight -> "1")
    write(spark.range(20).selectExpr("id AS __key", "id * 2 AS doubled"), opts)
    assertEquals(20, read(opts, "doubled LONG").collect().map(_.getLong(0)).distinct.length)
    val createOnly = opts + (AerospikeConfig.WriteMode -> "CREATE_ONLY")
    // CREATE_ONLY over existing keys must fail with error code 5.
    assertTrue(failure(spark.range(2).selectExpr("id AS __key", "1 AS doubled"), createOnly).contains("error code 5"))
  }

  @Test
  @Timeout(120)
  def suppressedCodesRetriesAndRateLimit(): Unit = {
    // A 2,000,000-character string makes row 1 too big. In both single and batch mode, row 1 is
    // dropped without failing the job while row 2 lands. Adding a variant column turns code 13
    // into a failure.
    val big = "repeat('x', 2000000)"
    Seq("false", "true").foreach { batch =>
      val opts = options("big", AerospikeConfig.BatchWrite -> batch)
      write(sql(s"SELECT 1 AS __key, $big AS s UNION ALL SELECT 2, 'small'"), opts)
      assertEquals(Seq(Row("small")), read(opts, "s STRING").collect().toSeq)
      assertTrue(failure(sql(s"SELECT 1 AS __key, parse_json('1') AS v, $big AS s"), opts).contains("13"))
    }
    // Retrying code 5 cannot make a second CREATE_ONLY on key 1 succeed. With only code 9 listed,
    // the error stays the record-exists one.
    val opts = options("retry", AerospikeConfig.WriteMode -> "CREATE_ONLY", AerospikeConfig.RetryErrorCodes -> "5",
      AerospikeConfig.RetryMaxAttempts -> "3", AerospikeConfig.RetryInitialWaitTime -> "10")
    write(sql("SELECT 1 AS __key, 1 AS n"), opts)
    assertTrue(failure(sql("SELECT 1 AS __key, 2 AS n"), opts).contains("record exists"))
    assertTrue(failure(sql("SELECT 1 AS __key, 2 AS n"), opts + (AerospikeConfig.RetryErrorCodes -> "9")).contains("record exists"))
    // At 10 transactions per second, 11 rows in one partition must take more than 0.9 seconds.
    val paced = options("paced", AerospikeConfig.TransactionRate -> "10")
    val start = System.nanoTime()
    write(spark.range(11).coalesce(1).selectExpr("id AS __key"), paced)
    assertTrue(System.nanoTime() - start > 900000000L)
  }

  @Test
  def policiesKeysAndErrorCodeRules(): Unit = {
    val opts = options("rules")
    val config = new AerospikeConfig(opts + (AerospikeConfig.SendKey -> "true"))
    val client = AerospikeConnection.getClient(config)
    val schema = StructType.fromDDL("__key STRING, __digest BINARY, __generation INT, __ttl INT, v STRING")
    val writeConfig = new WriteConfiguration(client, config, schema)
    // The row has a null key, a digest of twenty 1 bytes, generation 4, ttl 60 and a null bin.
    val row = InternalRow(null, Array.fill[Byte](20)(1), 4, 60, null)
    // updatePolicy must take generation 4 and ttl 60 from the row with EXPECT_GEN_EQUAL, while
    // writeConfig.policy keeps generation 0.
    val policy = WriteUtility.updatePolicy(writeConfig, row)
    assertEquals((4, 60, GenerationPolicy.EXPECT_GEN_EQUAL), (policy.generation, policy.expiration, policy.generationPolicy))
    assertEquals(0, writeConfig.policy.generation)
    val batchPolicy = WriteUtility.toBatchWritePolicy(client, writeConfig, policy)
    assertEquals((4, 60, true), (batchPolicy.generation, batchPolicy.expiration, batchPolicy.sendKey))
    // With __key null, the key must come from the __digest bytes.
    assertArrayEquals(Array.fill[Byte](20)(1), WriteUtility.constructKey(writeConfig, row, schema).digest)
    // Only v is a bin to write. The meta columns are not written as bins.
    assertEquals(Seq("v"), writeConfig.BinsToWrite)
    // A schema without variant columns suppresses code 13. One holding a variant, even nested in a
    // map, suppresses nothing.
    assertEquals(Set(13), WriteUtility.suppressedErrorCodes(schema))
    assertEquals(Set(), WriteUtility.suppressedErrorCodes(StructType.fromDDL("m MAP<STRING, ARRAY<VARIANT>>")))

    val set = opts(AerospikeConfig.SetName)
    def record(key: Int, value: String, action: RecordExistsAction = RecordExistsAction.UPDATE): BatchRecord = {
      val p = new BatchWritePolicy()
      p.recordExistsAction = action
      new BatchWrite(p, new Key("test", set, key), Array(Operation.put(new Bin("v", Value.get(value)))))
    }
    // Writes the records as one batch on a fresh single-thread executor and waits, treating the
    // given codes as retryable.
    def run(retryCodes: String, records: BatchRecord*): Unit =
      BatchWriteTask(new AerospikeConfig(opts + (AerospikeConfig.RetryErrorCodes -> retryCodes)), records, "b", schema)
        .writeBatch(Executors.newSingleThreadExecutor(), client).get()
    // Record 2 is too big and fails with 13, which this schema suppresses, so the batch completes.
    run("9", record(1, "a"), record(2, "x" * 2000000))
    def code(e: Throwable) = e.getCause.asInstanceOf[AerospikeException].getResultCode
    // A code in the retry list ends as the cause with code 5. With the code not listed, the
    // message must say "non retryable".
    assertEquals(5, code(assertThrows(classOf[Exception], () => run("5", record(1, "b", RecordExistsAction.CREATE_ONLY)))))
    val failing = assertThrows(classOf[Exception], () => run("9", record(1, "b", RecordExistsAction.CREATE_ONLY)))
    assertTrue(failing.getMessage.contains("non retryable"))
    // Key 3 can be created, but key 4 is UPDATE_ONLY on a missing record and fails with code 2,
    // which is retryable here. Once key 4 is put directly, running the same task again must
    // complete.
    val retried = BatchWriteTask(new AerospikeConfig(opts + (AerospikeConfig.RetryErrorCodes -> "2")),
      Seq(record(3, "a", RecordExistsAction.CREATE_ONLY), record(4, "b", RecordExistsAction.UPDATE_ONLY)), "r", schema)
    val executor = Executors.newSingleThreadExecutor()
    assertEquals(2, code(assertThrows(classOf[Exception], () => retried.writeBatch(executor, client).get())))
    client.put(null, new Key("test", set, 4), new Bin("v", Value.get("b0")))
    retried.writeBatch(executor, client).get()
  }
}
