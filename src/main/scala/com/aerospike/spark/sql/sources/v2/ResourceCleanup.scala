/*
 * Spark listener that, when the application ends, logs this machine's name and then closes
 * Aerospike connections through AerospikeConnection.closeAll.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.spark.AerospikeConnection
import com.aerospike.spark.utility.HelperFunctions

import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.{SparkListener, SparkListenerApplicationEnd}

final class ResourceCleanup extends SparkListener with Logging {

  override def onApplicationEnd(applicationEnd: SparkListenerApplicationEnd): Unit = {
    super.onApplicationEnd(applicationEnd)
    logInfo("Executing onApplicationEnd on machine " + HelperFunctions.getMachineName)
    // Closing comes after the log line, so the machine name is recorded even if closeAll throws.
    AerospikeConnection.closeAll()
  }
}
