/*
 * Checks the value conversions the serializers rely on. It covers decimals to bytes and back, and
 * JDBC and boxed values turned into the primitives Avro and protobuf write. It also covers the
 * typed converters, which give None on values they cannot take, and the date parsers with their
 * pattern lists, per-column format cache and error messages.
 */
package com.ralvaza.container.helpers

import java.math.{BigDecimal, BigInteger}
import java.nio.ByteBuffer
import java.sql.Timestamp
import java.time.{LocalDate, LocalDateTime, ZoneId}
import javax.sql.rowset.serial.{SerialBlob, SerialClob}

import com.ralvaza.container.serialization.Converters
import org.junit.Assert._
import org.junit.Test

class ValueConversionTest {
  @Test def decimalsRoundTripThroughBytes(): Unit = {
    assertArrayEquals(Array[Byte](2, 0, 0, 0, 0x7B), Converters.bigDecimalToBytes(new BigDecimal("1.23")))
    // The unscaled value has 24 digits, more than a Long holds, and it is negative, so the round
    // trip through fromByteBuffer is checked beyond the long range.
    val decimal = new BigDecimal("-98765432109876543210.0123")
    assertEquals(decimal, Converters.fromByteBuffer(ByteBuffer.wrap(Converters.bigDecimalToBytes(decimal))))
  }

  @Test def complexValuesBecomePrimitives(): Unit = {
    // Timestamps and SQL dates become their epoch millis as a Long.
    assertEquals(1577934245000L, Converters.complexToPrimitive(new Timestamp(1577934245000L)))
    assertEquals(86400000L, Converters.complexToPrimitive(new java.sql.Date(86400000L)))
    // Infinities become null, while NaN stays a Double, as the isNaN check shows.
    assertNull(Converters.complexToPrimitive(Double.box(Double.PositiveInfinity)))
    assertNull(Converters.complexToPrimitive(Float.box(Float.NegativeInfinity)))
    assertTrue(Converters.complexToPrimitive(Double.box(Double.NaN)).asInstanceOf[Double].isNaN)
    // Booleans become text, and Short and Byte widen to Int.
    assertEquals("true", Converters.complexToPrimitive(java.lang.Boolean.TRUE))
    assertEquals(Int.box(-3), Converters.complexToPrimitive(java.lang.Short.valueOf("-3")))
    assertEquals(Int.box(7), Converters.complexToPrimitive(java.lang.Byte.valueOf("7")))
    // LOBs are read out whole: a Clob becomes its String and a Blob its bytes. A BigInteger
    // becomes its decimal string.
    assertEquals("clob text", Converters.complexToPrimitive(new SerialClob("clob text".toCharArray)))
    assertArrayEquals(Array[Byte](1, 2, 3), Converters.complexToPrimitive(new SerialBlob(Array[Byte](1, 2, 3))).asInstanceOf[Array[Byte]])
    assertEquals("123456789012345678901234567890", Converters.complexToPrimitive(new BigInteger("123456789012345678901234567890")))
  }

  @Test def convertiblesConvertEachKindOrGiveNone(): Unit = {
    // The fraction of text is dropped, so 3.7 gives 3. Four bytes are read big-endian, so 0, 0, 1,
    // 0 gives 256. A Long keeps only its low 32 bits: 4294967297 is 2^32 + 1, which gives 1.
    assertEquals(Some(3), IntConverter.convert("3.7"))
    assertEquals(Some(256), IntConverter.convert(Array[Byte](0, 0, 1, 0)))
    assertEquals(Some(1), IntConverter.convert(Long.box(4294967297L)))
    assertEquals(Some(2.5), DoubleConverter.convert(new BigDecimal("2.5")))
    assertEquals(Some(1.5f), FloatConverter.convert(Double.box(1.5)))
    assertEquals(Some(1000L), LongConverter.convert(new Timestamp(1000L)))
    assertEquals(Some(2.0), DoubleConverter.convert(Int.box(2)))
    // Float to Long drops the fraction, so 2.9 gives 2. BigDecimal 1E+3 is written in plain form
    // as 1000, and bytes decode as UTF-8.
    assertEquals(Some(2L), LongConverter.convert(Float.box(2.9f)))
    assertEquals(Some("1000"), StringConverter.convert(new BigDecimal("1E+3")))
    assertEquals(Some("h\u00e9llo"), StringConverter.convert("h\u00e9llo".getBytes("UTF-8")))
    // Double 0.1 gives BigDecimal 0.1 with scale 1, not the exact binary value of the double, so
    // the conversion goes through the double's shortest text.
    assertEquals(Some(new BigDecimal("0.1")), BigDecimalConverter.convert(Double.box(0.1)))
    // DateTimeConverter takes whole-number text as millis but refuses fractional text.
    assertEquals(Some(42L), DateTimeConverter.convert("42"))
    // None is given for unparseable text, for a Boolean asked to become an Int and for null.
    assertEquals(None, IntConverter.convert("twelve"))
    assertEquals(None, DateTimeConverter.convert("1.5"))
    assertEquals(None, IntConverter.convert(java.lang.Boolean.TRUE))
    assertEquals(None, LongConverter.convert(null))
  }

