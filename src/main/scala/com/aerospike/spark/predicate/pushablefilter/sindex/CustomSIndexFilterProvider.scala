/*
 * Picks at most one secondary index for a query statement and sets its filter and index name on
 * it. Index info strings for the namespace are fetched once, at construction. setFilter keeps
 * those over the queried set and orders them by the server's bin-value-ratio statistic. It then
 * collects bins named by Spark filters that convert to Aerospike filters. The first index over
 * such a bin that yields a filter wins; otherwise any index with a bin entry is tried in the same
 * order.
 */
package com.aerospike.spark.predicate.pushablefilter.sindex

import com.aerospike.client.AerospikeClient
import com.aerospike.client.query.Statement
import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.utility.{ServerUtil, SparkFilterUtility}
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType

class CustomSIndexFilterProvider(sparkFilters: Seq[Filter],
                                 schema: StructType, config: AerospikeConfig, client: AerospikeClient)
  extends BaseSIndexFilterProvider(schema, config) {
  /**
   * Fetched once per provider instance, so setFilter on this instance works from this snapshot and
   * does not query the index list again.
   */
  val allSecondaryIndices: Seq[String] = ServerUtil.sindexList(client, config.namespace)

  override def setFilter(statement: Statement): Unit = {

    // When secondary index use is disabled, the statement is left exactly as the caller passed it.
    if (config.secondaryIndexEnabled) {

      val indices = allSecondaryIndices
        .map(index => (index, indexInfoToMap(index)))
        .filter(t => indexDefinedOverQueriedSet(t._2))
        .map(t => t._1)   // Ignore decode information

      // Ascending sort, so the lowest bin-value ratio is tried first; for ratios 5 and 2, the
      // ratio-2 index comes ahead.
      val sIDefinedOverQueriedSet: Seq[String] = indices.sortBy(x => {
            val binValueRatio = ServerUtil.getSindexBinValueRatioStats(client, indexInfoToMap(x)("ns"), indexInfoToMap(x)("indexname"))
            logInfo("index-name: " + x + ", binValueRation: " + binValueRatio)
            binValueRatio
      })

      logInfo("Secondary index string defined over the set " + config.readSet + ": " +
        sIDefinedOverQueriedSet.mkString("\n"))

      logInfo("Spark filters: " + this.sparkFilters)

      // All later matching uses this reordered list instead of the original sparkFilters.
      val notNullQueriesPushedToLast = SparkFilterUtility.pushNullFilterToLast(sparkFilters)
      logInfo("Sorted filters for secondary index filter creation " + notNullQueriesPushedToLast)
      val siEligibleBins: Seq[String] = notNullQueriesPushedToLast
        .map(sFilter => {
          val res: (Filter, Boolean) = (sFilter, toAerospikeFilter(sFilter).isDefined)
          logDebug(s"Spark filter: ${sFilter} AerospikeFilter(${sFilter}): ${res._2} ")
          res
        })
        .filter(_._2) // Keep only the filters which were converted to AerospikeFilter
        .map(m => {
          logDebug(s"Spark filter: ${m._1} eligibility: ${m._2}")
          // Undefined bin names are dropped; the same bin can come from several filters, and the
          // later toSet calls absorb these repeats.
          SparkFilterUtility.binName(m._1).filter(_.isDefined).map(_.get).toSet
        }).flatten

      logInfo(s"Secondary index eligible bins extracted from the spark filters(not in order):${siEligibleBins.toSet.mkString(",")}")

      // We're iterating in sIDefinedOverQueriedSet order performed previously.
      val infoStringsOverBins = sIDefinedOverQueriedSet
        .filter(fString =>siEligibleBins.toSet.contains(indexInfoToMap(fString).get("bin").get))

      logInfo(s"Secondary index defined over bins: ${infoStringsOverBins.mkString(", ")}")

      // Picks the first index, in ratio order, from which a filter can be extracted; the filter is
      // extracted again below when it is applied.
      val firstMatchingInfoStringOverBins = infoStringsOverBins
        .find(infoString => extractFilterUsingBinMatching(indexInfoToMap(infoString), notNullQueriesPushedToLast).isDefined)

      if (firstMatchingInfoStringOverBins.nonEmpty) {

        logInfo(s"Using secondary index ${indexInfoToMap(firstMatchingInfoStringOverBins.get)("indexname")}")
        statement.setFilter(
          extractFilterUsingBinMatching(indexInfoToMap(firstMatchingInfoStringOverBins.get), notNullQueriesPushedToLast).get
        )
        // Returning here skips the set-wide fallback.
        statement.setIndexName(indexNameFromInfoString(firstMatchingInfoStringOverBins.get))
        return
      }

      // If no secondary index string can be found using bin information then check the
      // remaining sindex strings defined over the queried set.
      val infoStringsOverSet = sIDefinedOverQueriedSet.filterNot(fString =>
        indexInfoToMap(fString).get("bin").isEmpty)

      logDebug(s"Secondary index defined over queried set ${infoStringsOverSet.mkString(", ")}")

      val firstMatchingInfoStringOverSet =
        infoStringsOverSet.find(
          infoString => extractFilterUsingBinMatching(
            indexInfoToMap(infoString), notNullQueriesPushedToLast).isDefined)

      if (firstMatchingInfoStringOverSet.nonEmpty) {

        logInfo(s"Using secondary index ${indexInfoToMap(firstMatchingInfoStringOverSet.get)("indexname")}")
        statement.setFilter(
          extractFilterUsingBinMatching(indexInfoToMap(firstMatchingInfoStringOverSet.get), notNullQueriesPushedToLast).get
        )
        statement.setIndexName(indexNameFromInfoString(firstMatchingInfoStringOverSet.get))
        return
      }

      // Reached when neither pass finds an index, so no filter or index name is set.
      logInfo("Found no appropriate secondary index for this query")

    }
  }
}
