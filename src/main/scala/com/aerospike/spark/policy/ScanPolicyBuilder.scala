/*
 * Derives a ScanPolicy from the common base Policy, applying the record limit and rate from
 * config, and scanning nodes one at a time.
 */
package com.aerospike.spark.policy

import com.aerospike.client.policy.{Policy, ScanPolicy}
import com.aerospike.spark.AerospikeConfig

class ScanPolicyBuilder(private val config: AerospikeConfig) {
  require(config != null)
  /**
   * Base timeouts and retries are built first, and the ScanPolicy copy constructor takes them
   * over.
   */
  val basePolicy: Policy = new PolicyBuilder(config).getPolicy
  private val scanPolicy = new ScanPolicy(basePolicy)

  scanPolicy.maxRecords = config.getMaxRecord
  scanPolicy.recordsPerSecond = config.getRecordsPerSecond
  // Scan one node at a time
  scanPolicy.maxConcurrentNodes = 1

  def getScanPolicy: ScanPolicy = scanPolicy

  override def toString(): String =
    "basePolicy: " +  basePolicy.toString  + " " +
      "maxRecords: " +  scanPolicy.maxRecords  + " " +
      "recordsPerSecond: " +  scanPolicy.recordsPerSecond
}

object ScanPolicyBuilder {
  def apply(config: AerospikeConfig): ScanPolicyBuilder = {
    new ScanPolicyBuilder(config)
  }
}
