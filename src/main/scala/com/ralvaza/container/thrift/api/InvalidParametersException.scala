/*
 * Defines a Thrift exception struct with a required error code and message plus three optional
 * strings, together with the companion codec that reads and writes it. Decoding walks the protocol
 * field by field and dispatches on field id to per-field read helpers. It keeps unknown ids as raw
 * blobs in a passthrough map and rejects input missing either required field. Encoding goes
 * through the instance's write, which validates first, then emits known fields in id order and
 * then the passthrough blobs. Instances are immutable: setField, unsetField, copy and
 * copyWithFlags all return new objects, and every path except the full constructor and
 * copyWithFlags resets flags to FailureFlags.Empty.
 */
package com.ralvaza.container.thrift.api

import com.twitter.finagle.SourcedException
import com.twitter.io.Buf
import com.twitter.scrooge.{
  TFieldBlob, ThriftException, ThriftStruct, ThriftStructFieldInfo, ValidatingThriftStruct, ValidatingThriftStructCodec3}
import org.apache.thrift.protocol._
import org.apache.thrift.transport.TMemoryBuffer
import scala.collection.mutable.Builder
import scala.collection.immutable

/**
 * Companion codec holding the wire descriptors shared by the encode and decode paths, plus the
 * per-field read and write helpers that both the codec and the instance methods call.
 */
object InvalidParametersException extends ValidatingThriftStructCodec3[InvalidParametersException] with Serializable {
  /**
   * Shared empty map that decode returns when no unknown field ids were seen, so the common case
   * builds no map.
   */
  val NoPassthroughFields: immutable.Map[Short, TFieldBlob] = immutable.Map.empty[Short, TFieldBlob]
  val Struct: TStruct = new TStruct("InvalidParametersException")
  /**
   * Descriptor with the ENUM type tag. Decode accepts either I32 or ENUM for id 1, and
   * getFieldBlob labels the errorCode blob with this descriptor.
   */
  val ErrorCodeField: TField = new TField("errorCode", TType.ENUM, 1)
  /**
   * Same name and id as ErrorCodeField but tagged with type 8, the Thrift I32 code.
   * writeErrorCodeField uses this one, so the enum goes on the wire as a plain 32-bit integer
   * header.
   */
  val ErrorCodeFieldI32: TField = new TField("errorCode", 8, 1)
  val ErrorCodeFieldManifest: Manifest[ConnectionErrorCode] = implicitly[Manifest[ConnectionErrorCode]]
  val ErrorMessageField: TField = new TField("errorMessage", TType.STRING, 2)
  val ErrorMessageFieldManifest: Manifest[String] = implicitly[Manifest[String]]
  val WrongParameterField: TField = new TField("wrongParameter", TType.STRING, 3)
  val WrongParameterFieldManifest: Manifest[String] = implicitly[Manifest[String]]
  val DbSourceErrorMessageField: TField = new TField("dbSourceErrorMessage", TType.STRING, 4)
  val DbSourceErrorMessageFieldManifest: Manifest[String] = implicitly[Manifest[String]]
  val TraceField: TField = new TField("trace", TType.STRING, 5)
  val TraceFieldManifest: Manifest[String] = implicitly[Manifest[String]]

  /**
   * Field information in declaration order.
   */
  lazy val fieldInfos: scala.List[ThriftStructFieldInfo] = scala.List[ThriftStructFieldInfo](
    new ThriftStructFieldInfo(
      ErrorCodeField,
      false,
      true,
      ErrorCodeFieldManifest,
      None,
      None,
      immutable.Map[String, String](),
      immutable.Map[String, String](),
      None
    ),
    new ThriftStructFieldInfo(
      ErrorMessageField,
      false,
      true,
      ErrorMessageFieldManifest,
      None,
      None,
      immutable.Map[String, String](),
      immutable.Map[String, String](),
      None
    ),
    new ThriftStructFieldInfo(
      WrongParameterField,
      true,
      false,
      WrongParameterFieldManifest,
      None,
      None,
      immutable.Map[String, String](),
      immutable.Map[String, String](),
      None
    ),
    new ThriftStructFieldInfo(
      DbSourceErrorMessageField,
      true,
      false,
      DbSourceErrorMessageFieldManifest,
      None,
      None,
      immutable.Map[String, String](),
      immutable.Map[String, String](),
      None
    ),
    new ThriftStructFieldInfo(
      TraceField,
      true,
      false,
      TraceFieldManifest,
      None,
      None,
      immutable.Map[String, String](),
      immutable.Map[String, String](),
      None
    )
  )

