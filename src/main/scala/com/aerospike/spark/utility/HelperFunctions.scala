package com.aerospike.spark.utility

import java.net.InetAddress

import scala.util.Try

object HelperFunctions {

  def getMachineName: String = Try(InetAddress.getLocalHost.getHostName).getOrElse("unknown")

  /**
   * A digest's hex string, two digits a byte, to its bytes.
   */
  def hex2ByteArray(hex: String): Array[Byte] =
    hex.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray
}
