/*
 * Maps JDBC and Java values to simpler forms for serialization, and packs BigDecimal values into
 * bytes and back. bigDecimalToBytes and fromByteBuffer share one layout: a four-byte little-endian
 * scale, then the unscaled value as big-endian two's complement.
 */
package com.ralvaza.container.serialization

import java.io.StringWriter
import java.math.{BigDecimal, BigInteger}
import java.nio.{ByteBuffer, ByteOrder}
import java.sql.{Blob, Clob, Date, Time, Timestamp}
import java.util.{Date => UtilDate}

import org.apache.commons.io.IOUtils
import org.apache.logging.log4j.LogManager

import scala.util.{Failure, Success, Try}

object Converters {
  private val CALENDAR_MIN_VAL = -12244089600L
  val logger = LogManager.getLogger
  def bigDecimalToBytes(num: BigDecimal): Array[Byte] = {
    val sig: BigInteger = num.unscaledValue()
    val scale: Int = num.scale()
    val bscale: Array[Byte] =  ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(scale).array()
    // For example, 1.5 has unscaled value 15 and scale 1, which gives the bytes 01 00 00 00 0F.
    val bsig: Array[Byte] = sig.toByteArray
    val buffer = new Array[Byte](bscale.length + bsig.length)
    System.arraycopy(bscale, 0, buffer, 0, bscale.length)
    System.arraycopy(bsig, 0, buffer, bscale.length, bsig.length)
    return buffer
  }

  def fromByteBuffer(byteBuffer: ByteBuffer): BigDecimal = {
    if (byteBuffer == null) {
      return null
    }
    // Sets the buffer's own byte order, then reads it from its current position: the scale comes
    // first, and all remaining bytes form the unscaled value.
    val scale = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt()
    val bibytes = new Array[Byte](byteBuffer.remaining)
    byteBuffer.get(bibytes, 0, byteBuffer.remaining)
    val bi = new BigInteger(bibytes)
    return new BigDecimal(bi, scale)
  }

  private def convertFromCLOB(clob: Clob): Object = {
    val t = Try {
      val in = clob.getCharacterStream()
      val writer = new StringWriter()
      try IOUtils.copy(in, writer) finally in.close()
      writer.toString()
    }
    t match {
      case Success(s) => s
      case Failure(e) => logger.error(s"Failed to read CLOB: ${e.getMessage}")
        null
    }
  }

  private def convertFromBLOB(blob: Blob): Object = {
    val t = Try {
      val blobLength = blob.length().toInt
      // JDBC Blob positions start at 1, so this reads the whole value.
      blob.getBytes(1, blobLength)
    }
    t match {
      case Success(s) => s
      case Failure(e) => logger.error(s"Failed to read BLOB: ${e.getMessage}")
        null
    }
  }

  /**
   * Read failures in a CLOB or BLOB are logged and give null. Infinite floats also become null,
   * booleans become "true" or "false", Short and Byte widen to Integer, BigInteger becomes its
   * decimal string, and unmatched types are returned unchanged.
   */
  def complexToPrimitive(obj: Object): Object = {
    obj match {
      case null => null
      case int: Integer => int
      case lng: java.lang.Long => lng
      case f: java.lang.Float => if (f.isInfinite()) null else f
      case d: java.lang.Double => if (d.isInfinite()) null else d
      case s: String => s
      case c: Character => java.lang.String.valueOf(c)
      // All date and time types become epoch milliseconds as a Long.
      case t: Timestamp => Long.box(t.getTime())
      case t: Time => Long.box(t.getTime())
      case d: Date => Long.box(d.getTime())
      case d: UtilDate=> Long.box(d.getTime())
      case bd: BigDecimal => bd
      case b: java.lang.Boolean => if (b) "true" else "false"
      case sh: java.lang.Short => Int.box(sh.toInt)
      case byte: java.lang.Byte => Int.box(byte.toInt)
      case clb: Clob => convertFromCLOB(clb)
      case blb: Blob => convertFromBLOB(blb)
      case bi: BigInteger => bi.toString()
      case _ => obj
    }
  }
}
