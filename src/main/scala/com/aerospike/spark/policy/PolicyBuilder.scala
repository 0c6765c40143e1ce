/*
 * Builds one Aerospike read Policy from an AerospikeConfig when constructed, copying compression,
 * send-key and both timeouts.
 */
package com.aerospike.spark.policy

import com.aerospike.client.policy.Policy
import com.aerospike.spark.AerospikeConfig

class PolicyBuilder(config: AerospikeConfig) {
  // Set any read only policy elements here
  private val policy = new Policy
  policy.compress = config.compressionEnabled
  policy.sendKey = config.sendKeyEnabled
  // Both timeouts are in milliseconds.
  policy.totalTimeout = config.getTimeout
  policy.socketTimeout = config.getSocketTimeOut

  /**
   * Returns the same mutable Policy on each call, so any field a caller changes is seen by every
   * later caller.
   */
  def getPolicy: Policy = policy

  override def toString(): String =
    "PolicyBuilder: " +
      "compress " +  policy.compress  + " " +
      "sendKey: " +  policy.sendKey  + " " +
      "totalTimeout: " +  policy.totalTimeout  + " " +
      "socketTimeout: " +  policy.socketTimeout

}

object PolicyBuilder {
  def apply(config: AerospikeConfig): PolicyBuilder = {
    new PolicyBuilder(config)
  }
}
