package com.aerospike.spark.writers

import org.apache.spark.sql.types._
import com.aerospike.client.Value
import com.aerospike.client.Key
import com.aerospike.client.Bin
import com.aerospike.client.cdt.MapOrder
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import com.aerospike.client.policy.WritePolicy
import com.aerospike.client.policy.BatchWritePolicy
import com.aerospike.spark.converters.JavaConverter
import com.aerospike.spark.converters.VariantConverter
import org.apache.spark.internal.Logging
import org.apache.spark.unsafe.types.UTF8String
import com.aerospike.spark.utility.HelperFunctions._
import com.aerospike.spark.AerospikeConfig

object WriteUtility extends Logging {
  
  /**
   * Returns the set of error codes from the comma-separated AerospikeConfig.retryErrorCodes string.
   */
  def retryErrorCodes(config: AerospikeConfig): Set[Int] = {
    // Surrounding whitespace is trimmed from the string and from each entry, so "1, 2" gives
    // Set(1, 2). Duplicate codes collapse into one. An empty string or a non-numeric entry makes
    // toInt throw NumberFormatException.
    config.retryErrorCodes.trim.split(",").map(_.trim.toInt).toSet
  }

  /**
   * Returns true if this data type or any nested component type (array element type,
   * map value type, or struct field type) is [[VariantType]].
   */
  def schemaContainsVariantType(dataType: DataType): Boolean = {
    dataType match {
      case VariantType            => true
      case arr: ArrayType         => schemaContainsVariantType(arr.elementType)
      // Only the value type of a map is inspected; a variant used as a map key type is not
      // detected.
      case m: MapType             => schemaContainsVariantType(m.valueType)
      case s: StructType          => s.fields.exists(f => schemaContainsVariantType(f.dataType))
      case _                      => false
    }
  }

  /**
   * Returns true if any column (including nested element types) is [[VariantType]].
   */
  def schemaContainsVariantType(schema: StructType): Boolean =
    schema.fields.exists(f => schemaContainsVariantType(f.dataType))

  /** Server error codes that are suppressed by default */
  val SuppressedErrorCodes: Set[Int] = Set(13)

  /**
   * Computes the effective set of server error codes that should be suppressed
   * for the given aerospike write schema.
   *
   * When the schema contains any variant type (including nested in arrays, maps, or structs)
   * no error codes are suppressed; otherwise the default [[SuppressedErrorCodes]] are used.
   */
  def suppressedErrorCodes(schema: StructType): Set[Int] = {
    // A schema with any variant column, however deeply nested, suppresses no error codes at all,
    // so every server error is raised.
    if (schemaContainsVariantType(schema))
      Set.empty[Int]
    else
      SuppressedErrorCodes
  }
  
  /**
   * Creates a new Bin with the given binName and value
   */
  private def makeBin(binName : String, convertedValue: Any, schema: StructType) : Bin = {

    schema(binName).dataType match {
      case _ : MapType => {
        // The entries are sorted so their order matches the KEY_ORDERED flag given to the bin.
        val result = JavaConverter.convertMapToSortedMap(convertedValue.asInstanceOf[java.util.Map[_,_]])
        new Bin(binName, result, MapOrder.KEY_ORDERED)
      }
      case _ : StructType => {
        val result = JavaConverter.convertMapToSortedMap(convertedValue.asInstanceOf[java.util.Map[_,_]])
        new Bin(binName, result, MapOrder.KEY_ORDERED)
      }
      // An empty variant map is written as a plain map bin without key ordering. A non-empty one
      // is sorted and flagged KEY_ORDERED like typed maps and structs.
      case VariantType if VariantConverter.isMapValue(convertedValue) => {
        val map = convertedValue.asInstanceOf[java.util.Map[_,_]]
        if (map.isEmpty)
          new Bin(binName, map)
        else {
          val result = JavaConverter.convertMapToSortedMap(map)
          new Bin(binName, result, MapOrder.KEY_ORDERED)
        }
      }
      case _ => new Bin(binName, Value.get(convertedValue))
    }
  }
  
