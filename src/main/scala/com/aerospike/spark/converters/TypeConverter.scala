/*
 * Converts values read from Aerospike, either plain Java objects or client `Value` wrappers, into
 * Spark's internal catalyst forms for a target `DataType`, and also copies collections between
 * Java and Scala. `binToValue` is the entry point for bin values. It goes through the curried
 * `convertToSparkType` into `convertToSparkTypeInner`, which recurses through arrays, maps and
 * structs. Numeric, boolean and temporal leaves go to `toNumericType`, and strings go to a
 * converter the caller supplies. The caller also supplies the struct and array builders, usually
 * `catalystStructConverter`, `catalystArrayConverter` and `utf8StringConverter`. Failed
 * conversions throw, and `binToValue` either turns the failure into null or rethrows it;
 * `keyToValue` converts a record key against the schema's key column.
 */
package com.aerospike.spark.converters

import java.sql.{Date, Timestamp}
import java.util

import com.aerospike.client.Value
import com.aerospike.spark.AerospikeConfig
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, DateTimeUtils, GenericArrayData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import scala.util.{Failure, Success, Try}

object TypeConverter extends Logging {

  /**
   * Copies the elements one by one into a new `ArrayList`, keeping their order.
   */
  def convertScalaListToJavaList[T](sList: Seq[T]): util.List[T] = {
    val jList: util.List[T] = new util.ArrayList[T]
    sList.foreach(item => jList.add(item))
    jList
  }

  /**
   * Type arguments are erased at runtime, so each case matches on the container class alone. Java
   * lists are copied through `convertJavaListToScalaList`, and any other class fails with a
   * mismatch that names it.
   */
  def convertToScalaSeq(linearStructure: Any): Seq[Any] = {
    linearStructure match {
      case list: List[Any] => list.toSeq
      case vector: Vector[Any] => vector.toSeq
      case arrBuff: scala.collection.mutable.ArrayBuffer[Any] => arrBuff.toSeq
      case listBuff: scala.collection.mutable.ListBuffer[Any] => listBuff.toSeq
      case arrayList: util.ArrayList[Any] => convertJavaListToScalaList(arrayList).toSeq
      case linkedList: util.LinkedList[Any] => convertJavaListToScalaList(linkedList).toSeq
      case array: Array[Any] => array.toSeq
      case _ => throw new TypeMismatchException(
        s"was expecting a List, Vector, ArrayBuffer, ListBuffer," +
          s" ArrayList, LinkedList, Array found ${linearStructure.getClass}"
      )
    }
  }

  /**
   * Appends each element to a buffer in iteration order, so index positions match the Java list.
   */
  def convertJavaListToScalaList[T](jList: util.List[T]): Seq[T] = {
    val arrayBuffer = new scala.collection.mutable.ArrayBuffer[T]
    jList.forEach(item => arrayBuffer.append(item))
    arrayBuffer.toSeq
  }

  /**
   * Fills a mutable map and then freezes it, so the result does not follow later changes to
   * `jMap`.
   */
  def convertJavaMapToScalaMap[M,N](jMap: util.Map[M,N]): scala.collection.immutable.Map[M,N] = {
    val sMap = scala.collection.mutable.Map[M,N]()
    jMap.entrySet().forEach( entry => sMap(entry.getKey) = entry.getValue)
    sMap.toMap
  }

  /**
   * The result is a `HashMap`, so the iteration order of `sMap` is not kept.
   */
  def convertScalaMapToJavaMap[M,N](sMap: scala.collection.immutable.Map[M, N]): util.Map[M,N] = {
    val jMap: util.Map[M,N] = new util.HashMap[M, N]
    sMap.foreach({case (key, value) => jMap.put(key,value)})
    jMap
  }

  /**
   * Copies into a mutable set and then returns an immutable snapshot.
   */
  def convertJavaSetToScalaSet[T](jSet: util.Set[T]): Set[T] = {
    val scalaSet = scala.collection.mutable.Set[T]()
    jSet.forEach(item => scalaSet.add(item))
    scalaSet.toSet
  }

  def convertScalaSetToJavaSet[T](sSet: Set[T]): util.Set[T] = {
    val jSet = new util.HashSet[T]()
    sSet.foreach(jSet.add(_))
    jSet
  }

