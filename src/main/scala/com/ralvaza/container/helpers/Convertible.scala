/*
 * Converts values of mixed runtime types into one target type. Convertible.convert matches the
 * runtime class of an Object and hands it to one of eight per-source methods, which the converter
 * objects below implement for each target. Any exception thrown by a conversion is caught, so
 * callers only ever see Some or None. DateConverter stands apart: it parses date text against a
 * list of patterns into epoch milliseconds.
 */
package com.ralvaza.container.helpers

import java.nio.ByteBuffer
import java.sql.Timestamp
import java.text.SimpleDateFormat

import org.apache.logging.log4j.LogManager

import scala.util.Try

/**
 * Implementers supply all eight from* methods. Only convert wraps them in Try, so calling a from*
 * method directly can throw.
 */
trait Convertible[T] {
  private val logger = LogManager.getLogger()

  def fromLong(value: Long): T
  def fromDouble(value: Double): T
  def fromInt(value: Integer): T
  def fromFloat(value: Float): T
  def fromString(value: String): T
  def fromBigDecimal(value: java.math.BigDecimal): T
  def fromDateTime(value: Timestamp): T
  def fromByteArray(bytes: Array[Byte]): T

  // Unknown types are converted from their string form; a null value gives None.
  def convert(value: Object): Option[T] = {
    (value match {
      case v: java.lang.Long => Try(fromLong(v))
      case v: java.lang.Double => Try(fromDouble(v))
      case v: Integer => Try(fromInt(v))
      case v: java.lang.Float => Try(fromFloat(v))
      case v: String => Try(fromString(v))
      case v: java.math.BigDecimal => Try(fromBigDecimal(v))
      case v: Timestamp => Try(fromDateTime(v))
      case v: Array[Byte] => Try(fromByteArray(v))
      // Types with no case of their own, such as a Short 5 or a Boolean true, are converted from
      // their text. "5" converts; "true" makes IntConverter throw, which yields None.
      case other => Try(fromString(other.toString))
    }).toOption
  }
}

object IntConverter extends Convertible[Integer] {
  override def fromLong(value: Long): Integer = value.toInt
  override def fromDouble(value: Double): Integer = value.toInt
  override def fromInt(value: Integer): Integer = value
  override def fromFloat(value: Float): Integer = value.toInt
  /**
   * Parsing goes through Double, so "3.9" gives 3 and "1e3" gives 1000. A Double beyond Int range
   * saturates at Int.MaxValue or Int.MinValue, and NaN gives 0.
   */
  override def fromString(value: String): Integer = value.toDouble.toInt
  override def fromBigDecimal(value: java.math.BigDecimal): Integer = value.intValue()
  override def fromDateTime(value: Timestamp): Integer = value.getTime.toInt
  /**
   * ByteBuffer reads the first four bytes big-endian and ignores any extra bytes, so bytes 0,0,1,0
   * give 256. Fewer than four bytes throws BufferUnderflowException, which convert turns into
   * None.
   */
  override def fromByteArray(bytes: Array[Byte]): Integer = ByteBuffer.wrap(bytes).getInt
}

object DoubleConverter extends Convertible[Double] {
  override def fromLong(value: Long): Double = value.toDouble
  override def fromDouble(value: Double): Double = value
  override def fromInt(value: Integer): Double = value.toDouble
  override def fromFloat(value: Float): Double = value.toDouble
  override def fromString(value: String): Double = value.toDouble
  override def fromBigDecimal(value: java.math.BigDecimal): Double = value.doubleValue()
  override def fromDateTime(value: Timestamp): Double = value.getTime.toDouble
  override def fromByteArray(bytes: Array[Byte]): Double = ByteBuffer.wrap(bytes).getDouble
}

object FloatConverter extends Convertible[Float] {
  override def fromLong(value: Long): Float = value.toFloat
  override def fromDouble(value: Double): Float = value.toFloat
  override def fromInt(value: Integer): Float = value.toFloat
  override def fromFloat(value: Float): Float = value
  override def fromString(value: String): Float = value.toFloat
  override def fromBigDecimal(value: java.math.BigDecimal): Float = value.floatValue()
  override def fromDateTime(value: Timestamp): Float = value.getTime.toFloat
  override def fromByteArray(bytes: Array[Byte]): Float = ByteBuffer.wrap(bytes).getFloat
}