  @Test def dateConverterTriesGivenPatternsThenDefaults(): Unit = {
    // Expected values are computed in the JVM's default zone, so the test holds in any zone.
    val midnight = LocalDate.of(2020, 1, 2).atStartOfDay(ZoneId.systemDefault()).toInstant.toEpochMilli
    // The given pattern is tried first. Without patterns the same day-first text fails, so that
    // format is not among the defaults.
    assertEquals(Some(midnight), DateConverter.parseFromString("02/01/2020", Some(List("dd/MM/yyyy"))))
    assertEquals(Some(1577934245000L), DateConverter.parseFromString("2020-01-02 03:04:05 +00:00", None))
    assertEquals(None, DateConverter.parseFromString("02/01/2020", None))
  }

  /**
   * Epoch millis of a local date-time in the default zone, the way the parser reads text that has
   * no offset.
   */
  private def local(text: String): Long = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant.toEpochMilli

  @Test def simpleDateTimeParserReadsManyFormats(): Unit = {
    val parser = new SimpleDateTimeParser()
    // A single fraction digit means tenths, so .6 gives 600 ms.
    assertEquals(local("2020-01-02T03:04:05.600"), parser.getTimestampFlexibleFormat("2020-01-02 03:04:05.6"))
    // The second argument is the column index under which a format is cached. Single-digit month
    // and day are accepted.
    assertEquals(local("2020-01-02T00:00"), parser.getTimestampFlexibleFormat("2020/1/2", 0))
    // the column's cached format gives way when the column's values change format
    assertEquals(local("2021-03-04T05:06:07"), parser.getTimestampFlexibleFormat("2021-03-04T05:06:07", 0))
    assertEquals(local("2020-01-02T00:00"), parser.getTimestampFlexibleFormat("2020/1/2", 0))
    // An ISO week date parses to the Monday of that week, since day 1 is Monday.
    assertEquals(local("2020-01-06T00:00"), parser.getTimestampFlexibleFormat("2020-W02-1", 1))
    // an offset in the text fixes the instant, on the full search and on the column's cached format
    assertEquals(1577927045000L, parser.getTimestampFlexibleFormat("2020-01-02T03:04:05+02:00", 3))
    // Same format on column 3 with a later hour: 05:04:05+02:00 is 03:04:05 UTC, which is 7200000
    // ms after the line before.
    assertEquals(1577934245000L, parser.getTimestampFlexibleFormat("2020-01-02T05:04:05+02:00", 3))

    // Empty text fails, and the message names the column index.
    val empty = intercept(parser.getTimestampFlexibleFormat("", 2))
    assertTrue(empty.getMessage.contains("column=2"))
    // The message cuts long text to its first 50 characters followed by "...", so the tail never
    // shows.
    val unparseable = intercept(parser.getTimestampFlexibleFormat("x" * 50 + "tail"))
    assertTrue(unparseable.getMessage.contains("\"" + "x" * 50 + "...\""))
  }

  /**
   * Returns the IllegalArgumentException of the call. A normal return throws an AssertionError,
   * which the catch does not take, so the test fails.
   */
  private def intercept(call: => Long): IllegalArgumentException =
    try { call; throw new AssertionError("no failure") } catch { case e: IllegalArgumentException => e }
}