  /**
   * These are range checks on a `Long` before it is narrowed. For example, 40000 fails
   * `inShortRange` because `Short.MaxValue` is 32767.
   */
  private val inIntRange = (value: Long) => (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE)
  private val inShortRange = (value: Long) => (value <= Short.MaxValue && value >= Short.MinValue)
  private val inBooleanRange = (value: Long) => (value == 0 || value == 1)
  /**
   * `Float.MinValue` is the most negative float, so this bounds the magnitude. Because every
   * comparison with NaN is false, NaN fails the check, and so do 1e39 and the infinities.
   */
  private val inFloatRange = (value:Double) => (value <= Float.MaxValue && value >= Float.MinValue)
  /**
   * A null stays null, and a `Value` wrapper is unwrapped first. Only strings are accepted;
   * numbers get their own error message, so no silent number-to-text conversion happens here.
   */
  val utf8StringConverter: Any => UTF8String =  str => {
    if (str == null) null
    else
      unwrapAerospikeValue(str) match {
        case string: String => UTF8String.fromString(string)
        case stringValue: Value.StringValue => UTF8String.fromString(stringValue.toString)
        case number: Number =>
          throw TypeMismatchException(s"Cannot convert numeric value $number (${number.getClass}) " +
            "to StringType")
        case other =>
          throw TypeMismatchException(s"Cannot convert value $other (${other.getClass}) to StringType")
      }
  }
  /**
   * Unlike `utf8StringConverter`, this accepts any non-null value through `toString` and does no
   * type check.
   */
  val defaultStringConverter: Any => String =  str => if (str == null) null else str.toString

  /**
   * Each field name is looked up in `map`, and a missing key yields null, which the field
   * converter passes through. Row positions follow the order of the array, which
   * `convertToSparkTypeInner` builds from `struct.fields`.
   */
  val catalystStructConverter = (valueConvertorTuple: Array[(String, Any => Any)], map: util.Map[Any, Any]) =>
    InternalRow.fromSeq(
      valueConvertorTuple.toSeq
        .map { case (name, conv) => conv(map.get(name)) }
    )

  val catalystArrayConverter = (arrayLikeData: Seq[Any]) =>  new GenericArrayData(arrayLikeData)

  /**
   * Timestamps and dates become epoch milliseconds. Any other value is cast to `Number`, which
   * throws `ClassCastException` for non-numbers.
   */
  def convertToLong(longPushableValue: Any): Long = {
    longPushableValue match {
      case timeStamp: Timestamp => timeStamp.getTime
      case date: Date => date.getTime
      case _ => longPushableValue.asInstanceOf[Number].longValue()
    }
  }

  private val typeMisMatchErrorMsg = (binVal: Any, sparkType: DataType, binName: String) => {
    s"(binName,value,type)=(${binName},${binVal}, ${binVal.getClass})" +
      s", spark type=${sparkType} is incompatible"
  }

  private def unwrapAerospikeValue(value: Any): Any = value match {
    case aerospikeValue: Value => aerospikeValue.getObject
    case other => other
  }

