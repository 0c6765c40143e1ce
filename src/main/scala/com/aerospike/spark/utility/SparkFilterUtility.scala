/*
 * Maps Spark data source filters to the column names they test and, through a schema, to those
 * columns' data types, and sorts filter lists by a fixed rank. binName recurses through And, Or
 * and Not trees, extractDataTypeFromSparkFilter looks each found name up in the schema, and
 * pushNullFilterToLast sorts by the private rank table.
 */
package com.aerospike.spark.utility

import org.apache.spark.internal.Logging
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.{DataType, StructType}

object SparkFilterUtility extends Logging {

  /*
   Get the bin name associated with a filter, if available.
   */
  def binName(filter: Filter): Seq[Option[String]] = {
    filter match {
      case eq: EqualTo => Option(eq.attribute) :: Nil
      case eq: EqualNullSafe => Option(eq.attribute) :: Nil
      case gt: GreaterThan => Option(gt.attribute) :: Nil
      case gte: GreaterThanOrEqual => Option(gte.attribute) :: Nil
      case lt: LessThan => Option(lt.attribute) :: Nil
      case lte: LessThanOrEqual => Option(lte.attribute) :: Nil
      case in: In => Option(in.attribute) :: Nil
      case isNull: IsNull => Option(isNull.attribute) :: Nil
      case isNotNull: IsNotNull => Option(isNotNull.attribute) :: Nil
      // Both sides are concatenated, so And(EqualTo("a", 1), IsNull("b")) gives Seq(Some("a"),
      // Some("b")), and a column tested twice appears twice.
      case and: And => binName(and.left) ++ binName(and.right)
      case or: Or => binName(or.left) ++ binName(or.right)
      case not: Not => binName(not.child)
      case startsWith: StringStartsWith =>
        Option(startsWith.attribute) :: Nil
      case endsWith: StringEndsWith => Option(endsWith.attribute) :: Nil
      case contains: StringContains => Option(contains.attribute) :: Nil
      // Unmatched filters such as AlwaysTrue yield a single None instead of failing.
      case f@_ =>
        logWarning(s"Couldn't find binName for filter $f")
        None :: Nil
    }
  }

  def extractDataTypeFromSparkFilter(schema: StructType)
                                    (filter: Filter): Seq[Option[DataType]] = {
    binName(filter).map {
      // StructType lookup by name throws if the schema has no such field.
      case Some(value) => Some(schema(value).dataType)
      case None => None
    }
  }

  /**
   * Lower ranks sort first: equality 0, In 5, ranges 10, And 20, IsNotNull just below the maximum
   * used by IsNull and the rest.
   */
  private val FavorPointEval: Filter => Int = {
    case f: EqualTo => 0
    case f: EqualNullSafe => 0
    case f: GreaterThan => 10
    case f: GreaterThanOrEqual => 10
    case f: LessThan => 10
    case f: LessThanOrEqual => 10
    case f: In => 5
    case f: IsNull => Int.MaxValue
    case f: IsNotNull => Int.MaxValue - 1000
    case f: And => 20
    case f: Or => Int.MaxValue
    case f: Not => Int.MaxValue
    case f: StringStartsWith => Int.MaxValue
    case f: StringEndsWith => Int.MaxValue
    case f: StringContains => Int.MaxValue
    case f: AlwaysTrue => Int.MaxValue
    case f: AlwaysFalse => Int.MaxValue
    case _ => Int.MaxValue
  }

  /*
    Order the filters so that point lookups come first and null checks
    and other filters with the lowest preference come last.
   */
  def pushNullFilterToLast(filters: Seq[Filter]): Seq[Filter] = {
    // sortBy is stable, so equal ranks keep input order; Seq(IsNull, GreaterThan, EqualTo) becomes
    // Seq(EqualTo, GreaterThan, IsNull).
    filters.sortBy(FavorPointEval)
  }

}
