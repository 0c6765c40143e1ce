// Stand-in for the TLS loader library, written for this project from its callers.
package com.aerospike.connect.tls.config

import java.math.BigInteger
import java.util

/** TLS settings; allowedPeerNames, keyStore, ciphers and revokedCertificates may be null. */
class TlsServerConfig(val port: Int, val allowedPeerNames: util.Set[String],
                      val keyStore: KeyStoreConfig, val trustStore: KeyStoreConfig,
                      val protocols: util.Set[String], val ciphers: util.Set[String],
                      val revokedCertificates: util.List[BigInteger])
