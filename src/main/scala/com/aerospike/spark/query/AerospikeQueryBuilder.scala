/*
 * Chooses, for one Spark partition, how to read Aerospike records for a set of pushed-down Spark
 * filters. Each filter is walked recursively to pull out keys from equality and IN tests on the
 * configured key or digest column. Any branch that cannot be reduced to keys adds a sentinel key.
 * If keys were found and no sentinel is present, build returns a batch-get query. Otherwise it
 * returns a partition query or a legacy partition scan, depending on whether the connected server
 * supports primary-index queries. The key set is mutable state that findQueryType fills and build
 * then reads, within the same call.
 */
package com.aerospike.spark.query

import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType
import com.aerospike.client.Key
import com.aerospike.spark.{AerospikeConfig, AerospikeConnection}
import com.aerospike.spark.sql.sources.v2.{AerospikePartition}
import com.aerospike.spark.utility.AerospikePartitionUtilities
import com.aerospike.spark.utility.ServerUtil

/**
 * The split is used only to test whether any extracted key lands in it; the key set handed to the
 * batch-get query is not narrowed to the split.
 */
class AerospikeQueryBuilder(val split: AerospikePartition,
                             val config: AerospikeConfig,
                             val schema: StructType,
                             val filters: Array[Filter]) extends Logging {

 /**
  * Holds keys gathered from every top-level filter. It may also hold SENTINEL_KEY, which
  * findQueryType checks before choosing a key-based query.
  */
 private val extractedPrimaryKeysFromFilters: scala.collection.mutable.Set[Key] = scala.collection.mutable.Set()

 /**
  * Opened at construction, but used only for the server feature check in build.
  */
 private val client = AerospikeConnection.getClient(config)

 private def findQueryType: QueryType = {
    logInfo(s"Spark filters passed to the connector: ${filters.mkString(" | ")}")
   
   ///////////////////////////////////////////////////////////
   // Check if query is on primary key field.
   
   // If so, return system key for the record so it can be retrieved:
   // digest, and possibly the userkey
   ///////////////////////////////////////////////////////////
   
    if ((filters != null) && (filters.nonEmpty)) {
        // Spark's top-level filters are implicitly ANDed. Each is walked from (0,0) with a fresh
        // location map, and all their keys are unioned. A sentinel from any one filter, such as a
        // top-level Not, forces a scan even if another filter yields keys. A filter yielding
        // nothing, such as a range on a non-key column, leaves the other filters' keys in place.
        filters.foreach(
           filter => filterToPredicatesPrimaryKeys(filter, config, schema)
           .foreach(extractedPrimaryKeysFromFilters += _))
        if (!extractedPrimaryKeysFromFilters.isEmpty &&
            !extractedPrimaryKeysFromFilters.contains(AerospikePartitionUtilities.SENTINEL_KEY)) {
             // Example: if keys {k1, k2} are found and only k2 falls in this split, the result is
             // NonEmpty; if neither does, the result is Empty.
             if (extractedPrimaryKeysFromFilters.filter(AerospikePartitionUtilities.keyFallsInPartition(_,split)).nonEmpty) {
                QueryType.NonEmptyPrimaryKeyQuery
            } else {
                QueryType.EmptyPrimaryKeyQuery
            }
        } else {
            // Either no keys were found or a sentinel is present, so key lookup alone cannot
            // answer the filters.
            QueryType.ScanQuery
        }
    } else {
        QueryType.ScanQuery
    }
  }
  
  /**
   * Logic to determine whether to use Aerospike Query or Scan
   */
  def build(): BaseAerospikeQuery = {
    findQueryType match {
      case QueryType.EmptyPrimaryKeyQuery | QueryType.NonEmptyPrimaryKeyQuery =>
        logInfo(s"Spark partition:${TaskContext.getPartitionId()}, querying using aerospike batch-get API")
        // Both key cases land here and pass the full key set, not only the keys that fall in this
        // split.
        AerospikeQueryWithPrimaryKey(extractedPrimaryKeysFromFilters.toSet,
                                         config,
                                         schema,
                                         filters = filters)
     case QueryType.ScanQuery =>
        // Determine if primary index queries are supported
        // If so, use new partition query strategy; otherwise use legacy version
        val primaryIndexQuerySupported : Boolean = ServerUtil.isFeatureSupported(client,ServerUtil.PrimaryIndexQuerySupportVersion)
        // This server capability check runs on every build call, using the client opened at
        // construction.
        if (primaryIndexQuerySupported) {
           logInfo("Primary-index query supported by database; using queryPartitions")
           new QueryWithAerospikeQueryPartition(split,
                                         config,
                                         schema,
                                         filters = filters)
        } else {
           logInfo("Primary-index query not supported; using legacy scanPartitions")
           new AerospikeQueryWithScanPartition(split,
                                         config,
                                         schema,
                                         filters = filters)
        }                            
     
   }
  }
  // Empty means keys were found but none belongs to this split.
  sealed abstract class QueryType

  object QueryType {

    case object EmptyPrimaryKeyQuery extends QueryType

    case object NonEmptyPrimaryKeyQuery extends QueryType

    case object ScanQuery extends QueryType

  }
  // Records a node's position in the filter tree walk: y is the depth, and x is a horizontal
  // offset (left child x-1, right child x+1). isValid says whether the node is on the key or
  // digest column or, for AND and OR, whether the combination qualifies.
  private case class Coordinate(x: Int, y: Int, columnName: String, operator: String, isValid: Boolean = true)


  // Appends loc to the bucket for its depth and creates the bucket on first use. Entries keep
  // insertion order, which the .last lookups in And and Or rely on.
  private def mapUpdate(map:scala.collection.mutable.Map[Int, scala.collection.mutable.ArrayBuffer[Coordinate]], loc: Coordinate ) {
      map.get(loc.y) match {
          case Some(prevLoc) =>
          case None => map(loc.y) = new scala.collection.mutable
          .ArrayBuffer[Coordinate]()
      }
      map(loc.y)+=loc
  }

  // Returns the keys derivable from filter, adding SENTINEL_KEY when a node cannot be reduced to
  // keys. Each node's Coordinate is recorded after its children's, so a parent reads its
  // children's validity at the next depth.
  private def filterToPredicatesPrimaryKeys(filter: Filter, config: AerospikeConfig,
                                            schema: StructType,
                                            currentX: Int = 0, currentY: Int = 0,
                                            locationMap: scala.collection.mutable.Map[Int, scala.collection.mutable.ArrayBuffer[Coordinate]] = scala.collection.mutable.Map())
  : Set[Key] = {

    //TODO Not Filter

    def isReliableNode(attr: String): Boolean = {
      // Only an exact match on the configured key or digest column name makes a node valid.
      attr match {
        case att if att == config.keyColumn => true
        case att if att == config.digestColumn => true
        case _ => false
      }
    }

    val rs = scala.collection.mutable.Set[Key]()
    val nameSpace = config.namespace
    val setName = config.readSet
    filter match {

      case EqualTo(attribute, value) =>
        // The attribute may name a nested field, such as "a.b", which Spark pushes down too.
        mapUpdate(locationMap, Coordinate(currentX, currentY,
          attribute, attribute,
          isValid = isReliableNode(attribute)))
        if (isReliableNode(attribute)) {
          // The last argument tells the conversion whether value is a digest rather than a user
          // key.
          rs += AerospikePartitionUtilities
              .convertSparkPKeyToAerospikePKeyObject(
                value,
                nameSpace,
                setName,
                (attribute == config.digestColumn))
        }
      case EqualNullSafe(attribute, value) =>
        mapUpdate(locationMap, Coordinate(currentX, currentY,
          attribute, attribute,
          isValid = isReliableNode(attribute)))
        if (isReliableNode(attribute)) {
          rs += AerospikePartitionUtilities
              .convertSparkPKeyToAerospikePKeyObject(
                value,
                nameSpace,
                setName,
                (attribute == config.digestColumn))
       }
      case IsNull(attribute) => mapUpdate(locationMap,
        Coordinate(currentX, currentY,
          attribute, attribute,
          isValid = isReliableNode(attribute)))

      case IsNotNull(attribute) => mapUpdate(locationMap, Coordinate
      (currentX, currentY, attribute,
        attribute,
        isValid = isReliableNode(attribute)))

      case And(left, right) =>
        val leftQualifiers = filterToPredicatesPrimaryKeys(left, config, schema, currentX - 1, currentY + 1, locationMap)
        val rightQualifiers = filterToPredicatesPrimaryKeys(right, config, schema, currentX + 1, currentY + 1, locationMap)
        // Each child records its Coordinate one level down (currentY + 1), at x shifted by -1 for
        // left and +1 for right, after its own subtree. A cousin subtree may record at the same
        // place earlier, so the child is the last entry at that x.
        val leftChildCoordinate = locationMap(currentY + 1).filter(_.x == currentX - 1).last
        val rightChildCoordinate = locationMap(currentY + 1).filter(_.x == currentX + 1).last
        // If both sides are invalid, as in And(name = 'a', Not(...)), the node adds a sentinel.
        // Otherwise the union below also carries any sentinel a child added, so And(Not(x), key =
        // 1) still forces a scan.
        if (!leftChildCoordinate.isValid && !rightChildCoordinate.isValid) {
          mapUpdate(locationMap, Coordinate(currentX, currentY, "AND", "AND",
          isValid = false))
          rs += AerospikePartitionUtilities.SENTINEL_KEY
        } else {
          rs ++= leftQualifiers
          rs ++= rightQualifiers
          mapUpdate(locationMap, Coordinate(currentX, currentY, "AND", "AND"))
        }
      case Or(left, right) =>
        val leftQualifiers = filterToPredicatesPrimaryKeys(left, config, schema, currentX - 1, currentY + 1, locationMap)
        val rightQualifiers = filterToPredicatesPrimaryKeys(right, config, schema, currentX + 1, currentY + 1, locationMap)
        val leftChildCoordinate = locationMap(currentY + 1).filter(_.x == currentX - 1).last
        val rightChildCoordinate = locationMap(currentY + 1).filter(_.x == currentX + 1).last
        // OR needs both sides to resolve to keys. Otherwise a row could match through the non-key
        // branch, or through a range or null check on the key column, which is valid but yields no
        // keys, so the sentinel forces a scan.
        if (leftChildCoordinate.isValid && rightChildCoordinate.isValid &&
            leftQualifiers.nonEmpty && rightQualifiers.nonEmpty) {
          // Example: Or(key = 1, key = 2) gives {1, 2}. Or(key = 1, name = 'a') falls to the else
          // branch because its right side is invalid.
          rs ++= leftQualifiers
          rs ++= rightQualifiers
          mapUpdate(locationMap, Coordinate(currentX, currentY, "OR", "OR"))
        } else {
          mapUpdate(locationMap, Coordinate(currentX, currentY, "OR", "OR",
          isValid = false))
          rs += AerospikePartitionUtilities.SENTINEL_KEY
        }

      case In(attribute, values) => mapUpdate(locationMap, Coordinate
      (currentX, currentY, attribute,
        attribute,
        isValid = isReliableNode(attribute)))
        if (isReliableNode(attribute)) {
          // map is used only to add each value. Duplicate values collapse in the set, and an empty
          // IN on the key column adds nothing yet stays valid.
          values.toList.map({
            item =>
              rs += AerospikePartitionUtilities
              .convertSparkPKeyToAerospikePKeyObject(item, nameSpace, setName,
                (attribute == config.digestColumn))
          })
        }
      // Range and string tests record validity but yield no keys. ANDed with a key equality they
      // leave its keys in use, but under OR they force a scan.
      case GreaterThan(attribute, value) => mapUpdate(locationMap,
        Coordinate(currentX, currentY, attribute, attribute,
          isValid =
            isReliableNode(attribute)))
      case GreaterThanOrEqual(attribute, value) => mapUpdate(locationMap,
        Coordinate(currentX, currentY, attribute, attribute,
          isValid = isReliableNode(attribute)))
      case StringContains(attribute, value) => mapUpdate(locationMap,
        Coordinate(currentX, currentY, attribute, attribute,
          isValid = isReliableNode(attribute)))
      case StringStartsWith(attribute, value) => mapUpdate(locationMap,
        Coordinate(currentX, currentY, attribute, attribute,
          isValid = isReliableNode(attribute)))
      case StringEndsWith(attribute, value) => mapUpdate(locationMap,
        Coordinate(currentX, currentY, attribute, attribute,
          isValid = isReliableNode(attribute)))
      case LessThan(attribute, value) => mapUpdate(locationMap,
        Coordinate(currentX, currentY, attribute, attribute,
          isValid = isReliableNode(attribute)))
      case LessThanOrEqual(attribute, value) => mapUpdate(locationMap,
        Coordinate(currentX, currentY, attribute, attribute,
          isValid = isReliableNode(attribute)))
      // Filter types not matched above, such as Not, cannot be mapped to keys, so the sentinel
      // forces a scan, and the node is recorded as invalid for its parent.
      case _ =>
        // Stored as invalid, so a parent AND whose other side is also invalid adds its own
        // sentinel, and a parent OR always falls back to a scan.
        mapUpdate(locationMap, Coordinate(currentX, currentY, "OTHER", "OTHER", isValid = false))
        rs += AerospikePartitionUtilities.SENTINEL_KEY

    }
    // Returns an immutable copy of the keys found at this node and below.
    rs.toSet

  }
  

}
