/*
 * Defines the configuration keys for TLS options. Each key is built by appending a suffix to the
 * shared "aerospike.tls" prefix. Truststore and keystore settings form parallel groups of store
 * file, store password file, key password file and store type.
 */
package com.aerospike.spark

object AerospikeTLSConstants {

  /**
   * Every key below is interpolated from this prefix, so changing it renames them all.
   */
  val TlsPrefix = "aerospike.tls"

  val EnableTls: String = s"$TlsPrefix.enabletls"
  val TlsName: String = s"$TlsPrefix.tlsname"

  val TruststoreStoreFile: String = s"$TlsPrefix.truststore-store-file"
  val TruststoreStorePasswordFile: String = s"$TlsPrefix.truststore-store-password-file"
  val TruststoreKeyPasswordFile: String = s"$TlsPrefix.truststore-key-password-file"
  val TruststoreStoreType: String = s"$TlsPrefix.truststore-store-type"

  val KeystoreStoreFile: String = s"$TlsPrefix.keystore-store-file"
  val KeystoreStorePasswordFile: String = s"$TlsPrefix.keystore-store-password-file"
  val KeystoreKeyPasswordFile: String = s"$TlsPrefix.keystore-key-password-file"
  val KeystoreStoreType: String = s"$TlsPrefix.keystore-store-type"

  val TlsProtocols: String = s"$TlsPrefix.protocols"
  val TlsCiphers: String = s"$TlsPrefix.ciphers"

  val RevokedCertificates: String = s"$TlsPrefix.revokecertificates"
  val AllowedPeerNames: String =  s"$TlsPrefix.allowedpeerNames"
  val ForLoginOnly: String =  s"$TlsPrefix.forloginonly"

  val AuthMode: String = s"$TlsPrefix.authmode"

}