  /**
   * With `strictNumeric` set, strings are not parsed as numbers and raise a mismatch instead. For
   * example, " 42 " becomes 42 for `IntegerType` when not strict. The boolean words "true" and
   * "false" are still accepted in strict mode.
   */
  private def toNumericType(binVal: Any, sparkType: DataType, binName: String, strictNumeric: Boolean = false)
  : Any = {
    val normalized = unwrapAerospikeValue(binVal)

    def asLong(value: Any): Long = value match {
      case number: Number => number.longValue()
      // Booleans map to 1 or 0, so a boolean bin can fill integral or temporal columns.
      case bool: java.lang.Boolean => if (bool.booleanValue()) 1L else 0L
      case string: String if !strictNumeric => string.trim.toLong
      case _ => throw TypeMismatchException(typeMisMatchErrorMsg(value, sparkType, binName))
    }

    def asDouble(value: Any): Double = value match {
      case number: Number => number.doubleValue()
      case string: String if !strictNumeric => string.trim.toDouble
      case _ => throw TypeMismatchException(typeMisMatchErrorMsg(value, sparkType, binName))
    }

    // A null left after unwrapping returns null before any type dispatch.
    if (normalized == null) {
      return null
    }

    sparkType match {
      case BooleanType =>
        normalized match {
          case bool: java.lang.Boolean => bool
          // The number is truncated by `longValue` first. So 1.5 becomes 1, which is true, while
          // 2.7 becomes 2 and is rejected.
          case number: Number => convertLongToBoolean(number.longValue(), binVal, sparkType)
          case string: String =>
            string.trim.toLowerCase match {
              case "true" => java.lang.Boolean.TRUE
              case "false" => java.lang.Boolean.FALSE
              // For example, "1" gives true. A string such as "yes" throws `NumberFormatException`
              // from `toLong` when not strict, and a mismatch when strict.
              case _ => convertLongToBoolean(asLong(string), binVal, sparkType)
            }
          case other => throw TypeMismatchException(typeMisMatchErrorMsg(other, sparkType, binName))
        }

      // Integral and temporal types share one long path. A double such as 3.9 truncates to 3, and
      // dates and timestamps treat the long as epoch milliseconds.
      case ShortType | IntegerType | DateType | TimestampType | LongType =>
        val longValue = asLong(normalized)
        sparkType match {
          case ShortType =>
            // The range is checked before narrowing so that, for example, 40000 raises
            // `OutOfBoundException` instead of wrapping to a negative short.
            if (inShortRange(longValue)) java.lang.Short.valueOf(longValue.toShort)
            else throw new OutOfBoundException (
              s"${binName}:${binVal} is out of bound for spark type:${sparkType}"
            )
          case IntegerType =>
            if (inIntRange(longValue)) java.lang.Integer.valueOf(longValue.toInt)
            else throw new OutOfBoundException(
              s"${binName}:${binVal} is out of bound for spark type:${sparkType}"
            )
          case LongType =>
            java.lang.Long.valueOf(longValue)
          case DateType =>
            // Spark stores `DateType` as days since the epoch and `TimestampType` as microseconds,
            // and these helpers produce those internal values.
            DateTimeUtils.fromJavaDate(new java.sql.Date(longValue))
          case _ => // TimestampType
            DateTimeUtils.fromJavaTimestamp(new java.sql.Timestamp(longValue))
        }

      case FloatType | DoubleType =>
        val doubleValue = asDouble(normalized)
        sparkType match {
          case FloatType =>
            // The range is checked before narrowing so an oversized double is reported, not turned
            // into infinity by `toFloat`.
            if (inFloatRange(doubleValue)) java.lang.Float.valueOf(doubleValue.toFloat)
            else throw new OutOfBoundException(
              s"${binName}:${binVal} is out of bound for spark type:${sparkType}"
            )
          case _ => // DoubleType
            java.lang.Double.valueOf(doubleValue)
        }

      // Any other type is logged and the unwrapped value is returned as it is.
      case other =>
        logWarning(s"Received unexpected type:${other} with value:${binVal}, class:${binVal.getClass}")
        normalized
    }
  }

  /**
   * Only 0 and 1 are valid. For example, 2 raises a mismatch.
   */
  private def convertLongToBoolean(value: Long, binVal: Any, sparkType: DataType): Boolean = value match {
    case 0L => false
    case 1L => true
    case _ => throw TypeMismatchException(
      s"bin value:${binVal} is out of bound for spark type:${sparkType}"
    )
  }

  /**
   * Returns null when the key is null or the schema has no column named `keyColumn`; looking up a
   * missing field throws, and `Try` catches that. Strings are parsed without trimming, so " 5"
   * throws here. A value that does not match the column type gives null, and an unlisted column
   * type throws.
   */
  def keyToValue(key: Any, schema: StructType, keyColumn: String = "__key"): Any ={
    val keyIndex = Try{schema(keyColumn)}
    if (key == null || keyIndex.isFailure) {
      null
    }
    else {
      val unwrapped = unwrapAerospikeValue(key)
      schema(keyColumn).dataType match {
        case ShortType => unwrapped match {
          case n: Number => n.shortValue()
          case s: String => s.toShort
          case _ => null
        }
        case IntegerType => unwrapped match {
          case n: Number => n.intValue()
          case s: String => s.toInt
          case _ => null
        }
        case LongType => unwrapped match {
          case n: Number => n.longValue()
          case s: String => s.toLong
          case _ => null
        }
        case DoubleType => unwrapped match {
          case n: Number => n.doubleValue()
          case s: String => s.toDouble
          case _ => null
        }
        case FloatType => unwrapped match {
          case n: Number => n.floatValue()
          case s: String => s.toFloat
          case _ => null
        }
        case DateType =>  unwrapped match {
          case n: Number => DateTimeUtils.fromJavaDate(new java.sql.Date(n.longValue()))
          case _ => null
        }
        case TimestampType => unwrapped match {
          case n: Number => DateTimeUtils.fromJavaTimestamp(new java.sql.Timestamp(n.longValue()))
          case _ => null
        }
        case BinaryType => unwrapped match {
          case b: Array[Byte] => b
          case _ => null
        }
        // Numbers are rendered as text, for example 42L becomes "42". Other non-strings go to
        // `utf8StringConverter`, which rejects them.
        case StringType | GeoJSONType => unwrapped match {
          case s: String => utf8StringConverter(s)
          case n: Number => UTF8String.fromString(n.toString)
          case other => utf8StringConverter(other)
        }
        case _ => throw new IllegalArgumentException(s"PK value ${key} is of unknown type ${key.getClass}")
      }
    }
  }

