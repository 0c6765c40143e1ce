/*
 * Builds Aerospike secondary-index query Filters from conditions that Jackson reads from JSON:
 * equality, collection contains and numeric range. Each class gets its fields through the
 * @JsonProperty names, and filter picks a builder by the "type" string. An unknown type gives
 * None. A NUMERIC value that can't be read gives None. A NUMERIC value is tried as a Number, then
 * parsed as a java.sql.Date, then as a Timestamp, and the last two give epoch milliseconds.
 */
package com.aerospike.spark.predicate.pushablefilter.sindex

import java.sql.{Date, Timestamp}

import com.aerospike.client.query.Filter
import com.aerospike.client.query.IndexCollectionType
import com.fasterxml.jackson.annotation.JsonProperty

import scala.util.Try

sealed trait SecondaryIndexJsonFilter {
  val Types = Set("NUMERIC, STRING")
  def filter: Option[Filter]
  /**
   * Accepts a case-insensitive name or an Integer code from 0 to 3, so "mapkeys" and 2 both give
   * MAPKEYS. Anything else throws IllegalArgumentException, including null, a Long or an unlisted
   * name.
   */
  val toColType: AnyRef => IndexCollectionType = (i: AnyRef) => i match {
    case s: String if (s.toUpperCase == "DEFAULT") => SIndexCollectionType.DEFAULT
    case s: String if (s.toUpperCase == "LIST") => SIndexCollectionType.LIST
    case s: String if (s.toUpperCase == "MAPKEYS") => SIndexCollectionType.MAPKEYS
    case s: String if (s.toUpperCase == "MAPVALUES") => SIndexCollectionType.MAPVALUES
    case n: Integer if (n == 0) => SIndexCollectionType.DEFAULT
    case n: Integer if (n == 1) => SIndexCollectionType.LIST
    case n: Integer if (n == 2) => SIndexCollectionType.MAPKEYS
    case n: Integer if (n == 3) => SIndexCollectionType.MAPVALUES
    case colType => throw new IllegalArgumentException(
      s"colType $colType can't be converted to appropriate index type")
  }
}

@SerialVersionUID(100L)
class EqualJsonFilter (
  @JsonProperty(value = "name") name: String,
  @JsonProperty(value = "type")  `type`: String,
  @JsonProperty(value = "value") value: AnyRef  ) extends SecondaryIndexJsonFilter with Serializable  {
  override def filter: Option[Filter] = {
    `type` match {
      case "STRING" =>
        // This sits outside any Try, so a null value throws here and does not return None.
        Some(Filter.equal(name, value.toString))
      case "NUMERIC" =>
        // Tries the value as a number, then as a date, then as a timestamp
        Try({
          // A String value fails this cast with ClassCastException, which passes control to the
          // date parse below.
          Some(Filter.equal(name, value.asInstanceOf[Number].longValue()))
        })
        .recoverWith{case _ =>
          // Date.valueOf accepts only the yyyy-[m]m-[d]d form and takes midnight in the JVM's
          // default time zone.
          Try(Some(Filter.equal(name, Date.valueOf(value.toString).getTime)))
        }
        .recoverWith{case _ =>
          // Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss with optional fractional seconds.
          Try(Some(Filter.equal(name, Timestamp.valueOf(value.toString).getTime)))
        }
        .getOrElse {
          None
        }
      case _ => None
    }
  }
}

@SerialVersionUID(100L)
class ContainsJsonFilter (
  @JsonProperty(value = "name") name: String,
  @JsonProperty(value = "type")  `type`: String,
  @JsonProperty(value = "colType") colType: AnyRef,
  @JsonProperty(value = "value") value: AnyRef ) extends SecondaryIndexJsonFilter with Serializable   {

  override def filter: Option[Filter] = {
    `type` match {
      case "STRING" =>
        // A bad colType throws straight out of filter here, while in the NUMERIC branch the same
        // error is caught by Try and becomes None.
        Some(Filter.contains(name, toColType(colType), value.toString))
      case "NUMERIC" =>
        // Tries the value as a number, then as a date, then as a timestamp
        Try({
          Some(Filter.contains(name, toColType(colType), value.asInstanceOf[Number].longValue()))
        })
        .recoverWith{case _ =>
          Try(Some(Filter.contains(name, toColType(colType), Date.valueOf(value.toString).getTime)))
        }
        .recoverWith{case _ =>
          Try(Some(Filter.contains(name, toColType(colType), Timestamp.valueOf(value.toString).getTime)))
        }
        .getOrElse {
          None
        }
      case _ => None
    }
  }
}

@SerialVersionUID(100L)
class RangeJsonFilter (
  @JsonProperty(value = "name") name: String,
  @JsonProperty(value = "type")  `type`: String,
  @JsonProperty(value = "begin") begin: Any,
  @JsonProperty(value = "end") end: Any ) extends SecondaryIndexJsonFilter with Serializable   {
  override def filter: Option[Filter] = {
    `type` match {
      case "NUMERIC" =>
        // Tries the bounds as numbers, then as dates, then as timestamps
        Try({
          // Fractional bounds are truncated by longValue, so 1.9 becomes 1.
          val l = begin.asInstanceOf[Number].longValue()
          val r = end.asInstanceOf[Number].longValue()
          // A failed require is caught by recoverWith like any other error. For example, begin=10
          // and end=5 then fall through to date and timestamp parsing of "10", which fails, so the
          // result is None.
          require(l <= r, s"require begin=$begin <= end=$r")
          // Range filters here always use the DEFAULT collection type, so no colType is read.
          Some(Filter.range(name, IndexCollectionType.DEFAULT, l, r))
        })
          .recoverWith{case _ =>
            Try {
              val d1 = Date.valueOf(begin.toString).getTime
              val d2 = Date.valueOf(end.toString).getTime
              require(d1 <= d2, s"begin=$begin <= end=$d2")
              Some(Filter.range(name, IndexCollectionType.DEFAULT, d1, d2))
            }
          }
          .recoverWith{case _ =>
            Try {
              val ts1 = Timestamp.valueOf(begin.toString).getTime
              val ts2 = Timestamp.valueOf(end.toString).getTime
              require(ts1 <= ts2, s"begin=$begin <= end=$ts2")
              Some(Filter.range(name, IndexCollectionType.DEFAULT, ts1, ts2))
            }
          }
          .getOrElse {
            None
          }
      case _ => None
    }
  }
}
