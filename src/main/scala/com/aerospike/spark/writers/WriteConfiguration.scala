package com.aerospike.spark.writers

import org.apache.spark.sql.types._

/**
 * Defaults are an empty column name, index -1 and BinaryType.
 */
case class DigestInfo(digestColumn: String = "",
                      digestIndex: Int = -1,
                      digestType: DataType = BinaryType
                     )

/**
 * Unlike the other fields, keyType has no default and must always be passed, possibly as None.
 */
case class KeyInfo(keyColumn: String = "",
                   keyIndex: Int = -1,
                   keyType: Option[DataType],
                   nestedKey: Boolean = false
                  )

case class TTLInfo(ttlColumn: String = "", ttlIndex: Int = -1)

case class GenerationInfo(genColumn: String = "", genIndex: Int = -1)