  lazy val structAnnotations: immutable.Map[String, String] =
    immutable.Map[String, String]()

  /**
   * Checks that all required fields are non-null.
   */
  def validate(_item: InvalidParametersException): Unit = {
    // Called at the start of write, so an instance with a null required field throws before
    // writeStructBegin and emits nothing for the struct.
    if (_item.errorCode == null) throw new TProtocolException("Required field errorCode cannot be null")
    if (_item.errorMessage == null) throw new TProtocolException("Required field errorMessage cannot be null")
  }

  /**
   * Validates a thrift-generated struct according to the
   * constraints in this Thrift definition.
   */
  def validateNewInstance(item: InvalidParametersException): scala.Seq[com.twitter.scrooge.validation.Issue] = {
    // Unlike validate, this collects every problem instead of throwing on the first. A null
    // errorCode and a null errorMessage yield two MissingRequiredField issues plus whatever
    // validateField reports for each field.
    val buf = new scala.collection.mutable.ListBuffer[com.twitter.scrooge.validation.Issue]()
    if (item.errorCode == null) {
      // fieldInfos(0) and fieldInfos(1) depend on fieldInfos listing errorCode then errorMessage
      // first; reordering that list would attach the wrong field info to the issue.
      buf += com.twitter.scrooge.validation.MissingRequiredField(fieldInfos(0))
    }
    buf ++= validateField(item.errorCode)
    if (item.errorMessage == null) {
      buf += com.twitter.scrooge.validation.MissingRequiredField(fieldInfos(1))
    }
    buf ++= validateField(item.errorMessage)
    buf ++= validateField(item.wrongParameter)
    buf ++= validateField(item.dbSourceErrorMessage)
    buf ++= validateField(item.trace)
    buf.toList
  }

  /**
   * Rebuilds through the five-argument constructor, so the result has an empty passthrough map and
   * flags reset to FailureFlags.Empty. The identity maps only carry the optional values over.
   */
  def withoutPassthroughFields(original: InvalidParametersException): InvalidParametersException =
    new InvalidParametersException(
      errorCode = original.errorCode,
      errorMessage = original.errorMessage,
      wrongParameter = {
        val field = original.wrongParameter
        field.map { inner =>
          inner
        }
      },
      dbSourceErrorMessage = {
        val field = original.dbSourceErrorMessage
        field.map { inner =>
          inner
        }
      },
      trace = {
        val field = original.trace
        field.map { inner =>
          inner
        }
      }
    )

  /**
   * Delegates to the instance's write, so encoding runs validate and throws TProtocolException
   * when a required field is null.
   */
  override def encode(_item: InvalidParametersException, _oproto: TProtocol): Unit = {
    _item.write(_oproto)
  }

