package com.ralvaza.container

import java.nio.ByteBuffer

import com.google.protobuf.CodedInputStream
import org.junit.Assert.assertEquals

/**
 * Reads a block that ProtobufSerializer writes: its header, then each record's fields by number,
 * varints as Long, strings, doubles and groups as maps of their own fields.
 */
object ProtobufBlocks {
  case class Block(version: Int, rowCount: Int, columns: List[(String, Long)], rows: List[Map[Int, Any]])

  def read(bytes: ByteBuffer): Block = {
    val in = CodedInputStream.newInstance(bytes)
    val header = List(8, 16).map { tag => assertEquals(tag, in.readTag()); in.readInt32() }
    assertEquals(List(27, 11), List(in.readTag(), in.readTag()))
    val columns = groups(in).map(column => (column(1).asInstanceOf[String], column(2).asInstanceOf[Long]))
    assertEquals(11, in.readTag())
    val rows = groups(in)
    assertEquals(28, in.readTag())
    Block(header(0), header(1), columns, rows)
  }

  /** The groups of field 1 up to the end tag of the group that holds them. */
  private def groups(in: CodedInputStream): List[Map[Int, Any]] =
    Iterator.continually(in.readTag()).takeWhile(_ == 11).map(_ => fields(in, 12)).toList

  private def fields(in: CodedInputStream, endTag: Int): Map[Int, Any] =
    Iterator.continually(in.readTag()).takeWhile(_ != endTag).map { tag =>
      val field = tag >>> 3
      field -> (tag & 7 match {
        case 0 => in.readInt64()
        case 1 => in.readDouble()
        case 2 => in.readString()
        case 3 => fields(in, field << 3 | 4)
      })
    }.toMap
}
