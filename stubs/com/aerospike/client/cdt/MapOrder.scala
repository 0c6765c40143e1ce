// Stand-in for the database client library (and its in-memory server), written for this
// project from its callers.
package com.aerospike.client.cdt

/** Order flag of a map bin; a bin built with it keeps its entries in the given order. */
sealed abstract class MapOrder(val name: String) extends Serializable {
  override def toString: String = name
}

object MapOrder {
  case object KEY_ORDERED extends MapOrder("KEY_ORDERED")
}