  /*
   * Following are not handled
   * DecimalType, CalendarIntervalType, AnyDataType, DayTimeIntervalType,
   * NullType, ObjectType, YearMonthIntervalType
   */
  private def convertToSparkTypeInner(
                      structConverter: (Array[(String, Any => Any)], util.Map[Any, Any]) => Any,
                      arrayConverter: Seq[Any] => Any,
                      strConverter: Any => Any,
                      binName: String,
                      sparkDataType: DataType,
                      binVal: Any,
                      strictNumeric: Boolean
                    )  : Any = {
    // Returning early keeps null elements, map values and struct fields as null at every level of
    // the recursion.
    if(binVal == null) return binVal
    logDebug(s"Processing bin:${binName}, spark datatype:${sparkDataType}, binVal:${binVal}")

    sparkDataType match {
      case integral@(ShortType | LongType | IntegerType | FloatType | DoubleType | DateType | TimestampType
                     | BooleanType) =>
        // All numeric, temporal and boolean targets share `toNumericType`, which applies the range
        // checks and the string rules.
        toNumericType(binVal, integral, binName, strictNumeric)

      case StringType =>
        strConverter(binVal)

      // GeoJSON is carried as text through the same string converter as `StringType`.
      case GeoJSONType =>
        strConverter(binVal)

      case BinaryType =>
        // A value that is not a byte array throws `ClassCastException` here, and `binToValue`
        // handles it like any other failure.
        binVal.asInstanceOf[Array[Byte]]

      case ByteType =>
        // The database returns integers as Long; the range is checked before narrowing, as for ShortType.
        val longValue = binVal.asInstanceOf[Number].longValue()
        // For example, 200 fails `isValidByte` (the range is -128 to 127) and raises
        // `OutOfBoundException`.
        if (longValue.isValidByte) java.lang.Byte.valueOf(longValue.toByte)
        else throw new OutOfBoundException(s"${binName}:${binVal} is out of bound for spark type:${sparkDataType}")

      // Each element recurses with the element type and keeps `binName` for error messages.
      // Because parsing is strict here, a string element in a numeric array fails instead of being
      // parsed.
      case ArrayType(innerType, containsNull) =>
        // array elements are always converted with strict numeric parsing
        arrayConverter(convertToScalaSeq(binVal)
          .map(value => convertToSparkTypeInner(structConverter, arrayConverter, strConverter, binName, innerType, value, true)))

      case MapType(keyType, valueType, valueContainsNull) =>
        // A Java map is accepted, and so is a list of `Map.Entry`, which is rebuilt into a map.
        val mapData = asJavaMap(binVal, sparkDataType, binName)

        // Taking the keys once as a `Seq` gives one fixed order. The converted keys and their
        // values then line up by index in `ArrayBasedMapData`.
        val allKeys = convertJavaSetToScalaSet(mapData.keySet())
          .toSeq
        val keys = allKeys
          .map(value => convertToSparkTypeInner(structConverter, arrayConverter, strConverter, binName, keyType, value, strictNumeric))
        // Values are fetched with the original, unconverted keys, since the converted keys may not
        // be equal to them.
        val values = allKeys.map(key => mapData.get(key))
          .map(value =>convertToSparkTypeInner(structConverter, arrayConverter, strConverter, binName, valueType, value, strictNumeric))

        ArrayBasedMapData(keys.toArray, values.toArray)
      case struct: StructType =>
        val nestedConversions =
          // The pattern matches every field, so this builds one converter closure per field, in
          // field order, each bound to that field's type.
          struct.fields.collect {
            case StructField(name, dataType,_,_) =>
              (name, (value: Any) => convertToSparkTypeInner(structConverter, arrayConverter, strConverter, binName, dataType, value, strictNumeric))
          }

        structConverter(nestedConversions, asJavaMap(binVal, sparkDataType, binName))
      // Variant values are handled entirely by `VariantConverter`.
      case VariantType =>
        VariantConverter.toVariantVal(binVal, binName)

      // Types with no case above, such as `DecimalType`, end here with a mismatch.
      case _ =>
        throw TypeMismatchException(s"spark datatype=${sparkDataType.typeName} can't be mapped to Aerospike datatype=${binVal.getClass}")
    }
  }

