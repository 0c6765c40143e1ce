package com.aerospike.spark.converters

import com.aerospike.spark.converters.TypeConverter._
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util._
import org.apache.spark.sql.types._

/**
  * When generating a filter from Catalyst,
  * - Catalyst provides Date types in the Internal format, so we convert Internal Type to Java types
  * - Our filters need Integral Types as Java types.
  *
  * When converting a Dataframe to Aerospike Records.
  * - we can get Row.get(i) values, which are scala types.
  *
  */

object JavaConverter extends Logging {

  /**
    * This method takes a complex type of InternalRow and converter the row value to a java type.
    * A null value in the row is returned as null.
    */
  def convertRowValue(row: InternalRow, index: Int, catalystType: DataType): Object = convertRowValue(row, index, catalystType, "index-" + index)
  /**
   * A null column yields null before any type dispatch, so nested converters never see a null at
   * this index.
   */
  def convertRowValue(row: InternalRow, index: Int, catalystType: DataType, binName: String): Object = {
    if (row.isNullAt(index)) {
      null
    } else {
      val data = catalystType match {
        case ArrayType(dataType, _) =>
          // The copy detaches the nested data from the row's buffer, which Spark may reuse for
          // later rows, so the converted collection holds its own values.
          convertArray(row.getArray(index).copy(), dataType, binName)
        case MapType(kDataType, vDataType, _) =>
          convertMap(row.getMap(index).copy(), kDataType, vDataType, binName)
        case st: StructType =>
          convertStruct(row.getStruct(index, st.fields.size).copy(), st.fields, binName)
        case StringType | GeoJSONType =>
          // StringType in Catalyst is represented as an UTF8String. `.getString` converts that to Java String
          row.getString(index)
        // Aerospike does not understand Date so convert to long.
        case DateType =>
          // Catalyst keeps a date as a day count since the epoch; the bin receives epoch
          // milliseconds as a Long instead of a date object.
          DateTimeUtils.toJavaDate(row.getInt(index)).getTime
        case TimestampType =>
          // Catalyst keeps timestamps as microseconds since the epoch and getTime returns
          // milliseconds, so sub-millisecond precision is dropped: 1,500,123 µs becomes 1,500 ms.
          DateTimeUtils.toJavaTimestamp(row.getLong(index)).getTime
        case VariantType =>
          val varVal = row.get(index, VariantType).asInstanceOf[org.apache.spark.unsafe.types.VariantVal]
          VariantConverter.fromVariantVal(varVal, binName)
        case _ =>
          // For all other cases, return the value corresponding to the DataType.
          row.get(index, catalystType)
      }
      logDebug(s"Converted row: $row, index: $index, DataType: $catalystType to value: $data")
      // The cast boxes primitive results such as the Long millis, so the caller always gets an
      // object or null.
      data.asInstanceOf[AnyRef]
    }
  }

  /**
    * Converts Catalyst UTF8String array elements to Java Strings.
    */
  private def convertStringArray(array: ArrayData): Seq[String] = {
    array.toSeq[org.apache.spark.unsafe.types.UTF8String](StringType).map(_.toString)
  }

  /**
    * Aerospike does not understand Date, so it is stored as epoch milliseconds.
    */
  private def convertToAerospikeDate(catalystDate: java.sql.Date): Long = {
    catalystDate.getTime
  }

  // Catalyst keeps array and map dates as day counts, turned into dates as for a top-level column.
  private def convertDateArray(array: ArrayData): Seq[Long] = {
    array.toSeq[Int](DateType).map(DateTimeUtils.toJavaDate).map(convertToAerospikeDate)
  }

  private def convertToAerospikeTimeStamp(catalystTimestamp: java.sql.Timestamp): Long = {
    catalystTimestamp.getTime
  }

  // Catalyst keeps array and map timestamps as microsecond counts.
  private def convertTimestampArray(array: ArrayData): Seq[Long] = {
    array.toSeq[Long](TimestampType).map(DateTimeUtils.toJavaTimestamp).map(convertToAerospikeTimeStamp)
  }

  /**
    * Since Aerospike does not understand DataType, we need to convert ArrayData properly to a Java Collection.
    */
  def convertArray(array: ArrayData, elementType: DataType): java.util.List[_] = convertArray(array, elementType, "array")
  def convertArray(array: ArrayData, elementType: DataType, binName: String): java.util.List[_] = {

    elementType match {
      case ArrayType(dataType, _) =>
        // Each inner array is converted recursively with its own element type, so nesting depth is
        // unbounded.
        convertScalaListToJavaList(array.toSeq[ArrayData](elementType).map(convertArray(_,dataType,binName)))
      case MapType(kDataType, vDataType, _) =>
        convertScalaListToJavaList(array.toSeq[MapData](elementType).map(elem => convertMap(elem, kDataType, vDataType, binName)))
      case st: StructType =>
        convertScalaListToJavaList(array.toSeq[InternalRow](st).map(elem => convertStruct(elem,st.fields, binName)))
      case VariantType =>
        convertScalaListToJavaList(array.toSeq[org.apache.spark.unsafe.types.VariantVal](elementType)
          .map(elem => VariantConverter.fromVariantVal(elem, binName)))
      // StringType is handle directly as Strings and not UTF8String Objects.
      case StringType =>
        convertScalaListToJavaList(convertStringArray(array))
      case DateType =>
        convertScalaListToJavaList(convertDateArray(array))
      case TimestampType =>
        convertScalaListToJavaList(convertTimestampArray(array))
      case _ =>
        convertScalaListToJavaList(array.toSeq[Any](elementType)) // all other types can be taken directly.
    }
  }

