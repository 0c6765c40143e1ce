/*
 * Converts Aerospike bin values to Spark VARIANT values and back. On read, each client `Value` is
 * unwrapped and dispatched on its runtime type. Maps and lists of map entries are built into
 * VARIANT objects, other lists into arrays, and scalars are appended directly, all through one
 * shared `VariantBuilder`. On write, a `Variant` is walked by its type into nested Java maps,
 * lists and boxed scalars. A path string such as `bin.$.key[2]` is extended at every level and
 * used only to name the failing location in `TypeMismatchException` messages.
 */
package com.aerospike.spark.converters

import com.aerospike.client.Value
import com.aerospike.spark.converters.TypeConverter.TypeMismatchException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.types.variant.{Variant, VariantBuilder, VariantUtil}
import org.apache.spark.unsafe.types.VariantVal

import java.util

/** Converts between Aerospike values and Spark VARIANT (`VariantVal`).
  *
  * Nested objects and arrays are represented as Aerospike MAP and LIST respectively.
  * Map keys must be strings. When writing, VARIANT DATE and TIMESTAMP are stored as
  * epoch milliseconds, FLOAT is widened to double, UUID is stored as a string and
  * DECIMAL is stored as long or double only when that is exact.
  */
object VariantConverter extends Logging {

  /** Converts an Aerospike bin value to VariantVal. */
  def toVariantVal(binVal: Any, binName: String): VariantVal = {
    unwrap(binVal) match {
      case null => null
      case unwrapped =>
        // One builder receives the whole tree; the nested appends write into it depth-first, and
        // `result()` produces the value and metadata byte arrays wrapped below.
        val builder = new VariantBuilder(false)
        appendUnwrapped(builder, unwrapped, rootPath(binName))
        val variant = builder.result()
        new VariantVal(variant.getValue, variant.getMetadata)
    }
  }

  /** Converts Spark VARIANT (VariantVal) to Java objects for Aerospike writes. */
  def fromVariantVal(variantVal: VariantVal, binName: String): AnyRef = {
    if (variantVal == null) {
      null
    } else {
      val variant = new Variant(variantVal.getValue, variantVal.getMetadata)
      variantToJava(variant, rootPath(binName))
    }
  }

  /** True when the converted bin value is a nested Aerospike map (VARIANT OBJECT). */
  def isMapValue(converted: Any): Boolean =
    // Only `java.util.Map` counts, so a converted VARIANT ARRAY (a `java.util.List`) returns
    // false.
    converted.isInstanceOf[java.util.Map[_, _]]

  /**
   * `$$` in an `s` interpolator emits a literal `$`, so bin `a` gives `a.$`; with key `b` and
   * index 2 below, this grows to `a.$.b[2]`.
   */
  private def rootPath(binName: String): String = s"$binName.$$"

  private def fieldPath(parentPath: String, key: String): String = s"$parentPath.$key"

  private def indexPath(parentPath: String, index: Int): String = s"$parentPath[$index]"

  /**
   * A null input falls through to `other` and stays null, which `toVariantVal` turns into a null
   * result.
   */
  private def unwrap(value: Any): Any = value match {
    case gj: Value.GeoJSONValue => gj.getObject
    case v: Value               => v.getObject
    case other                  => other
  }

  /**
   * Map and list elements are unwrapped here as well, so a nested element that is still a client
   * `Value` is handled like a plain Java object.
   */
  private def appendValue(builder: VariantBuilder, value: Any, path: String): Unit = {
    appendUnwrapped(builder, unwrap(value), path)
  }

  private def appendUnwrapped(builder: VariantBuilder, value: Any, path: String): Unit = {
    value match {
      case null =>
        builder.appendNull()
      case m: util.Map[_, _] =>
        appendMap(builder, m.asInstanceOf[util.Map[Any, Any]], path)
      // This guard must come before the plain list case: a non-empty list made entirely of
      // `Map.Entry` elements becomes an object, while any other list, including an empty one,
      // becomes an array.
      case l: util.List[_] if isEntryList(l) =>
        appendMap(builder, entryListToMap(l), path)
      case l: util.List[_] =>
        appendList(builder, l, path)
      case s: String =>
        builder.appendString(s)
      case b: java.lang.Boolean =>
        builder.appendBoolean(b.booleanValue())
      // Byte, Short, Integer and Long are all widened to a VARIANT long.
      case b: java.lang.Byte =>
        builder.appendLong(b.longValue())
      case s: java.lang.Short =>
        builder.appendLong(s.longValue())
      case i: Integer =>
        builder.appendLong(i.longValue())
      case l: java.lang.Long =>
        builder.appendLong(l.longValue())
      case f: java.lang.Float =>
        builder.appendFloat(f.floatValue())
      case d: java.lang.Double =>
        builder.appendDouble(d.doubleValue())
      case b: Array[Byte] =>
        builder.appendBinary(b)
      case other =>
        throw new TypeMismatchException(
          s"Unsupported value type ${other.getClass.getName} in VariantType " +
            s"column '$path'")
    }
  }

  private def appendMap(builder: VariantBuilder, map: util.Map[Any, Any], path: String): Unit = {
    // Field offsets are measured from this start position, and `finishWritingObject` uses them
    // with the keys to write the object header.
    val start = builder.getWritePos
    val fields = new util.ArrayList[VariantBuilder.FieldEntry](map.size())
    val it = map.entrySet().iterator()
    while (it.hasNext) {
      val entry = it.next()
      val key = entry.getKey match {
        case s: String => s
        case other =>
          // A null key is reported as `null` instead of failing on `getClass`.
          val keyType = Option(other).map(_.getClass.getName).getOrElse("null")
          throw new TypeMismatchException(
            s"VariantType column '$path' requires string map keys; found key type $keyType")
      }
      val id = builder.addKey(key)
      // The offset is taken before the value is appended, so it points at where this field's value
      // begins.
      fields.add(new VariantBuilder.FieldEntry(key, id, builder.getWritePos - start))
      appendValue(builder, entry.getValue, fieldPath(path, key))
    }
    builder.finishWritingObject(start, fields)
  }

