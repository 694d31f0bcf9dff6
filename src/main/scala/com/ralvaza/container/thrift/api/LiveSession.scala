/*
 * Represents a Thrift struct with a string `session` (field id 1) and a nested `EtlQuery` struct
 * (field id 2), and provides its codec. The companion object reads the struct in one of two ways:
 * eagerly into an `Immutable`, or, for a `LazyTProtocol`, into a `LazyImmutable` that keeps the
 * input bytes and decodes the session string only when first asked for. Both decoders keep fields
 * with unknown ids as `TFieldBlob` passthrough entries, and `write` emits these after the known
 * fields. The trait's blob, set, unset and copy operations each return a new `Immutable` rather
 * than changing the receiver.
 */
package com.ralvaza.container.thrift.api

import com.twitter.io.Buf

object LiveSession extends com.twitter.scrooge.ValidatingThriftStructCodec3[LiveSession] with Serializable {
  /**
   * This one shared empty map is used when a decoded struct had no unknown fields, so that case
   * allocates no map.
   */
  val NoPassthroughFields: scala.collection.immutable.Map[Short, com.twitter.scrooge.TFieldBlob] = scala.collection.immutable.Map.empty[Short, com.twitter.scrooge.TFieldBlob]
  val Struct = new org.apache.thrift.protocol.TStruct("LiveSession")
  /**
   * Type code 11 is the Thrift STRING type. The decoders check incoming field 1 against this type.
   */
  val SessionField = new org.apache.thrift.protocol.TField("session", 11, 1)
  val SessionFieldManifest = implicitly[Manifest[String]]
  /**
   * Type code 12 is the Thrift STRUCT type, matched by the decoders for field 2.
   */
  val QueryField = new org.apache.thrift.protocol.TField("query", 12, 2)
  val QueryFieldManifest = implicitly[Manifest[EtlQuery]]

  /**
   * Field information in declaration order.
   */
  lazy val fieldInfos: scala.List[com.twitter.scrooge.ThriftStructFieldInfo] = scala.List[com.twitter.scrooge.ThriftStructFieldInfo](
    new com.twitter.scrooge.ThriftStructFieldInfo(
      SessionField,
      false,
      false,
      SessionFieldManifest,
      None,
      None,
      scala.collection.immutable.Map.empty[String, String],
      scala.collection.immutable.Map.empty[String, String],
      None
    ),
    new com.twitter.scrooge.ThriftStructFieldInfo(
      QueryField,
      false,
      false,
      QueryFieldManifest,
      None,
      None,
      scala.collection.immutable.Map.empty[String, String],
      scala.collection.immutable.Map.empty[String, String],
      None
    )
  )

  /**
   * No struct-level annotations are declared, so this is always empty.
   */
  lazy val structAnnotations: scala.collection.immutable.Map[String, String] =
    scala.collection.immutable.Map.empty[String, String]

  /**
   * Checks that all required fields are non-null.
   */
  def validate(_item: LiveSession): Unit = {
  }

  /**
   * Checks that the struct is a valid new instance.
   */
  def validateNewInstance(item: LiveSession): scala.Seq[com.twitter.scrooge.validation.Issue] = {
    // Issues are collected for `session` first and then for `query`. An empty list means neither
    // field reported a problem.
    val buf = scala.collection.mutable.ListBuffer.empty[com.twitter.scrooge.validation.Issue]
    buf ++= validateField(item.session)
    buf ++= validateField(item.query)
    buf.toList
  }

  /**
   * Returns a copy without passthrough fields, also stripping them from the query.
   */
  def withoutPassthroughFields(original: LiveSession): LiveSession =
    // Drops this struct's unknown fields, because the two-argument constructor supplies an empty
    // map. It also strips them from the nested query through `EtlQuery.withoutPassthroughFields`.
    new Immutable(
      session = original.session,
      query = EtlQuery.withoutPassthroughFields(original.query)
    )

  override def encode(_item: LiveSession, _oproto: org.apache.thrift.protocol.TProtocol): Unit = {
    _item.write(_oproto)
  }

