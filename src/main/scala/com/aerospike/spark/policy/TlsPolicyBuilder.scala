/*
 * Builds an Aerospike client TlsPolicy from the connector's configuration properties when TLS is
 * enabled, and returns null otherwise. getTlsPolicy is the entry point and calls
 * constructTlsPolicy. That method gathers the TLS-prefixed properties, requires a truststore, and
 * adds a keystore only when its store-file and password-file keys are both present. It then reads
 * the protocols, ciphers, revoked certificate serials, allowed peer names and the login-only flag,
 * and passes a TlsServerConfig to TlsContextLoader to create the SSL context stored in the policy.
 */
package com.aerospike.spark.policy

import java.io.File
import java.math.BigInteger
import java.util

import com.aerospike.client.policy.TlsPolicy
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.{KeyStoreConfig, KeyStoreType, TlsServerConfig}
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.converters.TypeConverter
import org.apache.spark.internal.Logging

class TlsPolicyBuilder(private val config: AerospikeConfig) extends Logging {

  import com.aerospike.spark.AerospikeTLSConstants._

  /**
   * Constructs [[TlsPolicy]] from config
   *
   * @return constructed [[TlsPolicy]]
   */
  private def constructTlsPolicy(): TlsPolicy = {

    val trustStorePrefix: String = TlsPrefix + ".truststore"
    val trustStoreMandatoryProperties = Set(TruststoreStoreFile, TruststoreStorePasswordFile)
    // Keeps only non-null, non-empty keys that start with TlsPrefix, and drops the EnableTls
    // switch itself.
    val tlsPropertyMap: Predef.Map[String, Any] =
      config.properties.filter(tuple => {
        val key = Option(tuple._1).getOrElse("")
        !key.isEmpty && key.startsWith(TlsPrefix) && !key.equals(EnableTls)
      })
        .toMap

    // Throws when either truststore key is absent; keys with blank values pass this check and
    // become null files in constructStore.
    if (trustStoreMandatoryProperties.intersect(tlsPropertyMap.keySet).size != trustStoreMandatoryProperties.size)
      throw new IllegalArgumentException(
        s"Please check if mandatory TLS truststore properties are provided; found: $tlsPropertyMap  needed:" +
          s" $trustStoreMandatoryProperties are provided")

    val trustStoreMap = tlsPropertyMap.filter(tuple => tuple._1.startsWith(trustStorePrefix))
    // constructStore always returns Some, so the require below cannot fail once this line is
    // reached.
    val trustStore: Option[KeyStoreConfig] = constructStore(propMap = trustStoreMap, keystorePrefix = trustStorePrefix)
    require(trustStore.isDefined, "Truststore must be non empty")

    val keyStorePrefix: String = TlsPrefix + ".keystore"
    val keystoreMandatoryProperties = Set(KeystoreStoreFile, KeystoreStorePasswordFile)
    val keyStoreMap: Predef.Map[String, Any] = tlsPropertyMap.filter(tuple => tuple._1.startsWith(keyStorePrefix))
    // Constructing keystore is optional, validate mandatory properties
    val keyStore: Option[KeyStoreConfig] =
    // The keystore is skipped when either key is missing, and any Throwable while building it is
    // logged and replaced by None, so construction continues without a keystore.
    if (keyStoreMap.keySet.intersect(keystoreMandatoryProperties).size != keystoreMandatoryProperties.size) {
      None
    } else {
      try {
        constructStore(propMap = keyStoreMap, keystorePrefix = keyStorePrefix)
      } catch {
        case _: Throwable =>
          logWarning("Can't construct keystore object, trying without it")
          None
      }
    }

    // Refine other properties
    val sslPort = config.get(AerospikeConfig.SeedHost).toString.split(",")(0).split(":")(1).toInt
    val protocols = tlsProtocol
    // A null or blank value leaves ciphers as None, so the policy keeps its own default ciphers.
    // List items are not trimmed after splitting.
    val ciphers = config.properties.get(TlsCiphers) match {
      case Some(cipherList) =>
        if (Option(cipherList).getOrElse("").toString.trim.nonEmpty) {
          Some(TypeConverter.convertScalaSetToJavaSet(cipherList.toString.trim()
            .split(",")
            .toSet))
        }
        else None
      case _ => None
    }

    // Each comma-separated item is parsed as a decimal BigInteger: "123,456" gives [123, 456], and
    // a non-numeric item throws NumberFormatException.
    val revokeCertificates = config.properties.get(RevokedCertificates) match {
      case Some(certificates) =>
        if (!certificates.toString.trim.isEmpty) {
          Some(TypeConverter.convertScalaListToJavaList(certificates.toString.trim()
            .split(",")
            .map(cert => new BigInteger(cert))
            .toList))
        }
        else None
      case _ => None
    }

    val allowedPeerNames = config.properties.get(AllowedPeerNames) match {
      case Some(peers) =>
        if (Option(peers).getOrElse("").toString.trim.nonEmpty) {
          Some(TypeConverter.convertScalaSetToJavaSet(peers.toString.trim()
            .split(",")
            .toSet))
        }
        else None
      case _ => None
    }

    // Options that are absent are passed as null.
    val tlsServerConfig = new TlsServerConfig(
      sslPort, allowedPeerNames.orNull,
      keyStore.orNull, trustStore.orNull, protocols.get, ciphers.orNull, revokeCertificates.orNull)

    val sslContext = TlsContextLoader.INSTANCE.createSSLContext(tlsServerConfig)

    // A non-blank value must be "true" or "false", ignoring case, or toBoolean throws; a missing
    // or blank value means false.
    val logInOnly = config.properties.get(ForLoginOnly) match {
      case Some(x) =>
        if (Option(x).getOrElse("").toString.trim.nonEmpty) {
          x.toString.trim.toBoolean
        }
        else false
      case _ => false
    }

    val tlsPolicy = new TlsPolicy()
    tlsPolicy.context = sslContext
    // Calling get is sound because tlsProtocol always returns Some.
    tlsPolicy.protocols = protocols.get.toArray(new Array[String](protocols.get.size()))
    if (ciphers.isDefined)
      tlsPolicy.ciphers = ciphers.get.toArray(new Array[String](ciphers.get.size))
    if (revokeCertificates.isDefined)
      tlsPolicy.revokeCertificates = revokeCertificates.get.toArray(new Array[BigInteger](revokeCertificates.get.size))
    tlsPolicy.forLoginOnly = logInOnly

    tlsPolicy
  }