  def makeBins(writeConfig: WriteConfiguration, iRow: InternalRow, schema: StructType): Seq[Bin] = {
    writeConfig.BinsToWrite.map { binName => 
      // fieldIndex throws IllegalArgumentException if a bin listed in BinsToWrite is not in the
      // schema.
      val binIndex: Int = schema.fieldIndex(binName)
      val binDataType: DataType = schema(binName).dataType
      
      // A null column, and a value the converter turns into null, are treated alike: a null bin is
      // sent only when sendNullBins is set, otherwise the bin is left out.
      if (!iRow.isNullAt(binIndex)) {
        val converted = JavaConverter.convertRowValue(iRow, binIndex, binDataType, binName)
        if (converted == null) {
          if (writeConfig.sendNullBins) Some(Bin.asNull(binName)) else None
        } else {
          Some(makeBin(binName, converted, schema))
        }
      } else if (writeConfig.sendNullBins) {
        Some(Bin.asNull(binName))
      } else {
        None
      }
    }
    .filter(_.isDefined)  // Only send defined ones...
    .map(_.get)  // And we want the actual stuff inside the option
  }
  
  /**
   * If there is a generation column in the input DataFrame then we need to 
   * use a different policy with its generation set from current record.
   * @param writeConfig
   * @param iRow row that may contain the generation value
   * @return either a custom policy with generation ensured or the default one
   */
  private def extractGenerationInfo(writeConfig: WriteConfiguration, iRow: InternalRow): WritePolicy = {
    if (writeConfig.genInfo.isDefined) {
      // The copy keeps the per-row generation off the shared configured policy, which every other
      // row still uses.
      val newPolicy = new WritePolicy(writeConfig.policy)
      newPolicy.generation = iRow.getInt(writeConfig.genInfo.get.genIndex)
      newPolicy
    } else {
      writeConfig.policy
    }
  }
  
    /**
     * If there is a TTL column in the input DataFrame then we need to 
     * use a different policy with its ttl set from the current record.
     * 
     * @param writeConfig
     * @param iRow current row data
     * @param policyWithGenerationInfo previous policy with possibly modified generation 
     *                                 info to use if there is no TTL info.
     * @return either a custom policy with ttl set or the previous one
     */
    private def extractTTLInfo(
        writeConfig: WriteConfiguration, 
        iRow: InternalRow,
        policyWithGenerationInfo: WritePolicy): WritePolicy = {
      if (writeConfig.ttlInfo.isDefined) {
        // The policy is copied again so the per-row expiration never alters the policy passed in,
        // which may be the shared configured one.
        val policyWithTTL = new WritePolicy(policyWithGenerationInfo)
        policyWithTTL.expiration = iRow.getInt(writeConfig.ttlInfo.get.ttlIndex)
        policyWithTTL
      } else {
        policyWithGenerationInfo
      }
    }

  /**
   * Initialize a batch write policy based on a normal write policy.
   */
  def toBatchWritePolicy(
      client: com.aerospike.client.AerospikeClient,
      writeConfig: WriteConfiguration,
      wp: WritePolicy): BatchWritePolicy = {
    // Initialize batch writes policy with defaults derived from client
    val batchWritePolicy = new BatchWritePolicy(client.batchWritePolicyDefault)

    // Set values based on writePolicy
    batchWritePolicy.recordExistsAction = wp.recordExistsAction
    batchWritePolicy.generationPolicy = wp.generationPolicy
    batchWritePolicy.sendKey = wp.sendKey
    // Generation is always copied, whether or not a generation column exists.
    batchWritePolicy.generation = wp.generation
    
    // Without a TTL column the client's default batch expiration is kept rather than the write
    // policy's.
    if (writeConfig.ttlInfo.isDefined) {
      batchWritePolicy.expiration = wp.expiration
    }
    // Durable delete is taken from the configured write policy
    batchWritePolicy.durableDelete = writeConfig.policy.durableDelete

    batchWritePolicy
  }
    
  /**
   * Examines the current row data to see if there is any metadata information
   * in the schema with values that should be persisted due to the row having 
   * new or altered values. Current only 2 types of meta data is supported:
   * TTL = time to live, or expireation time of the particular record
   * Generation = a record value that is incremented on each update to ensure
   * the record has not changed since it as read.
   * 
   * @param writeConfig
   * @param iRow
   * @return a possibly new policy for this one record with meta data values encoded.
   */
    def updatePolicy (writeConfig: WriteConfiguration, iRow: InternalRow): WritePolicy = {
      // Generation is applied first and TTL is layered on that result, so the returned policy
      // carries both when both columns exist.
      val policyWithGenerationInfo = extractGenerationInfo(writeConfig, iRow)
      extractTTLInfo(writeConfig, iRow, policyWithGenerationInfo)
      
    }

