/*
 * Turns raw values into Spark SQL forms: arrays into Scala sequences, and Java maps into Rows
 * built one named field at a time.
 */
package com.aerospike.spark.converters

import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row

object AerolookupTypeConverter extends Logging {

  val extractArray: Any => Seq[Any] = value => TypeConverter.convertToScalaSeq(value)

  val aerolookupStructConverter: (Array[(String,Any => Any)], java.util.Map[Any,Any]) => Row = (valueConvertorTuple, map) => {
    // A null map gives a null Row, not an empty one.
    if (Option(map).isEmpty) {
      logInfo("Found null struct in AerolookupTypeConverter")
      null
    } else {
      // Row fields follow the tuple array's order; a key absent from the map passes null to its
      // converter.
      Row.fromSeq(valueConvertorTuple.toIndexedSeq.map {
        case (name, conv) =>
          conv(map.get(name))
      })
    }
  }
}
