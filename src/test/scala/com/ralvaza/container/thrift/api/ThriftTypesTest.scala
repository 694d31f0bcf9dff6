package com.ralvaza.container.thrift.api

import com.twitter.scrooge.{TArrayByteTransport, TLazyBinaryProtocol, ThriftStruct}
import org.apache.thrift.protocol.{TBinaryProtocol, TField, TProtocol, TProtocolException, TStruct, TType}
import org.apache.thrift.transport.TMemoryBuffer
import org.junit.Assert._
import org.junit.Test

class ThriftTypesTest {
  private def encode(write: TProtocol => Unit): Array[Byte] = {
    val buffer = new TMemoryBuffer(64)
    write(new TBinaryProtocol(buffer))
    buffer.getArray.take(buffer.length())
  }

  private def bytes(struct: ThriftStruct): Array[Byte] = encode(struct.write)

  private def protocol(bytes: Array[Byte]): TProtocol = new TBinaryProtocol(new TMemoryBuffer(0) { write(bytes) })

  @Test def structsRoundTripAlsoThroughTheLazyProtocol(): Unit = {
    val session = LiveSession("s-1", EtlQuery("SELECT 1"))
    assertEquals(session, LiveSession.decode(protocol(bytes(session))))
    val lazySession = LiveSession.decode(new TLazyBinaryProtocol(TArrayByteTransport(bytes(session))))
    assertEquals(session, lazySession)
    assertArrayEquals(bytes(session), bytes(lazySession))

    val error = InvalidParametersException(ConnectionErrorCode.Timeout, "slow", Some("url"), Some("db said no"), Some("trace"))
    assertEquals(error, InvalidParametersException.decode(protocol(bytes(error))))
  }

  @Test def fieldBlobsHoldOnlyTheEncodedValue(): Unit = {
    // compact protocol: the string's length, then its bytes
    assertArrayEquals("\u0003s-1".getBytes("UTF-8"), LiveSession("s-1", EtlQuery("q")).getFieldBlob(1).get.data)
    assertArrayEquals("\u0003url".getBytes("UTF-8"),
      InvalidParametersException(ConnectionErrorCode.Timeout, "slow", Some("url")).getFieldBlob(3).get.data)
  }

  @Test def keepsUnknownFieldsAndRefusesMissingRequiredOnes(): Unit = {
    val withExtra = encode { out =>
      out.writeStructBegin(new TStruct("LiveSession"))
      out.writeFieldBegin(new TField("session", TType.STRING, 1))
      out.writeString("s-2")
      out.writeFieldBegin(new TField("extra", TType.I32, 9))
      out.writeI32(99)
      out.writeFieldStop()
    }
    val decoded = LiveSession.decode(protocol(withExtra))
    assertEquals("s-2", decoded.session)
    assertEquals(Set[Short](9), decoded._passthroughFields.keySet)
    assertEquals(decoded._passthroughFields, LiveSession.decode(protocol(bytes(decoded)))._passthroughFields)

    val noMessage = encode { out =>
      out.writeStructBegin(new TStruct("InvalidParametersException"))
      out.writeFieldBegin(new TField("errorCode", TType.I32, 1))
      out.writeI32(4)
      out.writeFieldStop()
    }
    try { InvalidParametersException.decode(protocol(noMessage)); fail() } catch {
      case e: TProtocolException => assertTrue(e.getMessage.contains("errorMessage"))
    }
  }

  @Test def errorCodesKeepUnknownValuesAndMatchNamesIgnoringCase(): Unit = {
    assertEquals(ConnectionErrorCode.Other, ConnectionErrorCode.getOrUnknown(8))
    assertEquals("EnumUnknownConnectionErrorCode9", ConnectionErrorCode.getOrUnknown(9).name)
    assertEquals(9, ConnectionErrorCode.getOrUnknown(9).value)
    assertEquals(Some(ConnectionErrorCode.Timeout), ConnectionErrorCode.valueOf("TIMEOUT"))
    assertEquals(None, ConnectionErrorCode.valueOf("Late"))
  }
}
