package org.apache.spark.sql.types

import org.apache.spark.unsafe.types.UTF8String

/* User-defined type for GeoJSON values
 */
@SQLUserDefinedType(udt = classOf[GeoJSONType])
class GeoJSONType extends UserDefinedType[GeoJSONType] {

  override def sqlType: DataType = StringType

  override def serialize(obj: GeoJSONType): Int =
    obj match {
      // Every value is the singleton, so it is serialized as the constant 1.
      case GeoJSONType => 1
    }

  override def deserialize(datum: Any): GeoJSONType =
    datum match {
      // Any datum other than 1 throws a MatchError.
      case 1 => GeoJSONType
    }

  override def userClass: Class[GeoJSONType] = classOf[GeoJSONType]

  override private[spark] def asNullable: GeoJSONType = this

  private[sql] type InternalType = UTF8String

  // Utilities:
  override def defaultSize: Int = 20

  override def simpleString: String = "GeoJSONType"

}

case object GeoJSONType extends GeoJSONType
