/*
 * Captures the connection settings of an AerospikeConfig as a value object. equals compares all
 * ten captured fields. hashCode sums a weighted subset of them and stays consistent with equals,
 * because objects that are equal share every summed field. toString prints the fields with the
 * password masked.
 */
package com.aerospike.spark

import com.aerospike.client.policy.AuthMode

class ClientProperties(conf: AerospikeConfig) {

  private def hashCodeForBoolean(value: Boolean, primeNumber: Int) = {
    if (value) primeNumber else 0
  }

  /**
   * Sorting the comma-split entries makes "b,a" and "a,b" compare and hash alike; only the ends of
   * the whole string are trimmed, not each entry.
   */
  private val hosts       = conf.seedHost.trim.split(",").sorted.mkString(",")
  private val timeOut     = conf.getTimeout
  private val socketTimeout     = conf.getSocketTimeOut
  private val rps         = conf.getRecordsPerSecond
  private val maxRecords  = conf.getMaxRecord
  private val sendKey     = conf.sendKeyEnabled
  private val compression = conf.compressionEnabled
  private val authMode    = conf.getAuthMode
  /**
   * Option turns a null result into an empty user string.
   */
  private val user        = Option(conf.getIfNotEmpty(AerospikeConfig.UserName, "")) match {
      case Some(value) => value.toString.trim
      case None => ""
  }
  /**
   * Accepts a Boolean or a String such as "true"; a String that is not a boolean makes toBoolean
   * throw IllegalArgumentException.
   */
  private val enableTls   = conf.getIfNotEmpty(AerospikeConfig.EnableTls, false)  match {
      case flag: Boolean => flag
      case flag: String => flag.toBoolean
      case None => false
    }

  override def equals(that: Any) : Boolean =
    that match {
      case that: ClientProperties => that.canEqual(this) &&
        that.hosts == hosts &&
        that.timeOut == timeOut &&
        that.socketTimeout == socketTimeout &&
        that.rps == rps &&
        that.maxRecords == maxRecords &&
        that.sendKey == sendKey &&
        that.compression == compression &&
        that.authMode == authMode &&
        that.user == user &&
        that.enableTls == enableTls
      case _ => false
    }

   private def canEqual(a: Any) : Boolean = a.isInstanceOf[ClientProperties]

   // user and enableTls are left out, so configs that differ only there get the same hash.
   // AuthMode maps to 1, 2 or 3 before the factor of 23; for example, INTERNAL adds 46.
   override def hashCode(): Int = {
    hosts.hashCode() +
      7 * timeOut +
      11 * socketTimeout +
      5 * rps +
      13 * maxRecords +
      hashCodeForBoolean(sendKey, primeNumber = 17) +
      hashCodeForBoolean(compression, primeNumber = 19) +
      23 * (authMode match {
        case AuthMode.EXTERNAL => 1
        case AuthMode.INTERNAL => 2
        case _ => 3
      })
   }

  /**
   * The password is never read; the fixed mask only marks its place.
   */
  override def toString(): String = {
    s"hosts = $hosts, " +
    s"timeout = $timeOut, " +
    s"socketTimeout = $socketTimeout, " +
    s"rps = $rps, " +
    s"maxRecords = $maxRecords, " +
    s"sendKey = $sendKey," +
    s"compression = $compression, " +
    s"authMode = $authMode, " +
    s"user = $user, " +
    s"password = ******, " +
    s"enableTls = $enableTls"
  }
}