  /**
   * Reads the struct without decoding the session string: only that string's byte offset is
   * recorded. The query is still decoded in full. The struct's start and end offsets are kept so
   * that `LazyImmutable.write` can copy the original bytes back out.
   */
  private[this] def lazyDecode(_iprot: com.twitter.scrooge.LazyTProtocol): LiveSession = {

    // -1 means field 1 was not present. `LazyImmutable.session` turns this into null.
    var sessionOffset: Int = -1
    var query: EtlQuery = null

    // The builder stays null until the first unknown field arrives, so structs containing only
    // known fields allocate nothing here.
    var _passthroughFields: scala.collection.mutable.Builder[(Short, com.twitter.scrooge.TFieldBlob), scala.collection.immutable.Map[Short, com.twitter.scrooge.TFieldBlob]] = null

    var _done = false
    // The offset is taken before `readStructBegin`, so the saved byte range covers the whole
    // struct.
    val _start_offset = _iprot.offset

    _iprot.readStructBegin()
    while (!_done) {
      val _field = _iprot.readFieldBegin()
      if (_field.`type` == org.apache.thrift.protocol.TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case 1 => { // session
            _field.`type` match {
              case org.apache.thrift.protocol.TType.STRING => {
                // `offsetSkipString` returns where the string sits and moves the reader past it,
                // without building a `String`.
                sessionOffset = _iprot.offsetSkipString
              }
              // A known id that arrives with the wrong wire type fails the whole decode. It is not
              // skipped or treated as passthrough.
              case _actualType => {
                val _expectedType = org.apache.thrift.protocol.TType.STRING
                throw new org.apache.thrift.protocol.TProtocolException(
                  "Received wrong type for field 'session' (expected=%s, actual=%s).".format(
                    ttypeToString(_expectedType),
                    ttypeToString(_actualType)
                  )
                )
              }
            }
          }
          case 2 => { // query
            _field.`type` match {
              case org.apache.thrift.protocol.TType.STRUCT => {
                query = readQueryValue(_iprot)
              }
              case _actualType => {
                val _expectedType = org.apache.thrift.protocol.TType.STRUCT
                throw new org.apache.thrift.protocol.TProtocolException(
                  "Received wrong type for field 'query' (expected=%s, actual=%s).".format(
                    ttypeToString(_expectedType),
                    ttypeToString(_actualType)
                  )
                )
              }
            }
          }
          // Unknown ids are captured as raw blobs. If the same unknown id appears twice, the later
          // blob replaces the earlier one in the resulting map.
          case _ => {
            if (_passthroughFields == null)
              _passthroughFields = scala.collection.immutable.Map.newBuilder[Short, com.twitter.scrooge.TFieldBlob]
            _passthroughFields += (_field.id -> com.twitter.scrooge.TFieldBlob.read(_field, _iprot))
          }
        }
        _iprot.readFieldEnd()
      }
    }
    _iprot.readStructEnd()