  override def decode(_iprot: TProtocol): InvalidParametersException =
    {
      // Required fields start as null with a separate seen flag, because presence on the wire, not
      // the value, decides the missing-field error after the loop.
      var errorCode: _root_.com.ralvaza.container.thrift.api.ConnectionErrorCode = null
      var _got_errorCode = false
      var errorMessage: String = null
      var _got_errorMessage = false
      var wrongParameter: Option[String] = None
      var dbSourceErrorMessage: Option[String] = None
      var trace: Option[String] = None
      // Left null until the first unknown id appears, so structs with only known fields never
      // allocate a builder.
      var `_passthroughFields`: Builder[(Short, TFieldBlob), immutable.Map[Short, TFieldBlob]] = null
      var _done = false

      _iprot.readStructBegin()
      // Reads field headers until STOP. A repeated id overwrites the earlier value, so the last
      // occurrence wins.
      while (!_done) {
        val _field = _iprot.readFieldBegin()
        if (_field.`type` == TType.STOP) {
          _done = true
        } else {
          _field.id match {
            case 1 =>
              _field.`type` match {
                // Both I32 and ENUM tags are accepted for the code. Any other type is a hard error
                // rather than a skip.
                case TType.I32 | TType.ENUM =>
                  errorCode = readErrorCodeValue(_iprot)
                  _got_errorCode = true
                case _actualType =>
                  val _expectedType = TType.ENUM
                  throw new TProtocolException(
                    "Received wrong type for field 'errorCode' (expected=%s, actual=%s).".format(
                      ttypeToString(_expectedType),
                      ttypeToString(_actualType)
                    )
                  )
              }
            case 2 =>
              _field.`type` match {
                case TType.STRING =>
                  errorMessage = readErrorMessageValue(_iprot)
                  _got_errorMessage = true
                case _actualType =>
                  val _expectedType = TType.STRING
                  throw new TProtocolException(
                    "Received wrong type for field 'errorMessage' (expected=%s, actual=%s).".format(
                      ttypeToString(_expectedType),
                      ttypeToString(_actualType)
                    )
                  )
              }
            case 3 =>
              _field.`type` match {
                case TType.STRING =>
                  // Optional strings become Some only when present on the wire; absent ones stay
                  // None.
                  wrongParameter = Some(readWrongParameterValue(_iprot))
                case _actualType =>
                  val _expectedType = TType.STRING
                  throw new TProtocolException(
                    "Received wrong type for field 'wrongParameter' (expected=%s, actual=%s).".format(
                      ttypeToString(_expectedType),
                      ttypeToString(_actualType)
                    )
                  )
              }
            case 4 =>
              _field.`type` match {
                case TType.STRING =>
                  dbSourceErrorMessage = Some(readDbSourceErrorMessageValue(_iprot))
                case _actualType =>
                  val _expectedType = TType.STRING
                  throw new TProtocolException(
                    "Received wrong type for field 'dbSourceErrorMessage' (expected=%s, actual=%s).".format(
                      ttypeToString(_expectedType),
                      ttypeToString(_actualType)
                    )
                  )
              }
            case 5 =>
              _field.`type` match {
                case TType.STRING =>
                  trace = Some(readTraceValue(_iprot))
                case _actualType =>
                  val _expectedType = TType.STRING
                  throw new TProtocolException(
                    "Received wrong type for field 'trace' (expected=%s, actual=%s).".format(
                      ttypeToString(_expectedType),
                      ttypeToString(_actualType)
                    )
                  )
              }
            // Unknown ids are kept rather than discarded: the raw value is captured with its
            // header as a TFieldBlob, so a later write emits it again.
            case _ =>
              if (`_passthroughFields` == null)
                `_passthroughFields` = immutable.Map.newBuilder[Short, TFieldBlob]
              `_passthroughFields` += (_field.id -> TFieldBlob.read(_field, _iprot))
          }
          // readFieldEnd runs after every field, including passthrough ones, keeping the
          // protocol's field framing balanced.
          _iprot.readFieldEnd()
        }
      }
      _iprot.readStructEnd()

      // Presence checks happen only after the whole struct is consumed, so a message missing
      // errorCode still has its remaining fields read before the exception is thrown.
      if (!_got_errorCode)
        throw new TProtocolException(
          "Required field 'errorCode' was not found in serialized data for struct InvalidParametersException")
      if (!_got_errorMessage)
        throw new TProtocolException(
          "Required field 'errorMessage' was not found in serialized data for struct InvalidParametersException")
      // Uses the six-argument constructor, so decoded instances carry FailureFlags.Empty.
      new InvalidParametersException(
        errorCode,
        errorMessage,
        wrongParameter,
        dbSourceErrorMessage,
        trace,
        if (_passthroughFields == null) NoPassthroughFields else _passthroughFields.result()
      )
    }

  /**
   * Factory mirroring the five-argument constructor: optional fields default to None and
   * passthrough starts empty.
   */
  def apply(
    errorCode: ConnectionErrorCode,
    errorMessage: String,
    wrongParameter: Option[String] = None,
    dbSourceErrorMessage: Option[String] = None,
    trace: Option[String] = None
  ): InvalidParametersException =
    new InvalidParametersException(
      errorCode,
      errorMessage,
      wrongParameter,
      dbSourceErrorMessage,
      trace
    )

