/*
 * Builds an optional resilience4j Retry for Aerospike calls from connector settings. Only an
 * AerospikeException whose result code is in the configured list is retried, with exponentially
 * growing, jittered waits. A max-attempts setting of zero or less disables retry, so maybeRetry
 * yields None. Otherwise each call to maybeRetry yields a new Retry whose events are logged.
 */
package com.aerospike.spark.resilience

import java.util.function.Predicate
import com.aerospike.client.AerospikeException
import com.aerospike.spark.AerospikeConfig
import org.apache.spark.internal.Logging
import io.github.resilience4j.core.IntervalFunction
import io.github.resilience4j.retry.event._
import io.github.resilience4j.retry.{Retry, RetryConfig}

class ExponentialRetryBuilder(config: AerospikeConfig, name: Option[String] = Some("retry") ) extends Logging {
  // Comma-separated Aerospike result codes that should trigger a retry
  private val RetryErrorCodes =
    // Each comma-separated entry must parse as an Int, so a blank or non-numeric entry makes
    // construction throw.
    config.retryErrorCodes.trim.split(",").map(_.trim.toInt).toSet
  /**
   * Waits grow by the multiplier with 30% jitter; for example, an initial wait of 100 ms and a
   * multiplier of 2 give about 100, 200 and 400 ms, each within ±30%.
   */
  private val intervalFn = IntervalFunction.ofExponentialRandomBackoff(
    config.retryInitialWaitTimeInMillis,
    config.retryMultiplier,
    0.3)
  private val retryCount = config.retryMaxAttempts

  val retryPredicate: Predicate[Throwable] =
    // isRetriable is read only when the predicate runs, and by then construction has set it.
    e => e.isInstanceOf[AerospikeException] && isRetriable(e.asInstanceOf[AerospikeException])

  private val retryConfig = if (retryCount <= 0) None else
    Some(
      RetryConfig.custom
        .maxAttempts( retryCount )
        .intervalFunction(intervalFn)
        .retryOnException(retryPredicate)
        .failAfterMaxAttempts( true )
        .writableStackTraceEnabled( true )
        .build())

  private val isRetriable: AerospikeException => Boolean = e => RetryErrorCodes.contains(e.getResultCode)

  def maybeRetry:Option[Retry] = {
    if (retryConfig.isDefined) {
      val retry = Retry.of(
         name.getOrElse("retry"),retryConfig.get)
      subscribe(retry)
      Some(retry)
    }
    else None
  }

  private def subscribe(retry: Retry): Unit = {
    retry.getEventPublisher
    .onRetry((event: RetryOnRetryEvent) => logInfo(s"onRetry: $event"))
    .onIgnoredError((event: RetryOnIgnoredErrorEvent) => logInfo(s"onIgnoredError: $event"))
    .onSuccess((event: RetryOnSuccessEvent) => logInfo(s"onSuccess: $event"))
    .onError( (event: RetryOnErrorEvent) => logInfo(s"onError: $event"))
  }
}

object ExponentialRetryBuilder extends Logging {
  def apply(config: AerospikeConfig, name: Option[String] = Some("retry")) =
    new ExponentialRetryBuilder(config, name)
}
