/*
 * Contract for turning Spark filters into an optional Aerospike expression.
 */
package com.aerospike.spark.predicate

import com.aerospike.client.exp.Expression
import org.apache.spark.sql.sources.Filter

trait FilterExpression {
  def makeExp(sparkFilters: Seq[Filter]): Option[Expression]

}
