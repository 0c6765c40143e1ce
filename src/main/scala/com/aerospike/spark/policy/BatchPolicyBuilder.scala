/*
 * Builds one Aerospike batch-read policy from the connector config at construction, deriving it
 * from PolicyBuilder's base policy, and returns that instance on every call.
 */
package com.aerospike.spark.policy

import com.aerospike.client.policy.{BatchPolicy, Policy}
import com.aerospike.spark.AerospikeConfig
import org.apache.spark.internal.Logging

class BatchPolicyBuilder(private val config: AerospikeConfig) extends Logging {

  // Fails fast with IllegalArgumentException before PolicyBuilder reads a null config.
  require(config != null)

  private val basePolicy: Policy = new PolicyBuilder(config).getPolicy
  private val batchReadPolicy: BatchPolicy = new BatchPolicy(basePolicy)

  /***
    * Return batch read policy
    *
    * @return BatchPolicy object
    */
  def getBatchPolicy: BatchPolicy = {
    // The same shared instance each time, so caller changes affect later callers.
    batchReadPolicy
  }
}
