/*
 * Contract for applying a chosen secondary-index filter to a query statement.
 */
package com.aerospike.spark.predicate.pushablefilter.sindex

import com.aerospike.client.query.Statement

trait SIndexFilterProvider {
  def setFilter(statement: Statement): Unit
}
