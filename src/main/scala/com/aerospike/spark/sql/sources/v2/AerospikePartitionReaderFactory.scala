/*
 * Creates one reader per input partition. Each reader starts the split's query when it is built
 * and maps every KeyRecord to an InternalRow in the schema's column order. A column named like a
 * configured meta column gets the key, digest, expiry, generation or TTL; any other column is
 * converted from the bin of the same name.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.query.KeyRecord
import com.aerospike.spark.converters.TypeConverter
import com.aerospike.spark.query.AerospikeQueryBuilder
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}
import org.apache.spark.sql.types.StringType
import org.apache.spark.unsafe.types.UTF8String

/**
 * Stateless, so one instance serves every partition.
 */
object AerospikePartitionReaderFactory extends PartitionReaderFactory {

  override def createReader(partition: InputPartition): PartitionReader[InternalRow] =
    new AerospikePartitionReader(partition.asInstanceOf[AerospikePartitionScan])
}

/**
 * Turns each record of the split into a row in the schema's order.
 */
class AerospikePartitionReader(scan: AerospikePartitionScan) extends PartitionReader[InternalRow] {

  import scan._

  /**
   * Built when the reader is constructed, so the query starts before the first call to next.
   */
  private val records = new AerospikeQueryBuilder(partition, config, schema, filters).build().query(scan)

  private val flexSchema = config.flexSchema

  /** One reader of its value per column, chosen once for the split. */
  private val columns: Seq[KeyRecord => Any] = schema.fieldNames.toSeq.map {
    case key if key == config.keyColumn() => (kr: KeyRecord) => TypeConverter.keyToValue(kr.key.userKey, schema, key)
    // A string-typed digest column holds lowercase hex, two digits per byte; %02x treats a
    // negative byte as unsigned, so byte -1 becomes "ff".
    case digest if digest == config.digestColumn() && schema(digest).dataType == StringType =>
      (kr: KeyRecord) => UTF8String.fromString(kr.key.digest.map(byte => f"$byte%02x").mkString)
    // Any other type for the digest column gets the raw byte array.
    case digest if digest == config.digestColumn() => (kr: KeyRecord) => kr.key.digest
    case expiry if expiry == config.expiryColumn() => (kr: KeyRecord) => kr.record.expiration
    case generation if generation == config.generationColumn() => (kr: KeyRecord) => kr.record.generation
    case ttl if ttl == config.ttlColumn() => (kr: KeyRecord) => kr.record.getTimeToLive
    case bin =>
      // The column's type is looked up once, outside the per-record function.
      val dataType = schema(bin).dataType
      (kr: KeyRecord) => TypeConverter.binToValue(TypeConverter.catalystStructConverter, TypeConverter.catalystArrayConverter,
        TypeConverter.utf8StringConverter, dataType, bin, kr.record.bins.get(bin), flexSchema)
  }

  /**
   * Only checks for another record; get consumes it, so Spark must alternate the two calls.
   */
  override def next(): Boolean = records.hasNext

  override def get(): InternalRow = {
    val keyRecord = records.next()
    InternalRow.fromSeq(columns.map(_(keyRecord)))
  }

  /** Reads what is left, so that the client's thread is never left waiting on a full buffer. */
  override def close(): Unit = records.foreach(_ => ())
}