  /**
   * Always returns Some for an instance, so matching with this extractor does not fall through on
   * its result.
   */
  def unapply(_item: InvalidParametersException): Option[scala.Tuple5[_root_.com.ralvaza.container.thrift.api.ConnectionErrorCode, String, Option[String], Option[String], Option[String]]] = Some(_item.toTuple)

  @inline private[api] def readErrorCodeValue(_iprot: TProtocol): ConnectionErrorCode = {
      // The raw i32 is handed to ConnectionErrorCode.getOrUnknown rather than matched here, so
      // this method itself does no range check on the integer.
      ConnectionErrorCode.getOrUnknown(_iprot.readI32())
    }

  /**
   * Writes the header with the I32-tagged descriptor, then the value. The Field helpers frame a
   * value with a header and an end, while the Value helpers write only the bare value that
   * getFieldBlob needs.
   */
  @inline private def writeErrorCodeField(errorCode_item: ConnectionErrorCode, _oprot: TProtocol): Unit = {
    _oprot.writeFieldBegin(ErrorCodeFieldI32)
    writeErrorCodeValue(errorCode_item, _oprot)
    _oprot.writeFieldEnd()
  }

  @inline private def writeErrorCodeValue(errorCode_item: ConnectionErrorCode, _oprot: TProtocol): Unit = {
    // Only the enum's numeric value is written; its name never reaches the wire.
    _oprot.writeI32(errorCode_item.value)
  }

  @inline private[api] def readErrorMessageValue(_iprot: TProtocol): String = {
      _iprot.readString()
    }

  @inline private def writeErrorMessageField(errorMessage_item: String, _oprot: TProtocol): Unit = {
    _oprot.writeFieldBegin(ErrorMessageField)
    writeErrorMessageValue(errorMessage_item, _oprot)
    _oprot.writeFieldEnd()
  }

  @inline private def writeErrorMessageValue(errorMessage_item: String, _oprot: TProtocol): Unit = {
    // Under TCompactProtocol a string is a varint length followed by UTF-8 bytes, so "ab" takes
    // three bytes.
    _oprot.writeString(errorMessage_item)
  }

  @inline private[api] def readWrongParameterValue(_iprot: TProtocol): String = {
      _iprot.readString()
    }

  @inline private def writeWrongParameterField(wrongParameter_item: String, _oprot: TProtocol): Unit = {
    _oprot.writeFieldBegin(WrongParameterField)
    writeWrongParameterValue(wrongParameter_item, _oprot)
    _oprot.writeFieldEnd()
  }

  @inline private def writeWrongParameterValue(wrongParameter_item: String, _oprot: TProtocol): Unit = {
    _oprot.writeString(wrongParameter_item)
  }

  @inline private[api] def readDbSourceErrorMessageValue(_iprot: TProtocol): String = {
      _iprot.readString()
    }

  @inline private def writeDbSourceErrorMessageField(dbSourceErrorMessage_item: String, _oprot: TProtocol): Unit = {
    _oprot.writeFieldBegin(DbSourceErrorMessageField)
    writeDbSourceErrorMessageValue(dbSourceErrorMessage_item, _oprot)
    _oprot.writeFieldEnd()
  }

  @inline private def writeDbSourceErrorMessageValue(dbSourceErrorMessage_item: String, _oprot: TProtocol): Unit = {
    _oprot.writeString(dbSourceErrorMessage_item)
  }

  @inline private[api] def readTraceValue(_iprot: TProtocol): String = {
      _iprot.readString()
    }

  @inline private def writeTraceField(trace_item: String, _oprot: TProtocol): Unit = {
    _oprot.writeFieldBegin(TraceField)
    writeTraceValue(trace_item, _oprot)
    _oprot.writeFieldEnd()
  }

  @inline private def writeTraceValue(trace_item: String, _oprot: TProtocol): Unit = {
    _oprot.writeString(trace_item)
  }

}

/**
 * Immutable exception value holding the five Thrift fields, unknown fields kept as blobs, and
 * Finagle failure flags. It is a throwable, a ThriftStruct the codec can write, and a Product5
 * whose elements back equality, hashing and toString.
 */
