package com.aerospike.spark.predicate.pushablefilter.sindex

import com.aerospike.client.query.{ Filter => AerospikeFilter }
import scala.util.{ Failure, Success, Try }
import org.apache.spark.internal.Logging
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType
import com.aerospike.client.query.Statement
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import com.aerospike.spark.AerospikeConfig._
import com.aerospike.spark.utility.ServerUtil
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

/**
 * Chooses a secondary index filter either from a JSON filter in the config or from the pushed
 * Spark filters matched against the configured index.
 */
class UserProvidedSIndexFilterProvider(sFilters: Seq[Filter],
                                       schema: StructType,
                                       config: AerospikeConfig)
  extends BaseSIndexFilterProvider(schema, config)
    with Logging {

  /**
   * User can provide expression in config as `filter=<json of filter>`,
   *    following constraints must be satisfied:
   *      index must be present over the bin specified by `json filter`
   * Otherwise, Exception will be thrown and job will be aborted.
   *
   * User may provide index name as option : `indexName=<index name>`
   *
   * Note: at a time, only one filter is pushed down.
   */
  override def setFilter(statement: Statement): Unit = {

    val indexName: String = config.get(SecondaryIndex).toString
    // A missing or empty filter option becomes "", which sends the query down the server index
    // lookup branch below.
    val sideChannelFilter: String = config.getIfNotEmpty(PushDownFilter, "").toString

    //if side channel filter is specified
    if (sideChannelFilter.nonEmpty) {
      val filter = UserProvidedSIndexFilterProvider.buildPushableFilter(config.get(PushDownFilter).toString)
      // Checked after parsing, so an empty index name aborts the job even when the JSON filter is
      // valid.
      require(indexName.nonEmpty,
        s"provided index name=$indexName for side channel filter must be non empty")

      if (filter.isDefined) {
        statement.setFilter(filter.get)
        statement.setIndexName(indexName)
      } else {
        logWarning(s"Can't construct secondary index query for index=$indexName,"+
          s" filter:$sideChannelFilter")
      }
    } else {
      // The configured index must appear in the namespace's server index list; otherwise the
      // require below aborts the job and lists the indices found.
      val allSecondaryIndices = ServerUtil.sindexList(AerospikeConnection.getClient(config),
        config.namespace)
      val userSecondaryIndexInfoString: Option[String] = allSecondaryIndices
        .find(str => {
          val featureMap = indexInfoToMap(str)
          // look if a given index is present output of query sindex
          featureMap.contains("indexname") &&
            featureMap("indexname") == indexName
        })

      require(userSecondaryIndexInfoString.isDefined,
        s"can't find the specified index in database," +
          s" found indices are:$allSecondaryIndices")

      val featureMap = indexInfoToMap(userSecondaryIndexInfoString.get)

      // check if filter can be constructed over bins
      val filterUsingIndexOverBin = extractFilterUsingBinMatching(featureMap, sFilters)
      // If neither match yields a filter or the index name is empty, the statement is left
      // unchanged.
      if (filterUsingIndexOverBin.nonEmpty && indexName.nonEmpty) {
        // set the filter on statement
        statement.setFilter(filterUsingIndexOverBin.get)
        statement.setIndexName(indexName)
      } else {
        val filterUsingIndexOverSet = extractFilterUsingBinMatching(featureMap, sFilters)
        if (filterUsingIndexOverSet.nonEmpty && indexName.nonEmpty) {
          // set the filter on statement
          statement.setFilter(filterUsingIndexOverSet.get)
          statement.setIndexName(indexName)
        }
      }
    }

  }

}

object UserProvidedSIndexFilterProvider extends Logging {
  /**
   * Tries the equal, contains and range shapes in that order, and the first that parses wins.
   * Earlier failures log at debug, and only when all three fail is an error logged and None
   * returned.
   */
  def buildPushableFilter(jsonFilter: String): Option[AerospikeFilter] = {
    val mapper = new ObjectMapper(new JsonFactory)
    mapper.registerModule(DefaultScalaModule)
    Try(mapper.readValue(jsonFilter, classOf[EqualJsonFilter]).filter) match {
      case Failure(exception) =>
        logDebug(s"can't build equal filter from jsonFilter: $jsonFilter", exception)
        Try(mapper.readValue(jsonFilter, classOf[ContainsJsonFilter]).filter) match {
          case Failure(exception) =>
            logDebug(s"can't build contains filter from jsonFilter: $jsonFilter", exception)
            Try(mapper.readValue(jsonFilter, classOf[RangeJsonFilter]).filter) match {
              case Failure(exception) =>
                logError(s"can't build filter from jsonFilter: $jsonFilter", exception)
                None
              case Success(rangeFilter) =>
                logInfo(s"Constructed range filter from jsonFilter: $jsonFilter")
                rangeFilter
            }

          case Success(containsFilter) =>
            logInfo(s"Constructed contains filter from jsonFilter: $jsonFilter")
            containsFilter
        }

      case Success(equalFilter) =>
        logInfo(s"Constructed equal filter from jsonFilter:$jsonFilter")
        equalFilter
    }
  }
}
