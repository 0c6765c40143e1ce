/*
 * Holds four vals that alias the client's secondary-index collection types one to one, adding no
 * conversion or state.
 */
package com.aerospike.spark.predicate.pushablefilter.sindex

import com.aerospike.client.query.IndexCollectionType

/**
 * Exposes the client's IndexCollectionType values under this package.
 */
object SIndexCollectionType {

  /**
   * DEFAULT indexes a bin's scalar value, while the other three index elements inside list bins,
   * map keys or map values.
   */
  val DEFAULT: IndexCollectionType = IndexCollectionType.DEFAULT
  val LIST: IndexCollectionType = IndexCollectionType.LIST
  val MAPKEYS: IndexCollectionType = IndexCollectionType.MAPKEYS
  val MAPVALUES: IndexCollectionType = IndexCollectionType.MAPVALUES
}
