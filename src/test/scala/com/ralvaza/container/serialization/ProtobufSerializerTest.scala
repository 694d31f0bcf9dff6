/*
 * Tests ProtobufSerializedReader end to end on in-memory rows. It covers the block header, the
 * encoding of each kind of value and the text options. It also covers buffer growth, values that
 * are left out, rows that do not match the columns, and the empty result and sampleData. Rows are
 * pooled by RowsToPoolReader and each block is decoded with ProtobufBlocks, so the assertions
 * speak in field numbers.
 */
package com.ralvaza.container.serialization

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.sql.Timestamp
import java.util.TimeZone

import com.google.protobuf.CodedInputStream
import com.ralvaza.connectors.{ColumnSchema, ConnectorDataReader, Query, SqlDbType}
import com.ralvaza.container.ProtobufBlocks
import com.ralvaza.container.ProtobufBlocks.Block
import com.ralvaza.container.readers.{ConnectorReaderAdapter, ProtobufSerializedReader, RowsToPoolReader}
import com.ralvaza.shared.configuration.SerializationParameters
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ProtobufSerializerTest {
  /**
   * Builds the chain the service uses without the asynchronous fetcher: rows are pooled rowsInPool
   * at a time and then serialized.
   */
  private def reader(columns: Seq[(String, SqlDbType)], rows: Seq[Seq[AnyRef]],
                     parameters: SerializationParameters = SerializationParameters(),
                     bufferSize: Option[Int] = None, rowsInPool: Int = 1000): ProtobufSerializedReader = {
    val source = new ConnectorDataReader {
      private val remaining = rows.iterator
      private var current: Array[AnyRef] = _
      override def next(): Boolean = remaining.hasNext && { current = remaining.next().toArray; true }
      override def getValues: Array[AnyRef] = current
    }
    val query = new Query(columns.map { case (name, tpe) => new ColumnSchema(name, tpe) }.asJava)
    new ProtobufSerializedReader(new RowsToPoolReader(new ConnectorReaderAdapter(source), rowsInPool), query, bufferSize,
      serParams = parameters)
  }

  /**
   * Reads only the first block. With the default of 1000 rows a pool, all the rows of these tests
   * fit in it.
   */
  private def block(columns: Seq[(String, SqlDbType)], rows: Seq[Seq[AnyRef]],
                    parameters: SerializationParameters = SerializationParameters(), bufferSize: Option[Int] = None): Block = {
    val serialized = reader(columns, rows, parameters, bufferSize)
    serialized.next()
    ProtobufBlocks.read(ByteBuffer.wrap(serialized.getValues))
  }

  private def cell(tpe: SqlDbType, value: AnyRef, parameters: SerializationParameters = SerializationParameters()): Any =
    // The single row's field 1 holds the single column's value.
    block(List("c" -> tpe), List(List(value)), parameters).rows.head(1)

  @Test def headerCarriesVersionRowCountAndColumns(): Unit = {
    val columns = List("id" -> SqlDbType.Int, "name" -> SqlDbType.NVarChar, "price" -> SqlDbType.Money,
      "at" -> SqlDbType.DateTime2, "big" -> SqlDbType.BigInt, "ratio" -> SqlDbType.Real, "small" -> SqlDbType.TinyInt)
    // All-null rows still count in rowCount, but their records have no fields.
    val read = block(columns, List(List.fill(7)(null), List.fill(7)(null)))
    assertEquals((1, 2), (read.version, read.rowCount))
    assertEquals(List("id" -> 11L, "name" -> 14L, "price" -> 7L, "at" -> 6L, "big" -> 12L, "ratio" -> 9L, "small" -> 13L), read.columns)
    assertEquals(List(Map(), Map()), read.rows)
  }

  @Test def writesEachKindOfValue(): Unit = {
    // Int columns accept text with a zero fraction.
    assertEquals(12L, cell(SqlDbType.Int, "12.0"))
    // -12.34: magnitude 1234 in Low, sign bit and scale 2 in SignScale
    assertEquals(Map(1 -> 1234L, 3 -> 5L), cell(SqlDbType.Decimal, new BigDecimal("-12.34")))
    // A timestamp is written as a group whose field 1 holds the zigzag-encoded millis, which
    // decodeZigZag64 turns back.
    val date = cell(SqlDbType.Timestamp, new Timestamp(1577934245123L)).asInstanceOf[Map[Int, Long]]
    assertEquals((1577934245123L, 4L), (CodedInputStream.decodeZigZag64(date(1)), date(2)))
    assertEquals(1.5, cell(SqlDbType.Float, Double.box(1.5)))
    // Text in a BigInt column is parsed beyond the Int range.
    assertEquals(9876543210L, cell(SqlDbType.BigInt, "9876543210"))
  }

  @Test def textFollowsTheSerializationParameters(): Unit = {
    // maxColumnSize cuts text to that many characters. By default the whole text is written.
    assertEquals("abc", cell(SqlDbType.VarChar, "abcdef", SerializationParameters(maxColumnSize = 3)))
    assertEquals("abcdef", cell(SqlDbType.VarChar, "abcdef"))
    // Booleans are written as text, capitalized only when boolToTextCapitalized is set.
    assertEquals("True", cell(SqlDbType.Bit, java.lang.Boolean.TRUE, SerializationParameters(boolToTextCapitalized = true)))
    assertEquals("false", cell(SqlDbType.Bit, java.lang.Boolean.FALSE))
  }

  @Test def bufferGrowsWithoutLosingRows(): Unit = {
    val texts = (1 to 50).map(row => row.toString * 100)
    // Fifty rows of 100 to 200 characters far exceed the 300-byte starting buffer, so it must grow
    // several times. Every row must still come back whole and in order.
    val read = block(List("text" -> SqlDbType.Text), texts.map(List(_)), bufferSize = Some(300))
    assertEquals(texts, read.rows.map(_(1)))
    // three UTF-8 bytes a character, near the end of the buffer
    val euros = "\u20ac" * 1000
    // The string alone is 3000 bytes, more than the 2600-byte starting buffer.
    assertEquals(List(euros), block(List("text" -> SqlDbType.Text), List(List(euros)), bufferSize = Some(2600)).rows.map(_(1)))
  }

  @Test def leavesOutValuesItCannotWrite(): Unit = {
    // more than the 96 bits that Low and High hold
    assertEquals(Map(), block(List("c" -> SqlDbType.Decimal), List(List(new BigDecimal("12345678901234567890123456789012345678")))).rows.head)
    val zone = TimeZone.getDefault
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
    try {
      // Unparseable date text leaves the field out instead of failing the block. The check after
      // it shows that the default zone is left as it was set, and finally restores the zone the
      // test found.
      assertEquals(Map(), block(List("at" -> SqlDbType.DateTime), List(List("no date"))).rows.head)
      assertEquals("Asia/Tokyo", TimeZone.getDefault.getID)
    } finally TimeZone.setDefault(zone)
  }

  @Test def refusesValuesThatAreNoWholeRows(): Unit = {
    val serialized = reader(List("a" -> SqlDbType.Int, "b" -> SqlDbType.Int), List(List(Int.box(1), Int.box(2), Int.box(3))))
    serialized.next()
    // Three values against two columns pass next() and fail in getValues.
    try { serialized.getValues; fail() } catch {
      case e: Exception => assertTrue(e.getMessage.contains("Schema of the requested table has been changed"))
    }
  }

  @Test def givesEmptyRowAndSampleData(): Unit = {
    val serialized = reader(List("id" -> SqlDbType.Int), (1 to 3).map(row => List(Int.box(row))), rowsInPool = 2)
    assertArrayEquals(Array[Byte](11, 12), serialized.getEmptyResult)
    // With rowsInPool 2, the first call serializes two of the three rows. written is the number of
    // bytes used in the returned buffer.
    val (buffer, rows, written) = serialized.sampleData
    assertEquals(2, rows)
    assertEquals(List(1L, 2L), ProtobufBlocks.read(ByteBuffer.wrap(buffer, 0, written)).rows.map(_(1)))
    // the third call's next() finds the rows done; after it there is no more data
    serialized.sampleData
    serialized.sampleData
    // Once the rows are done, sampleData gives an empty array and zero counts.
    assertEquals((0, 0, 0), serialized.sampleData match { case (bytes, count, size) => (bytes.length, count, size) })
  }
}