  /**
    * Convert a Java Map to a list of entries sorted by key.
    */
  def convertMapToSortedMap[U, V](map: java.util.Map[U,V]): java.util.List[java.util.Map.Entry[Object, Object]] = {
    // The TreeMap orders entries by the keys' natural ordering, so keys must be mutually
    // comparable and non-null or put throws.
    val sortedMap = new java.util.TreeMap[U, V]()
    map.entrySet().forEach(item => {
      sortedMap.put(item.getKey, item.getValue)
    })
    val list = new java.util.ArrayList[java.util.Map.Entry[Object, Object]]()
    // Entries are copied in ascending key order, giving a list whose order is stable across calls
    // for the same keys.
    sortedMap.entrySet().forEach( item => {
      list.add(new java.util.AbstractMap.SimpleEntry[Object, Object](item.getKey.asInstanceOf[Object], item.getValue.asInstanceOf[Object]))
    })
    list
  }

  /**
    * Since Aerospike doesn't understand DataType, we need to convert MapData properly to a Java Map.
    */
  def convertMap(map: MapData, keyType: DataType, valueType: DataType): java.util.Map[Any, Any] = convertMap(map, keyType,valueType,"map")
  /**
   * Keys and values are converted as two separate columns before being zipped back together.
   */
  def convertMap(map: MapData, keyType: DataType, valueType: DataType, binName: String): java.util.Map[Any, Any] = {

    val keys = keyType match {
      case ArrayType(dataType, _) =>
        map.keyArray().toSeq[ArrayData](keyType).map(convertArray(_, dataType, binName))
      case MapType(kDataType, vDataType, _) =>
        map.keyArray().toSeq[MapData](keyType).map(convertMap(_, kDataType, vDataType, binName))
      case st: StructType =>
        map.keyArray().toSeq[InternalRow](st).map(elem => convertStruct(elem, st.fields, binName))
      // StringType is handle directly as Strings and not UTF8String Objects.
      case StringType | GeoJSONType =>
        convertStringArray(map.keyArray())
      case DateType =>
        convertDateArray(map.keyArray())
      case TimestampType =>
        convertTimestampArray(map.keyArray())
      case _ => map.keyArray().toSeq[Any](keyType)
    }
    val values = valueType match {
      case ArrayType(dataType, _) =>
        map.valueArray().toSeq[ArrayData](valueType).map(convertArray(_, dataType, binName))
      case MapType(kDataType, vDataType, _) =>
        map.valueArray().toSeq[MapData](valueType).map(convertMap(_, kDataType, vDataType, binName))
      case st: StructType =>
        map.valueArray().toSeq[InternalRow](st).map(elem => convertStruct(elem, st.fields, binName))
      case VariantType =>
        map.valueArray().toSeq[org.apache.spark.unsafe.types.VariantVal](valueType)
          .map(elem => VariantConverter.fromVariantVal(elem, binName))
      // StringType is handle directly as Strings and not UTF8String Objects.
      case StringType =>
        convertStringArray(map.valueArray())
      case DateType =>
        convertDateArray(map.valueArray())
      case TimestampType =>
        convertTimestampArray(map.valueArray())
      case _ => map.valueArray().toSeq[Any](valueType)
    }
    // Keys and values are paired by position, which relies on both converted sequences keeping the
    // order and length of numElements. If two converted keys are equal, the later pair wins in the
    // Scala Map.
    val kvPairs = for { i <- 0 until map.numElements()} yield {
      keys(i) -> values(i)
    }

    convertScalaMapToJavaMap(Map(kvPairs: _*))
  }

  /**
    * A StructType is converted to a Java Map<String,Object>
    * - The keys are the Structure field names
    * - The values are the values in the struct fields.
    */
  private def convertStruct(row: InternalRow, fields: Seq[StructField], binName: String = "struct"): java.util.Map[String,Any] = {
    // Fields are read by position, so fields must line up with the row's columns and have at least
    // numFields entries.
    val kvPairs = for {i <- 0 until row.numFields} yield {
      if (row.isNullAt(i)) {
        fields(i).name -> null
      } else {
        // The bin name is extended with the field path, so field "city" under "index-2" is
        // labelled "index-2.city" in nested conversions.
        fields(i).name -> convertRowValue(row, i, fields(i).dataType, binName + "." + fields(i).name)
      }
    }
    convertScalaMapToJavaMap(Map(kvPairs: _*))
  }

}
