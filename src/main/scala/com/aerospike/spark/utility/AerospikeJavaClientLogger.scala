/*
 * Routes Aerospike Java client log messages into Spark's logging by mapping each client level to
 * the matching Spark log method.
 */
package com.aerospike.spark.utility

import com.aerospike.client.Log
import org.apache.spark.internal.Logging

class AerospikeJavaClientLogger extends Log.Callback with Logging {

  override def log(level: Log.Level, message: String): Unit = {
    level match {
      case Log.Level.DEBUG => logDebug(message)
      case Log.Level.WARN => logWarning(message)
      case Log.Level.ERROR => logError(message)
      case Log.Level.INFO => logInfo(message)
      // Other levels are logged at info instead of being dropped.
      case _ => logInfo(message)
    }
  }
}