  /**
   * Fixes `strictNumeric` to false, so top-level values may still be parsed from strings.
   */
  private def convertToSparkType(structConverter: (Array[(String, Any => Any)], util.Map[Any, Any]) => Any)(arrayConverter: Seq[Any] => Any)(strConverter: Any => Any)(binName: String)
                                (sparkDataType: DataType)(binVal: Any): Any =
    convertToSparkTypeInner(structConverter, arrayConverter, strConverter, binName, sparkDataType, binVal,  strictNumeric = false)

  /**
    * Generic method to convert aerospike bin to spark types.
    */
  def binToValue(structConverter: (Array[(String, Any => Any)], util.Map[Any, Any]) => Any,
                 arrayConverter: Seq[Any] => Any,
                 strConverter: Any => Any,
                 sparkDataType: DataType,
                 binName: String, binVal: Any, flexibleSchema: Boolean)
  : Any = {
    // `Try` catches any non-fatal exception, including `NumberFormatException` and
    // `ClassCastException` from nested conversion, and not only `ConversionException`.
    val extracted: Try[Any] = Try(convertToSparkType(structConverter)(arrayConverter)(strConverter)(binName)(sparkDataType)(binVal))
    extracted match {
      case Failure(exception) =>
        // With a flexible schema, a failed bin becomes null and the error is only logged;
        // otherwise the original exception is rethrown.
        if (flexibleSchema) {
          val javaClass = if (binVal != null) binVal.getClass.getName else "null"
          logInfo(s"Error in type conversion: bin:${binName}, data java class:${javaClass}," +
            s" spark datatype:${sparkDataType}, exception:${exception}, setting to null since ${AerospikeConfig.FlexSchema} is set")
          null
        }
        else throw exception
      case Success(value) => value
    }
  }

  /**
   * Unwraps first, then returns a Java map as it is or rebuilds a list of entries into a
   * `HashMap`. If two entries share a key, the later `put` wins. Any other element or value type
   * throws a mismatch.
   */
  private def asJavaMap(value: Any, sparkType: DataType, binName: String): util.Map[Any, Any] = {
    unwrapAerospikeValue(value) match {
      case jMap: util.Map[Any, Any] => jMap
      case jList: util.List[Any@unchecked] => {
        val jMap: util.Map[Any, Any] = new util.HashMap[Any,Any]()
        jList.forEach(
          value =>
            value match {
              case mapEntry: java.util.Map.Entry[Any@unchecked, Any@unchecked] => jMap.put(mapEntry.getKey, mapEntry.getValue)
              case unexpectedValue => throw new TypeMismatchException(
                s"(binName,value,type)=(${binName},${unexpectedValue}, ${unexpectedValue.getClass})" +
                  s", spark type=${sparkType} is incompatible"
              )
            })
        jMap
      }
      case unexpectedValue => throw new TypeMismatchException(
        typeMisMatchErrorMsg(unexpectedValue, sparkType, binName)
      )
    }
  }

  /**
   * Being sealed, its subclasses can only be declared in this file.
   */
  sealed abstract class ConversionException(message: String)
    extends Exception(message)

  case class TypeMismatchException(errMessage: String) extends ConversionException(errMessage)
  /**
   * Being private, it is visible to outside code only as a `ConversionException` or `Exception`.
   */
  private case class OutOfBoundException(errorMessage: String) extends ConversionException(errorMessage)

}