  /**
   * Falls back to the single protocol TLSv1.2 when the key is missing or its value is blank.
   */
  private def tlsProtocol: Some[util.Set[String]] = {
    config.properties.get(TlsProtocols) match {
      case Some(protocolList) =>
        if (!protocolList.toString.trim.isEmpty) {
          Some(TypeConverter.convertScalaSetToJavaSet(protocolList.toString.trim()
            .split(",")
            .toSet))
        }
        else Some(TypeConverter.convertScalaSetToJavaSet(Set("TLSv1.2")))
      case _ => Some(TypeConverter.convertScalaSetToJavaSet(Set("TLSv1.2")))
    }
  }

  /**
   * Reads keys formed by appending fixed suffixes to the prefix, such as prefix + "-store-file".
   * Blank values become null files, the store type defaults to JKS, and the result is always Some.
   */
  private def constructStore(propMap: Map[String, Any],
                             keystorePrefix: String
                            ): Option[KeyStoreConfig] = {
    val storeFileKey: String = keystorePrefix + "-store-file"
    val storeFile = propMap.get(storeFileKey) match {
      case Some(x) => if (!x.toString.trim.isEmpty) Some(new File(x.toString.trim)) else None
      case _ => None
    }

    val storePasswordFile = propMap.get(keystorePrefix + "-store-password-file") match {
      case Some(x) => if (!x.toString.trim.isEmpty) Some(new File(x.toString.trim)) else None
      case _ => None
    }

    val passwordFileKey: String = keystorePrefix + "-key-password-file"
    val keyPasswordFile = propMap.get(passwordFileKey) match {
      case Some(x) => if (!x.toString.trim.isEmpty) Some(new File(x.toString.trim)) else None
      case _ => None
    }

    val storeTypeKey: String = keystorePrefix + "-store-type"
    val keyStoreStoreType = propMap.get(storeTypeKey) match {
      case Some(x) => if (!x.toString.trim.isEmpty) {
        Some(KeyStoreType.fromString(x.toString.trim))
      } else Some(KeyStoreType.JKS)
      case _ => Some(KeyStoreType.JKS)
    }

    Some(new KeyStoreConfig(storeFile.orNull, storePasswordFile.orNull,
      keyPasswordFile.orNull, keyStoreStoreType.orNull))
  }

  /**
   * Returns [[TlsPolicy]] object constructed from config
   *
   * @return constructed [[TlsPolicy]]
   */
  def getTlsPolicy: TlsPolicy = {
    // Callers receive null when TLS is disabled and must check for it before use.
    if (config.tlsEnabled) constructTlsPolicy()
    else null
  }
}

object TlsPolicyBuilder {
  /**
   * Creates a new builder on each call and does not validate the config until getTlsPolicy runs.
   */
  def apply(config: AerospikeConfig): TlsPolicyBuilder = new TlsPolicyBuilder(config)
}
