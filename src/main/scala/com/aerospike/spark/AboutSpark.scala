/*
 * Builds the connector's identifier strings. shortName strips the "aerospike-" prefix from the
 * product name. The version is read lazily from Maven pom.properties found on the classpath, and
 * the first readable file wins. appId joins the short name and version and must fit in 64 UTF-8
 * bytes.
 */
package com.aerospike.spark

import java.io.InputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Properties

import scala.util.Try
import scala.util.Using

object AboutSpark {

  private val ProductName = "aerospike-spark"
  private val MaxAppIdLength = 64

  /**
   * Evaluates to "spark".
   */
  val shortName: String = ProductName.stripPrefix("aerospike-")

  lazy val version: String = loadVersionFromPomProperties.getOrElse(ProductName)

  lazy val appId: String = {
    val value = s"$shortName-$version"
    // Being inside a lazy val, a failed check throws IllegalArgumentException on first access and
    // runs again on the next access.
    require(
      value.getBytes(UTF_8).length <= MaxAppIdLength,
      s"user-agent appId exceeds $MaxAppIdLength bytes: $value"
    )
    value
  }

  private def loadVersionFromPomProperties: Option[String] = {
    // Uses the thread's context loader, or this object's own loader when the context loader is
    // null.
    val loader = Option(Thread.currentThread().getContextClassLoader).getOrElse(getClass.getClassLoader)
    val resources = loader.getResources(
      "META-INF/maven/com.aerospike/aerospike-spark_2.13/pom.properties"
    )

    Iterator
      .continually {
        if (resources.hasMoreElements) Some(resources.nextElement()) else None
      }
      .takeWhile(_.isDefined)
      .flatten
      .flatMap { url =>
        // A resource that fails to open or parse is skipped, and the search goes on.
        Try(readVersion(url.openStream())).toOption
      }
      .find(_.nonEmpty)
  }

  private def readVersion(stream: InputStream): String = {
    val properties = new Properties()
    Using.resource(stream) { input =>
      properties.load(input)
      // A missing or blank version yields ProductName, which is non-empty, so find stops at the
      // first readable file even without a version key.
      Option(properties.getProperty("version"))
        .map(_.trim)
        .filter(_.nonEmpty)
        .getOrElse(ProductName)
    }
  }
}
