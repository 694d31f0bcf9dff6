/*
 * Serializes each pool of rows from an inner reader into protobuf bytes, with one value per schema
 * column. getValues flattens the pool, splits it into rows by the column count, and feeds the rows
 * one at a time to a ProtobufSerializer between an initialize call and an end-tag call before
 * returning its bytes. The serializer shares the recycling queue, and its buffer size defaults to
 * its chunk constant. close releases the serializer's writer and buffer before closing the inner
 * reader.
 */
package com.ralvaza.container.readers

import java.util.concurrent.LinkedBlockingQueue

import com.ralvaza.shared.configuration.SerializationParameters
import com.ralvaza.connectors.Query
import com.ralvaza.connectors.SqlDbType
import com.ralvaza.container.serialization._
import org.apache.logging.log4j.LogManager

import scala.collection.JavaConversions._

class ProtobufSerializedReader(reader: DataReader[Array[Array[Object]]],
                               tableSchema: Query,
                               bufferSize: Option[Int] = None,
                               recyclingBuffers: LinkedBlockingQueue[Array[Byte]] = new LinkedBlockingQueue[Array[Byte]](),
                               serParams: SerializationParameters) extends DataReader[Array[Byte]] {

  private val serializer = new ProtobufSerializer(tableSchema, bufferSize.getOrElse[Int](ProtobufSerializer.SERIALIZATION_BUFFER_CHUNK_SIZE), recyclingBuffers, serParams)
  private val columns = tableSchema.getColumns.toList.toArray

  private var vHasNext: Boolean = true
  private var currentChunkNumRows: Int = 0

  // scalastyle:off
  private val sqlDbTypeToPSMType = Map[SqlDbType, String](
    SqlDbType.Int -> "Int",
    SqlDbType.SmallInt -> "Int",
    SqlDbType.TinyInt -> "Int",
    SqlDbType.BigInt -> "BigInt",
    SqlDbType.Float -> "Float",
    SqlDbType.Real -> "Real", // 32-bit floating-point number.
    SqlDbType.Variant -> "Text",
    SqlDbType.Xml -> "Text",
    SqlDbType.VarChar -> "Text",
    SqlDbType.Text -> "Text",
    SqlDbType.NVarChar -> "Text",
    SqlDbType.NText -> "Text",
    SqlDbType.NChar -> "Text",
    SqlDbType.Char -> "Text",
    SqlDbType.UniqueIdentifier -> "Text",
    SqlDbType.Bit -> "Text",
    SqlDbType.Decimal -> "Decimal",
    SqlDbType.Timestamp -> "Date-Time")

  val logger = LogManager.getLogger

  override def hasNext(): Boolean = {
    vHasNext
  }

  override def next(): Boolean = {
    vHasNext = reader.next()
    vHasNext
  }

  override def getValues: Array[Byte] = {

    val values = reader.getValues

    val flattenValues = values.flatten
    val numObjectPerRow = columns.length
    // The values must divide evenly into rows: with 3 columns, 6 values give 2 rows, while 7
    // values throw.
    if (flattenValues.length % numObjectPerRow != 0) {
      throw new Exception("Schema of the requested table has been changed. Please update your model.")
    }
    val dataRowRecords = new java.util.ArrayList[Object]()
    currentChunkNumRows = flattenValues.length / numObjectPerRow
    // The writer and buffer are sized for this chunk's row count before any row is handled.
    serializer.InitializeProtoWriterAndDataBuffer(currentChunkNumRows)
    var overallValueIndex = 0
    for( currentRowIndex <- 0 until currentChunkNumRows) {
      for(currentColumnIndex <- 0 until numObjectPerRow) {
        // For row r and column c this reads flat index r times the column count plus c; the one
        // list is reused and is cleared after each row.
        dataRowRecords.add(flattenValues(overallValueIndex))
        overallValueIndex += 1
      }
      serializer.HandleDataRow(dataRowRecords)
      dataRowRecords.clear()
    }
    serializer.SetRowsEndTags()
    // release references to the row values once serialized
    (0 to flattenValues.length - 1).map(flattenValues(_) = null)

    serializer.GetSerializedBytes()
  }

  def getEmptyResult: Array[Byte] = {
    serializer.getEmptyDataRow();
  }

  override def close(): Unit = {
    serializer.DeinitializeProtoWriterAndDataBuffer()
    reader.close()
  }

  /**
   * Advances once and serializes one chunk, returning the serializer's whole buffer, the chunk's
   * row count, and the bytes written, which is the buffer length minus the writer's space left.
   * With no more data it returns an empty array and two zeros.
   */
  def sampleData: (Array[Byte], Int, Int) = {
    if(hasNext()) {
      next()
      getValues
      (serializer.SerializationBuffer, currentChunkNumRows, serializer.SerializationBuffer.length - serializer.getProtoWriterSpaceLeft)
    } else {
      (Array.empty[Byte], 0, 0)
    }
  }

}
