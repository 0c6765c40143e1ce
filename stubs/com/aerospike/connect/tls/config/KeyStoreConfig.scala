// Stand-in for the TLS loader library, written for this project from its callers.
package com.aerospike.connect.tls.config

import java.io.File

/** Location and passwords of a key store; keyPasswordFile may be null. */
class KeyStoreConfig(val storeFile: File, val storePasswordFile: File,
                     val keyPasswordFile: File, val storeType: KeyStoreType)
