package com.aerospike.spark

import com.aerospike.client.exp.Exp
import com.aerospike.client.exp.Expression
import com.aerospike.client.util.Packer

// Exp type that packs the bytes of an already built Expression
class ExpBytes(e: Expression) extends Exp  {
  /**
   * Read once at construction and packed as a single byte array.
   */
  val bytes = e.getBytes

  override def pack(packer: Packer): Unit = {
    packer.packByteArray(bytes, 0, bytes.length)
  }
}
