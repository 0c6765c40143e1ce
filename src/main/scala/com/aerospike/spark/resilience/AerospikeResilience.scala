/*
 * Builds the optional retry and rate-limiting helpers for Aerospike calls from the connector
 * configuration.
 */
package com.aerospike.spark.resilience

import com.aerospike.spark.AerospikeConfig
import com.google.common.util.concurrent.RateLimiter
import io.github.resilience4j.retry.Retry

case class AerospikeResilience(conf: AerospikeConfig, retryName: Option[String] = Some("retry")) {
  val retry: Option[Retry] = ExponentialRetryBuilder(conf, retryName).maybeRetry

  val rateLimiter: Option[RateLimiter] = {

    // Rates at or below this threshold leave the rate limiter unset
    val RateThreshold = 1e-8
    // Guava's RateLimiter.create rejects rates that are not positive, so a zero, negative or NaN
    // setting gives None instead of throwing.
    if (conf.getTransactionPerSecond > RateThreshold)
      Some(RateLimiter.create(conf.getTransactionPerSecond))
    else None
  }
}