class InvalidParametersException(
  val errorCode: ConnectionErrorCode,
  val errorMessage: String,
  val wrongParameter: Option[String],
  val dbSourceErrorMessage: Option[String],
  val trace: Option[String],
  val `_passthroughFields`: immutable.Map[Short, TFieldBlob],
  val flags: Long
) extends scala.Exception with ThriftException with SourcedException with ThriftStruct with scala.Product5[ConnectionErrorCode, String, Option[String], Option[String], Option[String]] with ValidatingThriftStruct[InvalidParametersException] with java.io.Serializable with com.twitter.finagle.FailureFlags[InvalidParametersException] {
  import InvalidParametersException._

  /**
   * Auxiliary constructor used by decode, copy and setField. It fixes flags to FailureFlags.Empty,
   * so a chosen flag value survives only through copyWithFlags.
   */
  def this(
    errorCode: ConnectionErrorCode,
    errorMessage: String,
    wrongParameter: Option[String],
    dbSourceErrorMessage: Option[String],
    trace: Option[String],
    `_passthroughFields`: immutable.Map[Short, TFieldBlob]
  ) = this(errorCode, errorMessage, wrongParameter, dbSourceErrorMessage, trace, `_passthroughFields`, com.twitter.finagle.FailureFlags.Empty)

  /**
   * Five-field constructor with an empty passthrough map; apply and withoutPassthroughFields go
   * through it.
   */
  def this(
    errorCode: ConnectionErrorCode,
    errorMessage: String,
    wrongParameter: Option[String] = None,
    dbSourceErrorMessage: Option[String] = None,
    trace: Option[String] = None
  ) = this(
    errorCode,
    errorMessage,
    wrongParameter,
    dbSourceErrorMessage,
    trace,
    Map.empty)

  override def getMessage(): String = {
    // String.valueOf turns a null errorMessage into the text "null" instead of returning null.
    String.valueOf(errorMessage)
  }

  /**
   * Tuple-style accessors are 1-based while productElement is 0-based; both follow Thrift id
   * order.
   */
  def _1: ConnectionErrorCode = errorCode
  def _2: String = errorMessage
  def _3: Option[String] = wrongParameter
  def _4: Option[String] = dbSourceErrorMessage
  def _5: Option[String] = trace

  def toTuple: scala.Tuple5[ConnectionErrorCode, String, Option[String], Option[String], Option[String]] = {
    (errorCode, errorMessage, wrongParameter, dbSourceErrorMessage, trace)
  }

  /**
   * Gets a field value encoded as a binary blob using TCompactProtocol.  If the specified field
   * is present in the passthrough map, that value is returned.  Otherwise, if the specified field
   * is known and set, then the field is serialized and returned.
   */
  def getFieldBlob(_fieldId: Short): Option[TFieldBlob] = {
    // Both are lazy, so a lookup that hits the passthrough map or finds the field unset allocates
    // no buffer.
    lazy val _buff = new TMemoryBuffer(32)
    lazy val _oprot = new TCompactProtocol(_buff)
    // A passthrough entry takes priority over the typed field with the same id.
    _passthroughFields.get(_fieldId) match {
      case blob: Some[TFieldBlob] => blob
      case None => {
        val _fieldOpt: Option[TField] =
          _fieldId match {
            case 1 =>
              // Only the bare value is serialized, with no field header; the header travels
              // separately as the TField in the blob.
              if (errorCode ne null) {
                writeErrorCodeValue(errorCode, _oprot)
                Some(InvalidParametersException.ErrorCodeField)
              } else {
                None
              }
            case 2 =>
              if (errorMessage ne null) {
                writeErrorMessageValue(errorMessage, _oprot)
                Some(InvalidParametersException.ErrorMessageField)
              } else {
                None
              }
            case 3 =>
              // Unset options yield None rather than an empty blob. With wrongParameter =
              // Some("ab"), three compact bytes are written and the blob is tagged with
              // WrongParameterField.
              if (wrongParameter.isDefined) {
                writeWrongParameterValue(wrongParameter.get, _oprot)
                Some(InvalidParametersException.WrongParameterField)
              } else {
                None
              }
            case 4 =>
              if (dbSourceErrorMessage.isDefined) {
                writeDbSourceErrorMessageValue(dbSourceErrorMessage.get, _oprot)
                Some(InvalidParametersException.DbSourceErrorMessageField)
              } else {
                None
              }
            case 5 =>
              if (trace.isDefined) {
                writeTraceValue(trace.get, _oprot)
                Some(InvalidParametersException.TraceField)
              } else {
                None
              }
            case _ => None
          }
        _fieldOpt match {
          case Some(_field) =>
            // The buffer's backing array can be longer than what was written, so the slice is
            // bounded by length.
            val _data = Buf.ByteArray.Owned(_buff.getArray, 0, _buff.length)
            Some(TFieldBlob(_field, _data))
          case None =>
            None
        }
      }
    }
  }

  /**
   * Collects TCompactProtocol-encoded field values according to `getFieldBlob` into a map.
   */
  def getFieldBlobs(ids: TraversableOnce[Short]): immutable.Map[Short, TFieldBlob] =
    (ids flatMap { id => getFieldBlob(id) map { id -> _ } }).toMap

  /**
   * Sets a field using a TCompactProtocol-encoded binary blob.  If the field
   * is a known field, the blob is decoded and the corresponding typed value used when
   * constructing a new instance.  If the field is unknown, it is placed in the map of passthrough
   * fields, keyed by the field id.
   */
  def setField(_blob: TFieldBlob): InvalidParametersException = {
    // Starts from the current values, replaces only the one that matches the blob id, and builds a
    // new instance; the receiver is left unchanged.
    var errorCode = this.errorCode
    var errorMessage = this.errorMessage
    var wrongParameter = this.wrongParameter
    var dbSourceErrorMessage = this.dbSourceErrorMessage
    var trace = this.trace
    var `_passthroughFields` = this.`_passthroughFields`
    _blob.id match {
      case 1 =>
        // _blob.read yields a protocol over the blob's bytes, so the same read helpers that decode
        // uses parse it.
        errorCode = readErrorCodeValue(_blob.read)
      case 2 =>
        errorMessage = readErrorMessageValue(_blob.read)
      case 3 =>
        wrongParameter = Some(readWrongParameterValue(_blob.read))
      case 4 =>
        dbSourceErrorMessage = Some(readDbSourceErrorMessageValue(_blob.read))
      case 5 =>
        trace = Some(readTraceValue(_blob.read))
      // Unknown ids are added to the passthrough map, replacing any blob already stored under that
      // id. For known ids the passthrough map is carried over untouched.
      case _ =>
        `_passthroughFields` += (_blob.id -> _blob)
    }
    // Built with the six-argument constructor, so flags on the result are FailureFlags.Empty.
    new InvalidParametersException(
      errorCode,
      errorMessage,
      wrongParameter,
      dbSourceErrorMessage,
      trace,
      `_passthroughFields`
    )
  }

  /**
   * If the specified field is optional, it is set to None.  Otherwise, if the field is
   * known, it is set to null.  The field is also removed from the map of passthrough fields.
   */
  def unsetField(_fieldId: Short): InvalidParametersException = {
    // Required fields become null and optional ones None. Unsetting id 1 or 2 leaves an instance
    // that validate and write will reject.
    var errorCode = this.errorCode
    var errorMessage = this.errorMessage
    var wrongParameter = this.wrongParameter
    var dbSourceErrorMessage = this.dbSourceErrorMessage
    var trace = this.trace

    _fieldId match {
      case 1 =>
        errorCode = null
      case 2 =>
        errorMessage = null
      case 3 =>
        wrongParameter = None
      case 4 =>
        dbSourceErrorMessage = None
      case 5 =>
        trace = None
      case _ =>
    }
    // The id is removed from the passthrough map in every case, so for an unknown id this only
    // drops its stored blob.
    new InvalidParametersException(errorCode, errorMessage, wrongParameter, dbSourceErrorMessage, trace, `_passthroughFields` - _fieldId)
  }

  /**
   * Unsets the errorCode field of this object.
   */
  def unsetErrorCode: InvalidParametersException = unsetField(1)

  /**
   * Unsets the errorMessage field of this object.
   */
  def unsetErrorMessage: InvalidParametersException = unsetField(2)

  /**
   * Unsets the wrongParameter field of this object.
   */
  def unsetWrongParameter: InvalidParametersException = unsetField(3)

  /**
   * Unsets the dbSourceErrorMessage field of this object.
   */
  def unsetDbSourceErrorMessage: InvalidParametersException = unsetField(4)

  /**
   * Unsets the trace field of this object.
   */
  def unsetTrace: InvalidParametersException = unsetField(5)

  /**
   * Fields are emitted in id order, then all passthrough blobs, then the STOP marker that decode's
   * loop waits for.
   */
  override def write(_oprot: TProtocol): Unit = {
    InvalidParametersException.validate(this)
    _oprot.writeStructBegin(Struct)
    if (errorCode ne null) writeErrorCodeField(errorCode, _oprot)
    if (errorMessage ne null) writeErrorMessageField(errorMessage, _oprot)
    if (wrongParameter.isDefined) writeWrongParameterField(wrongParameter.get, _oprot)
    if (dbSourceErrorMessage.isDefined) writeDbSourceErrorMessageField(dbSourceErrorMessage.get, _oprot)
    if (trace.isDefined) writeTraceField(trace.get, _oprot)
    // Each blob writes its own header and raw value, so unknown fields round-trip without being
    // interpreted.
    if (_passthroughFields.nonEmpty) {
      _passthroughFields.values.foreach { _.write(_oprot) }
    }
    _oprot.writeFieldStop()
    _oprot.writeStructEnd()
  }

  /**
   * Defaults keep the current values. There is no flags parameter, so copies come back with
   * FailureFlags.Empty.
   */
  def copy(
    errorCode: ConnectionErrorCode = this.errorCode,
    errorMessage: String = this.errorMessage,
    wrongParameter: Option[String] = this.wrongParameter,
    dbSourceErrorMessage: Option[String] = this.dbSourceErrorMessage,
    trace: Option[String] = this.trace,
    `_passthroughFields`: immutable.Map[Short, TFieldBlob] = this.`_passthroughFields`
  ): InvalidParametersException =
    new InvalidParametersException(
      errorCode,
      errorMessage,
      wrongParameter,
      dbSourceErrorMessage,
      trace,
      `_passthroughFields`
    )

  override def canEqual(other: Any): Boolean = other.isInstanceOf[InvalidParametersException]

  /**
   * Equality covers the five product elements, the flags and the passthrough map, so two instances
   * with the same typed fields but different unknown blobs are unequal.
   */
  private def _equals(x: InvalidParametersException, y: InvalidParametersException): Boolean =
      x.productArity == y.productArity &&
      x.productIterator.sameElements(y.productIterator) &&
      x.flags == y.flags &&
      x.`_passthroughFields` == y.`_passthroughFields`

  override def equals(other: Any): Boolean =
    canEqual(other) &&
      _equals(this, other.asInstanceOf[InvalidParametersException])

  override def hashCode(): Int = {
    // Combines the product hash with the flags hash. The passthrough map is left out, which stays
    // consistent with equals because equal objects still hash alike.
    31 * _root_.scala.runtime.ScalaRunTime._hashCode(this) + java.lang.Long.hashCode(flags)
  }

  override def toString(): String = _root_.scala.runtime.ScalaRunTime._toString(this)

  override def productArity: Int = 5

  /**
   * Index 0 maps to Thrift id 1, so productElement(n) corresponds to field id n + 1. Indices
   * outside 0 to 4 throw.
   */
  override def productElement(n: Int): Any = n match {
    case 0 => this.errorCode
    case 1 => this.errorMessage
    case 2 => this.wrongParameter
    case 3 => this.dbSourceErrorMessage
    case 4 => this.trace
    case _ => throw new IndexOutOfBoundsException(n.toString)
  }

  override def productPrefix: String = "InvalidParametersException"

  /**
   * Lets generic code reach the companion codec from an instance.
   */
  def _codec: ValidatingThriftStructCodec3[InvalidParametersException] = InvalidParametersException

  /**
   * Overrides the FailureFlags hook that produces flagged copies. It is the only method here that
   * passes a chosen flags value to the primary constructor.
   */
  override protected def copyWithFlags(flags: Long): InvalidParametersException =
    new InvalidParametersException(
      errorCode,
      errorMessage,
      wrongParameter,
      dbSourceErrorMessage,
      trace,
      `_passthroughFields`,
      flags
    )


}
