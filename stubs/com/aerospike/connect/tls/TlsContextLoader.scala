// Stand-in for the TLS loader library, written for this project from its callers.
package com.aerospike.connect.tls

import java.io.{File, FileInputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import scala.jdk.CollectionConverters._

import com.aerospike.connect.tls.config.{KeyStoreConfig, TlsServerConfig}

class TlsContextLoader {

  /** Builds an SSLContext from the trust store and the optional key store of the config. */
  def createSSLContext(config: TlsServerConfig): SSLContext = {
    require(config.trustStore != null, "Trust store config must be given")
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(loadStore(config.trustStore))
    val keyManagers = Option(config.keyStore).map { ks =>
      val keyPassword = readPassword(Option(ks.keyPasswordFile).getOrElse(ks.storePasswordFile))
      val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      try kmf.init(loadStore(ks), keyPassword)
      catch {
        case e: Exception => throw new IllegalArgumentException(s"Cannot read keys from ${ks.storeFile}: $e", e)
      }
      kmf.getKeyManagers
    }
    val protocols = Option(config.protocols).map(_.asScala.toSeq.sorted).getOrElse(Seq.empty)
    val context = SSLContext.getInstance(protocols.headOption.getOrElse("TLS"))
    context.init(keyManagers.orNull, tmf.getTrustManagers, null)
    context
  }

  private def loadStore(ks: KeyStoreConfig): KeyStore = {
    require(ks.storeFile != null, "Key store file must be given")
    val password = readPassword(ks.storePasswordFile)
    val store = KeyStore.getInstance(ks.storeType.jdkName)
    try {
      val in = new FileInputStream(ks.storeFile)
      try store.load(in, password) finally in.close()
    } catch {
      case e: Exception => throw new IllegalArgumentException(s"Cannot open key store ${ks.storeFile}: $e", e)
    }
    store
  }

  private def readPassword(file: File): Array[Char] = {
    require(file != null, "Password file must be given")
    try new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8).trim.toCharArray
    catch {
      case e: Exception => throw new IllegalArgumentException(s"Cannot read password file $file: $e", e)
    }
  }
}

object TlsContextLoader {
  val INSTANCE = new TlsContextLoader
}