object LongConverter extends Convertible[Long] {
  override def fromLong(value: Long): Long = value
  override def fromDouble(value: Double): Long = value.toLong
  override def fromInt(value: Integer): Long = value.toLong
  override def fromFloat(value: Float): Long = value.toLong
  /**
   * Like IntConverter, this parses through Double, so "42.7" gives 42.
   */
  override def fromString(value: String): Long = value.toDouble.toLong
  override def fromBigDecimal(value: java.math.BigDecimal): Long = value.longValue()
  override def fromDateTime(value: Timestamp): Long = value.getTime
  override def fromByteArray(bytes: Array[Byte]): Long = ByteBuffer.wrap(bytes).getLong
}

object StringConverter extends Convertible[String] {
  override def fromLong(value: Long): String = value.toString
  override def fromDouble(value: Double): String = value.toString
  override def fromInt(value: Integer): String = value.toString
  override def fromFloat(value: Float): String = value.toString
  override def fromString(value: String): String = value
  /**
   * toPlainString avoids exponent notation, so 1E+3 becomes "1000".
   */
  override def fromBigDecimal(value: java.math.BigDecimal): String = value.toPlainString
  /**
   * A Timestamp becomes its epoch milliseconds as text, not a formatted date.
   */
  override def fromDateTime(value: Timestamp): String = value.getTime.toString
  override def fromByteArray(bytes: Array[Byte]): String = new String(bytes, "UTF-8")
}

object BigDecimalConverter extends Convertible[java.math.BigDecimal] {
  override def fromLong(value: Long): java.math.BigDecimal = new java.math.BigDecimal(value)
  /**
   * valueOf uses Double's shortest decimal text, so 0.1 gives exactly 0.1.
   */
  override def fromDouble(value: Double): java.math.BigDecimal = java.math.BigDecimal.valueOf(value)
  override def fromInt(value: Integer): java.math.BigDecimal = new java.math.BigDecimal(value)
  /**
   * The float is widened first, so 0.1f gives 0.10000000149011612.
   */
  override def fromFloat(value: Float): java.math.BigDecimal = java.math.BigDecimal.valueOf(value.toDouble)
  override def fromString(value: String): java.math.BigDecimal = new java.math.BigDecimal(value)
  override def fromBigDecimal(value: java.math.BigDecimal): java.math.BigDecimal = value
  override def fromDateTime(value: Timestamp): java.math.BigDecimal = new java.math.BigDecimal(value.getTime)
  /**
   * The bytes are read as a big-endian long, so the result always has scale 0.
   */
  override def fromByteArray(bytes: Array[Byte]): java.math.BigDecimal = java.math.BigDecimal.valueOf(ByteBuffer.wrap(bytes).getLong)
}

/**
 * Values here are epoch milliseconds, and wrapping a number in a Timestamp and reading getTime
 * returns that same number. Unlike LongConverter, fromString uses toLong, so "1.5" throws and
 * convert yields None.
 */
object DateTimeConverter extends Convertible[Long] {
  override def fromLong(value: Long): Long = new Timestamp(value).getTime
  override def fromDouble(value: Double): Long = new Timestamp(value.toLong).getTime
  override def fromInt(value: Integer): Long = new Timestamp(value.toLong).getTime
  override def fromFloat(value: Float): Long = new Timestamp(value.toLong).getTime
  override def fromString(value: String): Long = new Timestamp(value.toLong).getTime
  override def fromBigDecimal(value: java.math.BigDecimal): Long = new Timestamp(value.longValue()).getTime
  override def fromDateTime(value: Timestamp): Long = value.getTime
  override def fromByteArray(bytes: Array[Byte]): Long = new Timestamp(ByteBuffer.wrap(bytes).getLong).getTime
}

object DateConverter {
  /**
   * The first pattern quotes Z, so it is matched as a literal character and the time is read in
   * the JVM default zone. The second pattern reads offsets such as +02:00 through XXX.
   */
  private val DefaultPatterns = List[String]("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss XXX")

  // Given patterns are tried before the defaults; the first strict parse that succeeds wins.
  def parseFromString(value: String, maybePatterns: Option[List[String]]): Option[Long] = {
    (maybePatterns.getOrElse(Nil) ::: DefaultPatterns)
      .map { fmtString => val fmt = new SimpleDateFormat(fmtString); fmt.setLenient(false); fmt }
      .flatMap { format => Try { format.parse(value).getTime() }.toOption }
      .headOption
  }
}
