// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers.
package com.aerospike.client.util

import java.io.ByteArrayOutputStream

/** Collects the bytes of an expression. */
class Packer {
  private val out = new ByteArrayOutputStream()

  /** Writes the bytes as they are, with no header. */
  def packByteArray(b: Array[Byte], offset: Int, length: Int): Unit = out.write(b, offset, length)

  def toByteArray: Array[Byte] = out.toByteArray
}
