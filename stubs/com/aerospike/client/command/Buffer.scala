// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers.
package com.aerospike.client.command

object Buffer {
  /** The 4 bytes at offset read as a little-endian int. */
  def littleBytesToInt(buf: Array[Byte], offset: Int): Int =
    (buf(offset) & 0xFF) | ((buf(offset + 1) & 0xFF) << 8) |
      ((buf(offset + 2) & 0xFF) << 16) | ((buf(offset + 3) & 0xFF) << 24)
}