    // `_iprot.offset` is read after `readStructEnd`, so it marks the end of this struct's bytes.
    new LazyImmutable(
      _iprot,
      _iprot.buffer,
      _start_offset,
      _iprot.offset,
      sessionOffset,
      query,
      if (_passthroughFields == null)
        NoPassthroughFields
      else
        _passthroughFields.result()
    )
  }

  override def decode(_iprot: org.apache.thrift.protocol.TProtocol): LiveSession =
    // Which decoder runs depends only on the runtime type of the protocol.
    _iprot match {
      case i: com.twitter.scrooge.LazyTProtocol => lazyDecode(i)
      case _ => eagerDecode(_iprot)
    }

  /**
   * Fields that are absent from the input stay null. Nothing checks for them after the loop, so a
   * struct missing both fields still decodes.
   */
  private[api] def eagerDecode(_iprot: org.apache.thrift.protocol.TProtocol): LiveSession = {
    var session: String = null
    var query: EtlQuery = null
    var _passthroughFields: scala.collection.mutable.Builder[(Short, com.twitter.scrooge.TFieldBlob), scala.collection.immutable.Map[Short, com.twitter.scrooge.TFieldBlob]] = null
    var _done = false

    _iprot.readStructBegin()
    while (!_done) {
      val _field = _iprot.readFieldBegin()
      if (_field.`type` == org.apache.thrift.protocol.TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case 1 => { // session
            _field.`type` match {
              case org.apache.thrift.protocol.TType.STRING => {
                session = readSessionValue(_iprot)
              }
              case _actualType => {
                val _expectedType = org.apache.thrift.protocol.TType.STRING
                throw new org.apache.thrift.protocol.TProtocolException(
                  "Received wrong type for field 'session' (expected=%s, actual=%s).".format(
                    ttypeToString(_expectedType),
                    ttypeToString(_actualType)
                  )
                )
              }
            }
          }
          case 2 => { // query
            _field.`type` match {
              case org.apache.thrift.protocol.TType.STRUCT => {
                query = readQueryValue(_iprot)
              }
              case _actualType => {
                val _expectedType = org.apache.thrift.protocol.TType.STRUCT
                throw new org.apache.thrift.protocol.TProtocolException(
                  "Received wrong type for field 'query' (expected=%s, actual=%s).".format(
                    ttypeToString(_expectedType),
                    ttypeToString(_actualType)
                  )
                )
              }
            }
          }
          case _ => {
            if (_passthroughFields == null)
              _passthroughFields = scala.collection.immutable.Map.newBuilder[Short, com.twitter.scrooge.TFieldBlob]
            _passthroughFields += (_field.id -> com.twitter.scrooge.TFieldBlob.read(_field, _iprot))
          }
        }
        _iprot.readFieldEnd()
      }
    }
    _iprot.readStructEnd()

    new Immutable(
      session,
      query,
      if (_passthroughFields == null)
        NoPassthroughFields
      else
        _passthroughFields.result()
    )
  }

  def apply(
    session: String,
    query: EtlQuery
  ): LiveSession =
    // The instance gets no passthrough fields. Either argument may be null, and `write` then
    // leaves that field out.
    new Immutable(
      session,
      query
    )

  /**
   * Extraction always succeeds, and yields `(session, query)` even when they are null.
   */
  def unapply(_item: LiveSession): _root_.scala.Option[scala.Tuple2[String, EtlQuery]] = _root_.scala.Some(_item.toTuple)

  @inline private[api] def readSessionValue(_iprot: org.apache.thrift.protocol.TProtocol): String = {
    _iprot.readString()
  }

  /**
   * Writes the field header, the string value and the field end, in that order. `write` and
   * `getFieldBlob` both rely on this order.
   */
  @inline private def writeSessionField(session_item: String, _oprot: org.apache.thrift.protocol.TProtocol): Unit = {
    _oprot.writeFieldBegin(SessionField)
    writeSessionValue(session_item, _oprot)
    _oprot.writeFieldEnd()
  }

  @inline private def writeSessionValue(session_item: String, _oprot: org.apache.thrift.protocol.TProtocol): Unit = {
    _oprot.writeString(session_item)
  }

  /**
   * The nested struct is read with `EtlQuery`'s own codec, so its unknown fields are handled
   * there.
   */
  @inline private[api] def readQueryValue(_iprot: org.apache.thrift.protocol.TProtocol): EtlQuery = {
    EtlQuery.decode(_iprot)
  }

  @inline private def writeQueryField(query_item: EtlQuery, _oprot: org.apache.thrift.protocol.TProtocol): Unit = {
    _oprot.writeFieldBegin(QueryField)
    writeQueryValue(query_item, _oprot)
    _oprot.writeFieldEnd()
  }

  @inline private def writeQueryValue(query_item: EtlQuery, _oprot: org.apache.thrift.protocol.TProtocol): Unit = {
    query_item.write(_oprot)
  }

  /**
   * Codec view of `Immutable` whose decoding forwards to `LiveSession.decode`. Input from a lazy
   * protocol may therefore still produce a `LazyImmutable`.
   */
  object Immutable extends com.twitter.scrooge.ThriftStructCodec3[LiveSession] with Serializable {
    override def encode(_item: LiveSession, _oproto: org.apache.thrift.protocol.TProtocol): Unit = {
      _item.write(_oproto)
    }
    override def decode(_iprot: org.apache.thrift.protocol.TProtocol): LiveSession = LiveSession.decode(_iprot)
    override lazy val metaData: com.twitter.scrooge.ThriftStructMetaData[LiveSession] = LiveSession.metaData
  }

  /**
   * The default read-only implementation of LiveSession.  You typically should not need to
   * directly reference this class; instead, use the LiveSession.apply method to construct
   * new instances.
   */
  class Immutable(
      val session: String,
      val query: EtlQuery,
      override val _passthroughFields: scala.collection.immutable.Map[Short, com.twitter.scrooge.TFieldBlob])
    extends LiveSession {
    /**
     * Convenience constructor that sets an empty passthrough map.
     */
    def this(
      session: String,
      query: EtlQuery
    ) = this(
      session,
      query,
      Map.empty
    )
  }

  /**
   * This is another Immutable, this however keeps strings as lazy values that are lazily decoded from the backing
   * array byte on read.
   */
  private[this] class LazyImmutable(
      _proto: com.twitter.scrooge.LazyTProtocol,
      _buf: Array[Byte],
      _start_offset: Int,
      _end_offset: Int,
      sessionOffset: Int,
      val query: EtlQuery,
      override val _passthroughFields: scala.collection.immutable.Map[Short, com.twitter.scrooge.TFieldBlob])
    extends LiveSession {

    /**
     * Decoded from the saved offset on first access and then cached. Absent field 1, shown by
     * offset -1, reads as null.
     */
    lazy val session: String = 
      if (sessionOffset == -1)
        null
      else {
        _proto.decodeString(_buf, sessionOffset)
      }

    /**
     * Override the super hash code to make it a lazy val rather than def.
     *
     * Calculating the hash code can be expensive, caching it where possible
     * can provide significant performance wins.
     */
    override lazy val hashCode: Int = super.hashCode

    /**
     * Writes the backing bytes directly when the protocol is lazy, avoiding
     * re-serializing the structure.
     */
    override def write(_oprot: org.apache.thrift.protocol.TProtocol): Unit = {
      // For a lazy output protocol, the original byte range is copied unchanged, including any
      // passthrough fields it held. Any other protocol falls back to serializing field by field.
      _oprot match {
        case i: com.twitter.scrooge.LazyTProtocol => i.writeRaw(_buf, _start_offset, _end_offset - _start_offset)
        case _ => super.write(_oprot)
      }
    }
  }

  /**
   * This Proxy trait delegates the field accessors of LiveSession to an
   * underlying instance.
   */
  trait Proxy
    extends LiveSession {
  
    /**
     * Every accessor, including passthrough fields, forwards to the instance supplied by the
     * implementer.
     */
    override def session: String = _underlying_LiveSession.session
    override def query: EtlQuery = _underlying_LiveSession.query
    protected def _underlying_LiveSession: LiveSession
    override def _passthroughFields = _underlying_LiveSession._passthroughFields
  }
}

