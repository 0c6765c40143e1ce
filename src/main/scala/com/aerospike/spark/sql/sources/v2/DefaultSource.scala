/*
 * Registers the format "aerospike" with Spark. When the user supplies no schema, inferSchema scans
 * a sample of the set, takes each bin's type from its first non-null value, and appends the meta
 * columns. getTable makes sure stopping the SparkContext closes the clients, then returns a table
 * that reads through AerospikeScanBuilder and writes through AerospikeWriteBuilder.
 */
package com.aerospike.spark.sql.sources.v2

import java.util

import scala.jdk.CollectionConverters._

import com.aerospike.client.Value
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.query.AerospikeQueryWithScanPartition
import com.aerospike.spark.utility.AerospikePartitionUtilities
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.catalog.{SupportsRead, SupportsWrite, Table, TableCapability, TableProvider}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.connector.read.ScanBuilder
import org.apache.spark.sql.connector.write.{LogicalWriteInfo, WriteBuilder}
import org.apache.spark.sql.sources.DataSourceRegister
import org.apache.spark.sql.types._
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/**
 * The data source that Spark loads for format("aerospike").
 */
class DefaultSource extends TableProvider with DataSourceRegister {

  override def shortName(): String = "aerospike"

  /**
   * With this true, Spark passes a user-given schema straight to getTable and calls inferSchema
   * only when none is given.
   */
  override def supportsExternalMetadata(): Boolean = true

  /**
   * Samples records of the set and maps the values found to Spark types, plus the meta columns.
   */
  override def inferSchema(options: CaseInsensitiveStringMap): StructType = {
    val config = AerospikeConfig(options.asCaseSensitiveMap())
    // Caps the sample at schemaSampleSize records; the Int is stored as is, since the getters read
    // values through toString.
    val sampleConfig = new AerospikeConfig(config.properties + (AerospikeConfig.MaxRecords -> config.schemaSampleSize))
    // One split over every database partition with the default bucketId -1, so no bucket filter
    // applies.
    val allPartitions = AerospikePartition(0, AerospikePartitionUtilities.ALL_PARTITIONS, 0, 4096)
    // An empty schema is passed because the sample needs no columns mapped; query ignores its
    // argument, so null is accepted.
    val bins = new AerospikeQueryWithScanPartition(allPartitions, sampleConfig, new StructType()).query(null)
      .flatMap(_.record.bins.asScala)
      .foldLeft(Map.empty[String, DataType]) { case (types, (bin, value)) =>
        // The first non-null value of a bin decides its type; later records cannot change it, and
        // a bin that is null in every sampled record gets no column.
        if (types.contains(bin) || value == null) types else types + (bin -> DefaultSource.sparkType(value))
      }
    // Bins are sorted by name so the order does not depend on scan order, and the meta columns
    // always come last.
    StructType(bins.toSeq.sortBy(_._1).map { case (bin, dataType) => StructField(bin, dataType) } ++ Seq(
      StructField(config.keyColumn(), StringType),
      StructField(config.digestColumn(), BinaryType),
      StructField(config.expiryColumn(), IntegerType),
      StructField(config.generationColumn(), IntegerType),
      StructField(config.ttlColumn(), IntegerType)))
  }

  override def getTable(schema: StructType, partitioning: Array[Transform],
                        properties: util.Map[String, String]): Table = {
    // Runs on every table lookup, but registerCleanup adds the listener only once per context.
    DefaultSource.registerCleanup(SparkSession.active.sparkContext)
    new AerospikeTable(schema)
  }
}

object DefaultSource {

  private var cleanupRegisteredOn: Option[SparkContext] = None

  /**
   * Registers ResourceCleanup once per SparkContext, so that stopping it closes the clients.
   */
  def registerCleanup(context: SparkContext): Unit = synchronized {
    // Only the last context is remembered, so a new SparkContext gets its own listener.
    if (!cleanupRegisteredOn.contains(context)) {
      context.addSparkListener(new ResourceCleanup)
      cleanupRegisteredOn = Some(context)
    }
  }

  /**
   * Both integer widths map to LongType; a list of Longs becomes ArrayType(LongType), and an empty
   * or all-null list becomes ArrayType(StringType).
   */
  private def sparkType(value: Any): DataType = value match {
    case v: Value => sparkType(v.getObject)
    case _: java.lang.Long | _: java.lang.Integer => LongType
    case _: java.lang.Double | _: java.lang.Float => DoubleType
    case _: java.lang.Boolean => BooleanType
    case _: Array[Byte] => BinaryType
    case list: util.List[_] => ArrayType(list.asScala.find(_ != null).map(sparkType).getOrElse(StringType))
    case map: util.Map[_, _] =>
      val entry = map.entrySet().asScala.find(_.getValue != null)
      // The key and value types come from the first entry with a non-null value; with no such
      // entry, both fall back to StringType.
      MapType(entry.map(e => sparkType(e.getKey)).getOrElse(StringType), entry.map(e => sparkType(e.getValue)).getOrElse(StringType))
    case _ => StringType
  }
}

class AerospikeTable(tableSchema: StructType) extends Table with SupportsRead with SupportsWrite {

  override def name(): String = "aerospike"

  override def schema(): StructType = tableSchema

  /**
   * Only batch reads and writes are declared, so Spark rejects streaming use of this table.
   */
  override def capabilities(): util.Set[TableCapability] =
    Set(TableCapability.BATCH_READ, TableCapability.BATCH_WRITE).asJava

  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder =
    new AerospikeScanBuilder(AerospikeConfig(options.asCaseSensitiveMap()), tableSchema)

  override def newWriteBuilder(info: LogicalWriteInfo): WriteBuilder =
    new AerospikeWriteBuilder(AerospikeConfig(info.options().asCaseSensitiveMap()), info.schema())
}