  private def appendList(builder: VariantBuilder, list: util.List[_], path: String): Unit = {
    val start = builder.getWritePos
    // Each element offset is recorded just before that element is written, relative to `start`.
    val offsets = new util.ArrayList[Integer](list.size())
    val it = list.iterator()
    var i = 0
    while (it.hasNext) {
      offsets.add(builder.getWritePos - start)
      appendValue(builder, it.next(), indexPath(path, i))
      i += 1
    }
    builder.finishWritingArray(start, offsets)
  }

  private def isEntryList(list: util.List[_]): Boolean = {
    // An empty list yields false, and the scan stops at the first element that is not a
    // `Map.Entry`.
    !list.isEmpty && {
      val it = list.iterator()
      var allEntries = true
      while (it.hasNext && allEntries) {
        if (!it.next().isInstanceOf[util.Map.Entry[_, _]]) {
          allEntries = false
        }
      }
      allEntries
    }
  }

  private def entryListToMap(list: util.List[_]): util.Map[Any, Any] = {
    // A `HashMap` keeps neither the original entry order nor duplicate keys; a later entry with an
    // equal key replaces an earlier one.
    val map = new util.HashMap[Any, Any](list.size())
    list.forEach {
      case e: util.Map.Entry[_, _] =>
        map.put(e.getKey, e.getValue)
      case other =>
        throw new TypeMismatchException(
          s"Expected Map.Entry in KEY_ORDERED map representation, found ${other.getClass}")
    }
    map
  }

  private def variantObjectToMap(variant: Variant, path: String): util.Map[String, Object] = {
    // Field order from the VARIANT object is not kept, because the result is a `HashMap`.
    val map = new util.HashMap[String, Object](variant.objectSize())
    var i = 0
    while (i < variant.objectSize()) {
      val field = variant.getFieldAtIndex(i)
      map.put(field.key, variantToJava(field.value, fieldPath(path, field.key)))
      i += 1
    }
    map
  }

  private def variantArrayToList(variant: Variant, path: String): util.List[Object] = {
    val list = new util.ArrayList[Object](variant.arraySize())
    var i = 0
    while (i < variant.arraySize()) {
      list.add(variantToJava(variant.getElementAtIndex(i), indexPath(path, i)))
      i += 1
    }
    list
  }

  /** Prefers an exact long, then an exact double; otherwise fails. */
  private def decimalToJava(dec: java.math.BigDecimal, path: String): Any = {
    // Trailing zeros are stripped so that whole numbers such as 1.20E+3 become 1.2E+3 with scale
    // -2 and convert to the long 1200.
    val normalized = dec.stripTrailingZeros()
    val asLong: Option[Any] =
      if (normalized.scale() <= 0) {
        try {
          // Values outside long range throw here and fall through to the double check; 1E+20 fails
          // as a long, but 1.0E20 equals it exactly and is returned as a double.
          Some(normalized.longValueExact())
        } catch {
          case _: ArithmeticException => None
        }
      } else {
        None
      }
    asLong.getOrElse {
      val asDouble = dec.doubleValue()
      // `compareTo` ignores scale, so 12.500 matches the double 12.5 exactly, while 0.1 fails
      // because the nearest double is not exactly 0.1, and the conversion is rejected.
      if (java.lang.Double.isFinite(asDouble) &&
          new java.math.BigDecimal(asDouble).compareTo(dec) == 0) {
        asDouble
      } else {
        throw new TypeMismatchException(
          s"VARIANT DECIMAL in column '$path' cannot be stored exactly as Aerospike " +
            s"long or double: $dec")
      }
    }
  }

  private def variantToJava(variant: Variant, path: String): Object = {
    import VariantUtil.Type._
    variant.getType match {
      case OBJECT =>
        variantObjectToMap(variant, path)
      case ARRAY =>
        variantArrayToList(variant, path)
      case NULL =>
        null
      case BOOLEAN =>
        java.lang.Boolean.valueOf(variant.getBoolean)
      case LONG =>
        java.lang.Long.valueOf(variant.getLong)
      case STRING =>
        variant.getString
      case DOUBLE =>
        java.lang.Double.valueOf(variant.getDouble)
      case FLOAT =>
        java.lang.Double.valueOf(variant.getFloat.toDouble)
      case DECIMAL =>
        // The `Any` holds a boxed `java.lang.Long` or `java.lang.Double`, so the cast to `AnyRef`
        // succeeds.
        decimalToJava(variant.getDecimal, path).asInstanceOf[AnyRef]
      case DATE =>
        java.lang.Long.valueOf(
          DateTimeUtils.toJavaDate(variant.getLong.toInt).getTime)
      case TIMESTAMP | TIMESTAMP_NTZ =>
        java.lang.Long.valueOf(
          DateTimeUtils.toJavaTimestamp(variant.getLong).getTime)
      case BINARY =>
        variant.getBinary
      case UUID =>
        variant.getUuid.toString
      case other =>
        throw new TypeMismatchException(
          s"Unsupported VARIANT type $other in column '$path'")
    }
  }
}
