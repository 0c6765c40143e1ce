/*
 * Wraps an Aerospike Expression in ExpBytes.
 */
package com.aerospike.spark.utility

import com.aerospike.client.exp.Expression
import com.aerospike.spark.ExpBytes

object AerospikePushdownExpressions {

  def arg(expression: Expression): ExpBytes = new ExpBytes(expression)
}
