/*
 * Shared base for Aerospike scan queries: it works out which bins to fetch from the columns Spark
 * asks for, leaving out the configured metadata columns, and gives subclasses a helper that adds
 * the user's pushdown expression to a policy.
 */
package com.aerospike.spark.query

import com.aerospike.client.exp.Exp
import com.aerospike.client.policy.Policy
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.utility.PredicateUtilities
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

abstract class BaseAerospikeQuery(config: AerospikeConfig,
                                  schema: StructType,
                                  requiredColumns: Array[String],
                                  filters: Array[Filter])
  extends AerospikeScanQuery {

  private val aerospikeMetaFields = Set(config.keyColumn(),
    config.digestColumn(),
    config.expiryColumn(),
    config.generationColumn(),
    config.ttlColumn()
  )

  /**
   * Empty when no columns are requested or when every requested column is a metadata column; for
   * example, [b, key, A] with key as metadata gives [A, b], deduplicated and sorted ignoring case.
   */
  val makeBins: Array[String] = {
    var binName: Array[String] = Array()

    if (requiredColumns != null && requiredColumns.length > 0) {
      val binsOnly = BaseAerospikeQuery.binNamesOnly(requiredColumns, aerospikeMetaFields)
      if (binsOnly.length > 0) {
        binName = binsOnly
      }
    }
    binName
  }

  /**
   * Sets the user's pushdown expression, if any, as the policy's filter expression.
   */
  protected def withPushdown[P <: Policy](policy: P): P = {
    // When no pushdown is configured, the policy's existing filterExp is left as it is; the same
    // policy object is returned.
    PredicateUtilities.constructUserProvidedPushdown(config).foreach(exp => policy.filterExp = Exp.build(exp))
    policy
  }
}

object BaseAerospikeQuery {
  def binNamesOnly(fieldNames: Array[String], metaFields: Set[String]): Array[String] = {
    fieldNames.toSet.diff(metaFields).toArray.sortWith(_.toLowerCase < _.toLowerCase)
  }
}