  /**
   * Constructs the Aerospike Key from the row
   */
  def constructKey(writeConfig: WriteConfiguration, row: InternalRow, schema: StructType): Key = {
    // A digest column takes precedence over any key column.
    if (writeConfig.digestInfo.isDefined) {
      keyFromDigest(writeConfig, row)
    } else {
      val keyInfo = writeConfig.keyInfo.get
      val keyColumn = keyInfo.keyColumn
      val keyObject : Option[Any] = if (keyInfo.nestedKey) {
        Option(extractNestedKey(keyColumn, schema, row))
      } else {
        Option(JavaConverter.convertRowValue(row, keyInfo.keyIndex, keyInfo.keyType.get))
      }
  
      if (keyObject.isEmpty)
        logWarning("Row: " + row + " key:" + keyObject + " schema:" + schema)
  
      new Key(writeConfig.namespace, writeConfig.writeSet, Value.get(keyObject.get))
    }
  
  }


  private def keyFromDigest (writeConfig: WriteConfiguration, row: InternalRow): Key = {
    val digestInfo = writeConfig.digestInfo.get
    val digestType = digestInfo.digestType
    val digest : Array[Byte] =   if (StringType.equals(digestType)) {
        // convert the digest (hex string) into a byte array
      val stringDigest : String = JavaConverter.convertRowValue(row, digestInfo.digestIndex, StringType)
        .asInstanceOf[String]
      // The column holds the digest as a hex string and is decoded here to raw bytes.
      hex2ByteArray(stringDigest)
    } else if (BinaryType.equals(digestType)) {
      row.getBinary(digestInfo.digestIndex)
    } else {
      // Any digest column type other than StringType or BinaryType is rejected.
      throw new Throwable(s"unsupported digest type ${digestInfo.digestType}, only HexString(StringType) and BinaryType arrays are allowed")
    }
    // The key is built from the digest alone with a null user key, so no user key value is stored
    // with the record.
    new Key(writeConfig.namespace, digest, writeConfig.writeSet, Value.NULL)
  }

  private def extractNestedKey(keyColumn: String, schema: StructType, row: InternalRow): Any = {
    // A dotted path such as "a.b.c" is resolved as top-level column "a", then the nested fields
    // "b" and "c".
    val tokens = keyColumn.split("\\.")
    val topLevelPath = tokens(0)
    var topLevelDataType : DataType = schema.apply(topLevelPath).dataType
    val restPath = tokens.slice(1, tokens.length)
    var restPathIndex = 0
    var data = row.get(schema.fieldIndex(topLevelPath), topLevelDataType)
    var result : Any = None

    while (restPathIndex < restPath.length) {
      topLevelDataType match {
        case dataSchema: StructType => {
          val idx = dataSchema.fieldIndex(restPath(restPathIndex))
          val dataType = dataSchema.apply(restPath(restPathIndex)).dataType
          topLevelDataType = dataType
          val dataSlice = data.asInstanceOf[UnsafeRow]
          restPathIndex = restPathIndex + 1  // We need this here since it is used to calculate idx before the loop ends
          // A null struct or field on the path gives a null key, as a null key column does.
          if (dataSlice == null || dataSlice.isNullAt(idx)) return null
          data = dataSlice.get(idx, dataType)
        }
        case _ => {
          result = data.asInstanceOf[UnsafeRow].get(0, topLevelDataType)
        }
      }
    }
    // Convert Spark specific types here to types that are compatible with java
    data match {
      // Spark's UTF8String is turned into a java String so Value.get can accept it.
      case _: UTF8String => data.toString
      // Catalyst's day and microsecond counts become epoch milliseconds, as for a top-level key.
      case _ if topLevelDataType == DateType => DateTimeUtils.toJavaDate(data.asInstanceOf[Int]).getTime()
      case _ if topLevelDataType == TimestampType => DateTimeUtils.toJavaTimestamp(data.asInstanceOf[Long]).getTime()
      case _ => data
    }
  }
}
