// Stand-in for the TLS loader library, written for this project from its callers.
package com.aerospike.connect.tls.config

/** Key store format, carrying the JDK KeyStore type name. */
sealed abstract class KeyStoreType(val jdkName: String) {
  override def toString: String = jdkName
}

object KeyStoreType {
  val JKS: KeyStoreType = new KeyStoreType("JKS") {}
  val PKCS12: KeyStoreType = new KeyStoreType("PKCS12") {}

  def fromString(s: String): KeyStoreType =
    Seq(JKS, PKCS12).find(_.jdkName.equalsIgnoreCase(s))
      .getOrElse(throw new IllegalArgumentException(s"Unknown key store type: $s"))
}