/**
 * Shared behaviour of all `LiveSession` variants: field access as a `Product2`, blob access,
 * functional updates, serialization and value equality.
 */
trait LiveSession
  extends com.twitter.scrooge.ThriftStruct
  with scala.Product2[String, EtlQuery]
  with com.twitter.scrooge.ValidatingThriftStruct[LiveSession]
  with java.io.Serializable
{
  import LiveSession._

  def session: String
  def query: EtlQuery

  /**
   * Defaults to empty. The concrete classes override it with the map their decoder or constructor
   * received.
   */
  def _passthroughFields: scala.collection.immutable.Map[Short, com.twitter.scrooge.TFieldBlob] = 
    Map.empty

  /**
   * These are the `Product2` views of the two fields. Equality and `toString` go through the
   * product interface.
   */
  def _1: String = session
  def _2: EtlQuery = query

  def toTuple: _root_.scala.Tuple2[String, EtlQuery] = {
    (
      session,
      query
    )
  }

  /**
   * Gets a field value encoded as a binary blob using TCompactProtocol.  If the specified field
   * is present in the passthrough map, that value is returned.  Otherwise, if the specified field
   * is known and not null, then the field is serialized and returned.
   */
  def getFieldBlob(_fieldId: Short): _root_.scala.Option[com.twitter.scrooge.TFieldBlob] = {
    // Declared lazy so the buffer and protocol are only created when a known field actually has to
    // be serialized.
    lazy val _buff = new org.apache.thrift.transport.TMemoryBuffer(32)
    lazy val _oprot = new org.apache.thrift.protocol.TCompactProtocol(_buff)
    // A passthrough entry takes precedence over serializing a known field with the same id.
    _passthroughFields.get(_fieldId) match {
      case blob: _root_.scala.Some[com.twitter.scrooge.TFieldBlob] => blob
      case _root_.scala.None => {
        val _fieldOpt: _root_.scala.Option[org.apache.thrift.protocol.TField] =
          _fieldId match {
            // For example, if `session` is "abc" and passthrough has no entry for id 1, the string
            // is written with the compact protocol and returned paired with `SessionField`. If
            // `session` is null, the result is None.
            case 1 =>
              if (session ne null) {
                writeSessionValue(session, _oprot)
                _root_.scala.Some(LiveSession.SessionField)
              } 
              else _root_.scala.None
            case 2 =>
              if (query ne null) {
                writeQueryValue(query, _oprot)
                _root_.scala.Some(LiveSession.QueryField)
              } 
              else _root_.scala.None
            case _ => _root_.scala.None
          }
        _fieldOpt match {
          case _root_.scala.Some(_field) =>
            // The blob wraps the buffer's array only up to `_buff.length`, because the backing
            // array may be larger than the bytes written.
            val _data = Buf.ByteArray.Owned(_buff.getArray, 0, _buff.length)
            _root_.scala.Some(com.twitter.scrooge.TFieldBlob(_field, _data))
          case _root_.scala.None =>
            _root_.scala.None
        }
      }
    }
  }

  /**
   * Collects TFieldBlobs in a map where the id is the key. If you call getFieldBlob, this
   * map is guaranteed to contain an entry for that id.
   */
  def getFieldBlobs(ids: TraversableOnce[Short]): Map[Short, com.twitter.scrooge.TFieldBlob] =
  // An id yields no entry when it is unknown and not in passthrough, or when it is a known field
  // that is null.
  ids.flatMap { id => getFieldBlob(id).map { id -> _ } }.toMap

  /**
   * Sets a field using a TFieldBlob. The TFieldBlob is the result of a previous
   * getFieldBlob call. The data in the blob is expected to be encoded via Compact Protocol.
   */
  def setField(_blob: com.twitter.scrooge.TFieldBlob): LiveSession = {
    // Starts from the current values and replaces one of them. Blobs for ids 1 and 2 are decoded
    // as field values. Any other id is added to passthrough, replacing an existing blob with the
    // same id.
    var session: String = this.session
    var query: EtlQuery = this.query
    var _passthroughFields = this._passthroughFields
    _blob.id match {
      case 1 =>
        session = readSessionValue(_blob.read)
      case 2 =>
        query = readQueryValue(_blob.read)
      case _ => _passthroughFields += (_blob.id -> _blob)
    }
    new Immutable(
      session,
      query,
      _passthroughFields
    )
  }

  /**
   * If the specified field is known, it is set to null.  The id is also removed
   * from the passthroughFields map, if present.
   */
  def unsetField(_fieldId: Short): LiveSession = {
    // Nulls the field for ids 1 or 2. Other ids leave both fields as they are.
    var session: String = this.session
    var query: EtlQuery = this.query

    _fieldId match {
      case 1 =>
        session = null
      case 2 =>
        query = null
      case _ =>
    }
    // The id is removed from passthrough in every case, which is how an unknown field gets unset.
    new Immutable(
      session,
      query,
      _passthroughFields - _fieldId
    )
  }

  /**
   * Returns a copy with `session` set to null. `write` then leaves field 1 out.
   */
  def unsetSession: LiveSession = unsetField(1)

  def unsetQuery: LiveSession = unsetField(2)


  /**
   * `validate` runs first. Null known fields are left out, passthrough blobs follow the known
   * fields, and the stop marker ends the struct.
   */
  override def write(_oprot: org.apache.thrift.protocol.TProtocol): Unit = {
    validate(this)
    _oprot.writeStructBegin(Struct)
    if (session ne null) writeSessionField(session, _oprot)
    if (query ne null) writeQueryField(query, _oprot)
    if (_passthroughFields.nonEmpty) {
      _passthroughFields.values.foreach { _.write(_oprot) }
    }
    _oprot.writeFieldStop()
    _oprot.writeStructEnd()
  }

  /**
   * Unlike `apply`, this keeps the current passthrough fields unless a new map is passed in.
   */
  def copy(
    session: String = this.session,
    query: EtlQuery = this.query,
    _passthroughFields: scala.collection.immutable.Map[Short, com.twitter.scrooge.TFieldBlob] = this._passthroughFields
  ): LiveSession =
    new Immutable(
      session,
      query,
      _passthroughFields
    )

  override def canEqual(other: Any): Boolean = other.isInstanceOf[LiveSession]

  /**
   * Compares `session` and `query` through the product iterators, then the passthrough maps. A
   * `LazyImmutable` and an `Immutable` holding the same values are therefore equal.
   */
  private def _equals(x: LiveSession, y: LiveSession): Boolean =
    x.productArity == y.productArity &&
    x.productIterator.sameElements(y.productIterator) &&
    x._passthroughFields == y._passthroughFields

  override def equals(other: Any): Boolean =
    canEqual(other) &&
      _equals(this, other.asInstanceOf[LiveSession])

  /**
   * The hash is built from the product elements only, leaving passthrough fields out. Objects that
   * are equal still share a hash, because equality also requires matching fields.
   */
  override def hashCode: Int = scala.runtime.ScalaRunTime._hashCode(this)

  override def toString: String = scala.runtime.ScalaRunTime._toString(this)


  override def productArity: Int = 2

  /**
   * Index 0 is `session` and index 1 is `query`. Any other index throws, in line with
   * `productArity` 2.
   */
  override def productElement(n: Int): Any = n match {
    case 0 => this.session
    case 1 => this.query
    case _ => throw new IndexOutOfBoundsException(n.toString)
  }

  override def productPrefix: String = "LiveSession"

  /**
   * Points every instance back at the companion object as its codec.
   */
  def _codec: com.twitter.scrooge.ValidatingThriftStructCodec3[LiveSession] = LiveSession
}
