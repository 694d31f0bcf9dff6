package com.ralvaza.container.serialization

import com.ralvaza.connectors.{Query, SqlDbType}
import org.apache.avro.{Schema, SchemaBuilder}

import scala.collection.JavaConverters._

/**
 * The Avro record schema of a Query: a nullable field per column, in column order, typed after the
 * value that Converters.complexToPrimitive gives for the column's type.
 */
object AvroSchemaGenerator {
  def apply(query: Query): String = {
    val fields = SchemaBuilder.record("Row").fields()
    query.getColumns.asScala.foreach { column =>
      fields.name(column.getName).`type`(Schema.createUnion(Schema.create(Schema.Type.NULL), avroType(column.getSqlDbtype))).noDefault()
    }
    fields.endRecord().toString
  }

  private def avroType(sqlDbType: SqlDbType): Schema = Schema.create(SqlDbType.normalize(sqlDbType) match {
    case SqlDbType.Int | SqlDbType.SmallInt | SqlDbType.TinyInt => Schema.Type.INT
    case SqlDbType.BigInt | SqlDbType.Date | SqlDbType.DateTime | SqlDbType.DateTime2 | SqlDbType.DateTimeOffset |
         SqlDbType.SmallDateTime | SqlDbType.Time | SqlDbType.Timestamp => Schema.Type.LONG
    case SqlDbType.Float => Schema.Type.DOUBLE
    case SqlDbType.Real => Schema.Type.FLOAT
    // Decimals are stored as Converters.bigDecimalToBytes writes them.
    case SqlDbType.Decimal | SqlDbType.Money | SqlDbType.SmallMoney => Schema.Type.BYTES
    case _ => Schema.Type.STRING
  })
}
