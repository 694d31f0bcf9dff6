/*
 * Writes one record through AvroSerializer and reads it back. It checks that a value of each SQL
 * type family survives the schema built from the query, with field names in column order.
 */
package com.ralvaza.container.serialization

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.sql.Timestamp

import com.ralvaza.connectors.{ColumnSchema, Query, SqlDbType}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable

class AvroSerializerTest {
  @Test def recordsRoundTripThroughTheQuerysSchema(): Unit = {
    val columns = List("id" -> SqlDbType.SmallInt, "price" -> SqlDbType.Decimal, "created" -> SqlDbType.Timestamp,
      "name" -> SqlDbType.NVarChar, "ratio" -> SqlDbType.Float, "weight" -> SqlDbType.Real, "flag" -> SqlDbType.Bit,
      "note" -> SqlDbType.VarChar)
    val serializer = new AvroSerializer(new Query(columns.map { case (name, tpe) => new ColumnSchema(name, tpe) }.asJava))
    val values = List[AnyRef](java.lang.Short.valueOf(7.toShort), new BigDecimal("-12.34"), new Timestamp(1577934245000L),
      "pear", Double.box(1.5), Float.box(2.5f), java.lang.Boolean.TRUE, null).map(Converters.complexToPrimitive)
    val record = serializer.genericRecord()
    columns.zip(values).foreach {
      // Decimal columns are BYTES, so a BigDecimal is stored in the bigDecimalToBytes form.
      case ((name, _), decimal: BigDecimal) => record.put(name, ByteBuffer.wrap(Converters.bigDecimalToBytes(decimal)))
      case ((name, _), value) => record.put(name, value)
    }

    val read = serializer.deserialize(serializer.serialize(mutable.ListBuffer(record))).next()

    assertEquals(columns.map(_._1), read.getSchema.getFields.asScala.map(_.name).toList)
    // Avro gives strings back as CharSequence and bytes as ByteBuffer, so both are turned back
    // before comparing.
    assertEquals(List(7, new BigDecimal("-12.34"), 1577934245000L, "pear", 1.5, 2.5f, "true", null), columns.map(_._1).map(read.get).map {
      case buffer: ByteBuffer => Converters.fromByteBuffer(buffer)
      case text: CharSequence => text.toString
      case other => other
    })
  }
}
