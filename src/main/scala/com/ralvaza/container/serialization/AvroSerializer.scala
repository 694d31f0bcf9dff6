/*
 * Serializes rows into an in-memory Avro container file, using a schema generated from a Query at
 * construction, and reads such bytes back with the same schema. Callers fill records made by
 * genericRecord() and pass them to serialize, which writes them and then nulls their fields.
 */
package com.ralvaza.container.serialization

import java.io.ByteArrayOutputStream

import com.ralvaza.connectors.Query
import org.apache.avro.Schema
import org.apache.avro.file.{DataFileReader, DataFileWriter, SeekableByteArrayInput}
import org.apache.avro.generic.{GenericData, GenericDatumReader, GenericDatumWriter, GenericRecord}

import scala.collection.mutable

class AvroSerializer(tableSchema: Query) {
  val avroSchemaJson: String = AvroSchemaGenerator.apply(tableSchema)
  val avroSchema = new Schema.Parser().parse(avroSchemaJson)

  def genericRecord(): GenericData.Record = {
    new GenericData.Record(avroSchema)
  }

  def serialize(records: mutable.ListBuffer[GenericData.Record]):Array[Byte] = {
    val byteArrayStream = new ByteArrayOutputStream()
    val datumWriter = new GenericDatumWriter[GenericRecord](avroSchema)
    val dataFileWriter: DataFileWriter[GenericRecord] = new DataFileWriter[GenericRecord](datumWriter)
    dataFileWriter.create(avroSchema, byteArrayStream)
    records.foreach(dataFileWriter.append(_))
    // Closing flushes buffered blocks into the stream, so the bytes are taken only after this.
    dataFileWriter.close()
    finelizeSerializedRecords(records)
    byteArrayStream.toByteArray
  }

  def deserialize(bytes:Array[Byte]): DataFileReader[GenericRecord] = {
    val byteArrayInput = new SeekableByteArrayInput(bytes)
    val datumReader = new GenericDatumReader[GenericRecord](avroSchema)
    new DataFileReader[GenericRecord](byteArrayInput, datumReader)
  }

  // clears the field values of the already serialized records
  def finelizeSerializedRecords(records: mutable.ListBuffer[GenericData.Record]): Unit = {
    // Nulls every field by position, so the records passed in come back empty after their data is
    // written.
    for (i <- 0 until records.size) {
      val dataRow = records(i)
      for (j <- 0 until dataRow.getSchema().getFields.size()) {
        dataRow.put(j,null);
      }
    }
  }
}
