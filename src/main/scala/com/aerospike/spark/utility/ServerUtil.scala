package com.aerospike.spark.utility

import com.aerospike.client.{AerospikeClient, Info}

object ServerUtil {

  /** The first server build that answers partition queries on the primary index. */
  val PrimaryIndexQuerySupportVersion = "6.0.0"

  private def versionParts(version: String): Seq[Int] =
    version.trim.split("[.-]").toSeq.map(part => part.takeWhile(_.isDigit)).filter(_.nonEmpty).map(_.toInt)

  private def atLeast(build: String, version: String): Boolean = {
    val (actual, wanted) = (versionParts(build), versionParts(version))
    actual.zipAll(wanted, 0, 0).find(pair => pair._1 != pair._2).forall(pair => pair._1 > pair._2)
  }

  /**
   * True when every node's build is at least the given version.
   */
  def isFeatureSupported(client: AerospikeClient, version: String): Boolean =
    client.getNodes.forall(node => atLeast(Info.request(node, "build"), version))

  /**
   * One info string per secondary index of the namespace.
   */
  def sindexList(client: AerospikeClient, namespace: String): Seq[String] =
    client.getNodes.headOption.toSeq
      .flatMap(node => Info.request(node, s"sindex-list:ns=$namespace").split(";"))
      .filter(_.trim.nonEmpty)

  /**
   * Index entries per distinct bin value: the lower, the more selective the index.
   */
  def getSindexBinValueRatioStats(client: AerospikeClient, namespace: String, indexName: String): Double =
    client.getNodes.headOption
      .map(node => Info.request(node, s"sindex-stat:ns=$namespace;indexname=$indexName"))
      .toSeq.flatMap(_.split(";"))
      .map(_.split("=", 2))
      .collectFirst { case Array("entries_per_bval", ratio) => ratio.toDouble }
      .getOrElse(Double.MaxValue)
}
