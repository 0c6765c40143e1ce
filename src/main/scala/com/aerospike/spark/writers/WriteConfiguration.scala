/*
 * Turns the connector config and a DataFrame schema into what a writer needs: the schema positions
 * of the key, digest, TTL and generation columns, the columns to write as bins, and a WritePolicy.
 * A meta column whose configured name is absent from the schema yields None rather than an index.
 * All values are computed once, at construction.
 */
package com.aerospike.spark.writers

import com.aerospike.client.AerospikeClient
import com.aerospike.client.policy.{GenerationPolicy, WritePolicy}
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.policy.PolicyBuilder
import org.apache.spark.sql.types._

/**
 * Defaults are an empty column name, index -1 and BinaryType.
 */
case class DigestInfo(digestColumn: String = "",
                      digestIndex: Int = -1,
                      digestType: DataType = BinaryType
                     )

/**
 * Unlike the other fields, keyType has no default and must always be passed, possibly as None.
 */
case class KeyInfo(keyColumn: String = "",
                   keyIndex: Int = -1,
                   keyType: Option[DataType],
                   nestedKey: Boolean = false
                  )

case class TTLInfo(ttlColumn: String = "", ttlIndex: Int = -1)

case class GenerationInfo(genColumn: String = "", genIndex: Int = -1)

/**
 * What a writer needs of the config and the DataFrame's schema.
 */
class WriteConfiguration(client: AerospikeClient, config: AerospikeConfig, schema: StructType) {

  val namespace: String = config.namespace
  val writeSet: String = config.writeSet

  private val metaColumns = Set(config.keyColumn(), config.digestColumn(), config.expiryColumn(),
    config.generationColumn(), config.ttlColumn())

  /**
   * Maps indexOf's -1 for a missing name to None, so a missing "ttl" column gives None rather than
   * Some(-1).
   */
  private def column(name: String): Option[Int] = Some(schema.fieldNames.indexOf(name)).filter(_ >= 0)

  val keyInfo: Option[KeyInfo] = {
    val keyColumn = config.keyColumn()
    // For a dotted name such as "a.b", only the top-level column "a" must exist. The key keeps
    // index -1 and no type, and is flagged as nested.
    if (keyColumn.contains(".")) column(keyColumn.split("\\.")(0)).map(_ => KeyInfo(keyColumn, keyType = None, nestedKey = true))
    else column(keyColumn).map(index => KeyInfo(keyColumn, index, Some(schema(index).dataType)))
  }
  val digestInfo: Option[DigestInfo] =
    column(config.digestColumn()).map(index => DigestInfo(config.digestColumn(), index, schema(index).dataType))
  val ttlInfo: Option[TTLInfo] = column(config.ttlColumn()).map(TTLInfo(config.ttlColumn(), _))
  val genInfo: Option[GenerationInfo] = column(config.generationColumn()).map(GenerationInfo(config.generationColumn(), _))

  /**
   * Columns named by any of the five meta settings are dropped from the bins, whether or not an
   * info for them was built.
   */
  val BinsToWrite: Seq[String] = schema.fieldNames.toSeq.filterNot(metaColumns.contains)
  val sendNullBins: Boolean = config.sendNullBins

  val policy: WritePolicy = {
    val writePolicy = new WritePolicy(PolicyBuilder(config).getPolicy)
    writePolicy.recordExistsAction = config.recordExistsAction
    writePolicy.sendKey = config.sendKeyEnabled
    writePolicy.durableDelete = config.durableDelete
    // A generation column requires an equal record generation on write. Without one, the
    // generation policy of the built base policy is kept.
    if (genInfo.isDefined) writePolicy.generationPolicy = GenerationPolicy.EXPECT_GEN_EQUAL
    writePolicy
  }
}
