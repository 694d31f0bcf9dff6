/*
 * Encodes query result rows into one byte buffer using a hand-built protobuf group layout. The
 * layout is a header with version, row count, and column names and type codes, then one record
 * group per row, then closing tags. The constructor maps each column's SqlDbType to a type code
 * and sizes the buffer. InitializeProtoWriterAndDataBuffer takes a recycled or new buffer, wraps
 * it in a CodedOutputStream and writes the header. HandleDataRow is then called per row and grows
 * the buffer and retries whenever a space check fails. SetRowsEndTags closes the open groups, and
 * GetSerializedBytes hands back the buffer. SerializationBuffer, protoWriter, currentBufferSize
 * and validBuffIdx are shared by all these steps and must stay consistent with each other.
 */
package com.ralvaza.container.serialization;

import com.google.protobuf.CodedOutputStream;
import com.ralvaza.connectors.ColumnSchema;
import com.ralvaza.connectors.Query;
import com.ralvaza.connectors.SqlDbType;
import com.ralvaza.container.helpers.SimpleDateTimeParser;
import com.ralvaza.shared.configuration.SerializationParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProtobufSerializer {

    private static Logger logger = LogManager.getLogger();


    /**
     * Static, so it counts GetSerilizationBuffer calls across every instance; every 100th call
     * logs the recycling queue size.
     */
    private static int iteration = 0;

  /**
   * Growth limit for GetResizedLargerBuffer: below it the size doubles, capped at this value; at
   * or above it the size grows by SERIALIZATION_BUFFER_CHUNK_SIZE. For example, 300000 becomes
   * 600000, then 1000000, then 1010000.
   */
  public static final int SERIALIZATION_BUFFER_TARGET_SIZE = 1000000;
  public static final int SERIALIZATION_BUFFER_CHUNK_SIZE = 10000;

  /**
   * Headroom each space check in SerializeRow demands on top of the field's own size estimate, so
   * a row is abandoned and retried in a larger buffer well before CodedOutputStream would run out.
   */
  public static final int SERIALIZATION_BUFFER_FIELD_SIZE_SAFETY_SPARE = 200;
  /**
   * Bytes reserved per column when the constructor sizes the buffer: 20 columns force at least
   * 3000 bytes whatever bufferSize was passed.
   */
  public static final int SERIALIZATION_BUFFER_HEADER_COLUMNS_MAX_SIZE = 150;
  /**
   * SerializeHeader gives up and asks for a larger buffer once less than this remains after
   * writing a column definition.
   */
  public static final int SERIALIZATION_BUFFER_HEADER_SIZE_SAFETY_SPARE = 500;

    //converting from Bool column type to String column type - bool to text, capitalized
    public final static String uppercaseTrue = "True";
    /**
     * SerializeRow picks this pair or the lowercase pair for Bool values in String columns,
     * depending on boolToTextCapitalized.
     */
    public final static String uppercaseFalse = "False";

    //converting from Bool column type to String column type - bool to text, lowercase
    public final static String lowercaseTrue = "true";
    public final static String lowercaseFalse = "false";

  /**
   * Type codes written as each column's type in the header and used as the switch labels in
   * SerializeRow.
   */
  public static class ProtoBufDataTypes {
    public static final byte Bool = 1;
    public static final byte Byte = 2;
    public static final byte ByteArray = 3;
    public static final byte Char = 4;
    public static final byte CharArray = 5;
    public static final byte DateTime = 6;
    public static final byte Decimal = 7;
    public static final byte Double = 8;
    public static final byte Float = 9;
    public static final byte Guid = 10;
    public static final byte Int = 11;
    public static final byte Long = 12;
    public static final byte Short = 13;
    public static final byte String = 14;
    public static final byte TimeSpan = 15;
  }
  public enum ProtoBufDataTypeEnum {
      Bool(ProtoBufDataTypes.Bool),
      Byte(ProtoBufDataTypes.Byte),
      ByteArray(ProtoBufDataTypes.ByteArray),
      Char(ProtoBufDataTypes.Char),
      CharArray(ProtoBufDataTypes.CharArray),
      DateTime(ProtoBufDataTypes.DateTime),
      Decimal(ProtoBufDataTypes.Decimal),
      Double(ProtoBufDataTypes.Double),
      Float(ProtoBufDataTypes.Float),
      Guid(ProtoBufDataTypes.Guid),
      Int(ProtoBufDataTypes.Int),
      Long(ProtoBufDataTypes.Long),
      Short(ProtoBufDataTypes.Short),
      String(ProtoBufDataTypes.String),
      TimeSpan(ProtoBufDataTypes.TimeSpan);

      /**
       * Holds the byte code from ProtoBufDataTypes widened to int; getType is what goes into the
       * header.
       */
      private int type;

      ProtoBufDataTypeEnum(byte code) {
          this.type = code;
      }

      public int getType() {
          return type;
      }

      /**
       * Any string concatenation or log of an enum value prints N/A rather than the constant's
       * name; name() still returns the name.
       */
      @Override
      public String toString() {
          return "N/A";
      }

  }

  /**
   * Complete single-byte tags written with writeInt32NoTag, each equal to field number shifted
   * left 3 OR wire type. 8 is field 1 varint, 16 is field 2 varint, 27 and 28 are field 3 start
   * and end group, 10 is field 1 length-delimited, and 35 and 36 are field 4 start and end group.
   * Columns, Column, Records and Record all share 11 and 12 because each is field 1 of the group
   * that encloses it.
   */
  public static class ProtoWriterConstants
  {
    public static final int None = 0;
    public static final int Version = 8;
    public static final int RecordsAffected = 16;
    public static final int Result = 27;
    public static final int ResultEnd = 28;
    public static final int Columns = 11;
    public static final int ColumnsEnd = 12;
    public static final int Column = 11;
    public static final int ColumnEnd = 12;
    public static final int ColumnName = 10;
    public static final int ColumnType = 16;
    public static final int Records = 11;
    public static final int RecordsEnd = 12;
    public static final int Record = 11;
    public static final int RecordEnd = 12;
    public static final int Group = 35;
    public static final int GroupEnd = 36;

    public static final int TimeSpanValue = 8;
    public static final int TimeSpanScale = 16;
    /**
     * 32 is field 4 with wire type varint.
     */
    public static final int TimeSpanKind = 32;
  }

  /**
   * Wire type numbers for WriteFieldHeader. Only the low three bits survive there, so
   * SignedVariant (8) encodes the same as Variant (0).
   */
  public static class WireType 
  {
    public static final int None = -1;
    public static final int Variant = 0;
    public static final int Fixed64 = 1;
    public static final int String = 2;
    public static final int StartGroup = 3;
    public static final int EndGroup = 4;
    public static final int Fixed32 = 5;
    public static final int SignedVariant = 8;
  }

  /**
   * Field numbers inside the group SerializeDecimal writes: the low 64 bits, the bits above them,
   * and the packed sign and scale.
   */
  public static class DecimalProtoConstants 
  {
    public static final int Low = 1;
    public static final int High = 2;
    public static final int SignScale = 3;
  }

  /**
   * Field numbers and scale codes for the group SerializeDate writes; the tick constants work out
   * to 10000 ticks per millisecond and 864000000000 per day.
   */
  public static class TimespanFieldsProtoConstants
  {
    public static final int FieldTimeSpanValue = 1;
    public static final int FieldTimeSpanScale = 2;
    public static final int FieldTimeSpanKind = 3;
    public static final long TicksPerMillisecond = 10000;
    public static final long TicksPerSecond = TicksPerMillisecond * 1000;
    public static final long TicksPerMinute = TicksPerSecond * 60;
    public static final long TicksPerHour = TicksPerMinute * 60;
    public static final long TicksPerDay = TicksPerHour * 24;
    public static final int Days = 0;
    public static final int Hours = 1;
    public static final int Minutes = 2;
    public static final int Seconds = 3;
    public static final int Milliseconds = 4;
    public static final int Ticks = 5;
    public static final int MinMax = 15;
  }

  
  /**
   * Converts text in DateTime columns to epoch milliseconds; SerializeRow calls it with the JVM
   * default zone set to UTC.
   */
  private SimpleDateTimeParser dateTimeParser = new SimpleDateTimeParser();
  /**
   * Per-category counters that cap warnings at ERROR_MSGS_MAX_SIZE each, so a bad column repeated
   * over many rows cannot flood the log.
   */
  private int writeLogInt = 0, writeLogBoolean = 0, writeLogLong = 0, writeLogFloat = 0, writeLogString = 0, writeLogDecimal = 0, writeLogDateTime = 0;

  /**
   * Normalizes the SQL type first and then maps it, so each normalized name needs only one case.
   * Float and Real both become Float, the money types become Decimal, and every date and time type
   * becomes DateTime. Bit becomes String, so booleans are sent as text. Any type not listed falls
   * to TimeSpan, which SerializeRow never writes, so such a column appears in the header but
   * carries no values.
   */
  public ProtoBufDataTypeEnum SqlDbTypeToProtoBufDataTypeEnum(SqlDbType sqlDbType) {
        switch(SqlDbType.normalize(sqlDbType)) {
            case Float:
                return ProtoBufDataTypeEnum.Float;
            case Decimal:
            case Money:
            case SmallMoney:
                return ProtoBufDataTypeEnum.Decimal;
            case Real:
                return ProtoBufDataTypeEnum.Float;
            case BigInt:
                return ProtoBufDataTypeEnum.Long;
            case SmallInt:
            case TinyInt:
                return ProtoBufDataTypeEnum.Short;
            case Int:
                return ProtoBufDataTypeEnum.Int;

            case Date:
            case DateTime:
            case DateTime2:
            case DateTimeOffset:
            case SmallDateTime:
            case Time:
            case Timestamp:
                return ProtoBufDataTypeEnum.DateTime;
            case Empty:
                return ProtoBufDataTypeEnum.Byte;

            case Variant:
            case Xml:
            case VarChar:
            case Text:
            case NVarChar:
            case NText:
            case NChar:
            case Char:
            case UniqueIdentifier:
            case Bit:
                return ProtoBufDataTypeEnum.String;
            default:
                return ProtoBufDataTypeEnum.TimeSpan;
        }
  }

  /**
   * Buffer the writer currently fills; it is replaced when the buffer grows, so callers must fetch
   * it after serializing rather than keeping an earlier reference.
   */
  public byte[] SerializationBuffer;
  /**
   * Bytes of complete content at the buffer start; GetResizedLargerBuffer copies exactly this many
   * bytes, so a partly written row beyond it is discarded and rewritten.
   */
  private int validBuffIdx = 0;
  
  /**
   * One name and type pair per query column, in query order; the column at index i is written as
   * field number i + 1.
   */
  public ArrayList<AbstractMap.SimpleEntry<String, ProtoBufDataTypeEnum>> scheme;
  /**
   * Copy of the header bytes, replayed by SerializeHeader while the row count stays equal to
   * CurrentHeaderNumRowsInChunk.
   */
  public byte[] DataBufferHeader = null;
  public int DataBufferHeaderSize = 0;
  public int CurrentHeaderNumRowsInChunk = 0;
  /**
   * Capacity of SerializationBuffer. Bytes written so far always equal currentBufferSize minus
   * protoWriter.spaceLeft(), because the writer spans from the buffer start or from validBuffIdx
   * to the end.
   */
  public int currentBufferSize;
  public static final int ERROR_MSGS_MAX_SIZE = 100;
  
  public CodedOutputStream protoWriter = null;

  /**
   * Queue of spare buffers shared with whoever returns them; GetSerilizationBuffer takes from it
   * before allocating.
   */
  private LinkedBlockingQueue<byte[]> recyclingBuffers;

    private SerializationParameters serializationParameters;


    /**
     * Builds the column scheme from the query. It then sizes the buffer to the larger of
     * bufferSize and 150 bytes per column: bufferSize 1000 with 10 columns gives 1500.
     */
    public ProtobufSerializer(Query query,
                               Integer bufferSize,
                               LinkedBlockingQueue<byte[]> recyclingBuffers,
                               SerializationParameters serializationParameters) {
        this.recyclingBuffers = recyclingBuffers;
        this.serializationParameters = serializationParameters;

        List<ColumnSchema> columns = query.getColumns();
        scheme = new ArrayList<>();
        for(int i = 0; i < columns.size(); i++) {
            scheme.add(new AbstractMap.SimpleEntry<>(
                                   columns.get(i).getName(),
                                   SqlDbTypeToProtoBufDataTypeEnum(columns.get(i).getSqlDbtype())));
        }

        currentBufferSize = Math.max(bufferSize, scheme.size() * SERIALIZATION_BUFFER_HEADER_COLUMNS_MAX_SIZE);
    }

  public void InitializeProtoWriterAndDataBuffer(int rowsInChunk) {
    // GetSerilizationBuffer runs before currentBufferSize is read as an argument, because Java
    // evaluates arguments left to right, so the writer's length matches a recycled buffer whose
    // size may differ.
    protoWriter = CodedOutputStream.newInstance(GetSerilizationBuffer(), 0, currentBufferSize);
    // Must follow the writer creation, because the header is the first content and
    // SaveDataBufferHeader copies from offset 0.
    SetDataBufferHeader(scheme, rowsInChunk);
  }

  public void DeinitializeProtoWriterAndDataBuffer() {
    // Clears the queue object itself, so any other holder of the same queue loses its spare
    // buffers too. After this call GetSerilizationBuffer can no longer be used on this instance.
    recyclingBuffers.clear();
    recyclingBuffers = null;
    SerializationBuffer = null;
    DataBufferHeader = null;
  }

  /**
   * A recycled buffer sets currentBufferSize to its own length. The catch covers poll returning
   * null when another consumer empties the queue between the isEmpty check and the poll, because
   * reading null.length throws and falls back to allocation.
   */
  public byte[] GetSerilizationBuffer() {
    if (recyclingBuffers.isEmpty()) {
      SerializationBuffer = new byte[currentBufferSize];
      logger.info("No available proto-buffer... Allocating !!!");
    } else {
        try {
            SerializationBuffer = recyclingBuffers.poll();
            currentBufferSize = SerializationBuffer.length;
        }
        catch(Exception ex) {
            SerializationBuffer = new byte[currentBufferSize];
            logger.info("No available proto-buffer... Allocating !!!");
        }
    }

      //for log
    iteration++;
    printSizeOfRecyclingBuffersQueue(iteration);
    return SerializationBuffer;
  }


  public boolean SerializeHeader(ArrayList<AbstractMap.SimpleEntry<String, ProtoBufDataTypeEnum>> columns, int rowCount) {
        try {
            // Replays the cached header when one exists for the same row count. Writing it can
            // throw CodedOutputStream's out-of-space IOException, which returns false so the
            // caller can grow the buffer.
            if (DataBufferHeader != null && rowCount == CurrentHeaderNumRowsInChunk) {
                this.protoWriter.write(DataBufferHeader, 0, DataBufferHeaderSize);
            } else {
                //Record Version
                this.protoWriter.writeInt32NoTag(ProtoWriterConstants.Version); //field 1 (Version) - type Variant
                this.protoWriter.writeInt32NoTag(1); //version 1

                //Record Records Affected
                this.protoWriter.writeInt32NoTag(ProtoWriterConstants.RecordsAffected); //field 2 (Records Affected) - type Variant
                // The row count is part of the header, which is why the cache is only reused for
                // an equal rowCount.
                this.protoWriter.writeInt32NoTag(rowCount); //value int32: records per chunk

                //Record Header
                this.protoWriter.writeInt32NoTag(ProtoWriterConstants.Result); //field 3 (Result - group) - type 3 group start (3). Stop field 3 with 4.


                //result.columns - repeated start. stop field 1 with 12
                this.protoWriter.writeInt32NoTag(ProtoWriterConstants.Columns); //field 1 (Columns) - type 3 group start (3). Stop field 1 with 4
                for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
                    //Result.Columns -> field 1 (Column) - type 3 group start (3). Stop field 1 with 4
                    this.protoWriter.writeInt32NoTag(ProtoWriterConstants.Column);

                    //Result.Columns -> Column -> field1 (Column name) - type String
                    this.protoWriter.writeInt32NoTag(ProtoWriterConstants.ColumnName);
                    // writeStringNoTag writes a length prefix before the UTF-8 bytes, so tag 10
                    // and this call together form a length-delimited field.
                    this.protoWriter.writeStringNoTag(columns.get(columnIndex).getKey());

                    //Result.Columns -> Column -> field2 (Column type) - type VARIANT
                    this.protoWriter.writeInt32NoTag(ProtoWriterConstants.ColumnType);
                    this.protoWriter.writeInt32NoTag(columns.get(columnIndex).getValue().getType());

                    //Result.Columns -> Column - field 1 (Column) - type 3 group structure end (4)
                    this.protoWriter.writeInt32NoTag(ProtoWriterConstants.ColumnEnd);

                    // Checked after each column so a long column list fails early; the caller then
                    // grows the buffer and the header is rewritten from the start.
                    if (this.protoWriter.spaceLeft() < SERIALIZATION_BUFFER_HEADER_SIZE_SAFETY_SPARE)
                        return false;
                }
                this.protoWriter.writeInt32NoTag(ProtoWriterConstants.ColumnsEnd); //stop field 1 - type 3 group end (4)


                //result.records - repeated start. stop field 1 with 12
                this.protoWriter.writeInt32NoTag(ProtoWriterConstants.Records); //field 1 (Records) - type 3 group start (3). Stop field 1 with 4


                // Header length is measured from the buffer start, which holds only because the
                // header is the first thing written into a fresh writer.
                SaveDataBufferHeader(SerializationBuffer, currentBufferSize - this.protoWriter.spaceLeft());
                CurrentHeaderNumRowsInChunk = rowCount;
            }

            return true;

        } catch (IOException ex) {
            logger.warn("IOException while creating data buffer header : " + ex.toString());
            return false;
        }
  }

  public int SetDataBufferHeader(ArrayList<AbstractMap.SimpleEntry<String, ProtoBufDataTypeEnum>> columns, int rowCount) {
    // Retries until the header fits; each failure grows the buffer and restarts the writer at
    // validBuffIdx.
    while (!SerializeHeader(columns, rowCount)) {
      GetResizedLargerBuffer("Protobuf Header");
    }
    return DataBufferHeaderSize;
  }

  public void SaveDataBufferHeader(byte[] headerBuffer, int headerSize) {
    // Allocates a separate copy, so the cache survives when SerializationBuffer is later replaced
    // or recycled.
    DataBufferHeader = new byte[headerSize];
    System.arraycopy(headerBuffer, 0, DataBufferHeader, 0, headerSize);
    DataBufferHeaderSize = headerSize;
  }

  /**
   * Record start and record end with nothing between, which is the encoding of a row whose cells
   * are all null or all skipped.
   */
  public byte[] getEmptyDataRow() {
    byte[] emptyRow = new byte[2];
    emptyRow[0] = ProtoWriterConstants.Record;
    emptyRow[1] = ProtoWriterConstants.RecordEnd;
    return emptyRow;
  }
  
  private void GetResizedLargerBuffer(String whoWantsTheLargeBuffer) {
    //enlarging the buffer
    if (currentBufferSize < SERIALIZATION_BUFFER_TARGET_SIZE) {
        // Example: a 40000-byte buffer grows to 80000; once at 1000000 or more, each call adds
        // 10000.
        currentBufferSize = Math.min(currentBufferSize * 2, SERIALIZATION_BUFFER_TARGET_SIZE);
    } else {
        currentBufferSize += SERIALIZATION_BUFFER_CHUNK_SIZE;
    }
    logger.warn(whoWantsTheLargeBuffer + " - Current proto-buffer is too small enlarging to : " + currentBufferSize + " bytes !!!");
    byte[] newBuffer = new byte[currentBufferSize];
    // Only the first validBuffIdx bytes are kept; anything written after them by a failed attempt
    // is dropped and the new writer resumes exactly there.
    System.arraycopy(SerializationBuffer, 0, newBuffer, 0, validBuffIdx);
    SerializationBuffer = newBuffer;
    protoWriter = CodedOutputStream.newInstance(SerializationBuffer, validBuffIdx, (currentBufferSize - validBuffIdx));
  }

  public byte[] HandleDataRow(ArrayList<Object> columns) {
    // Marks the end of the last complete row before this row is attempted, so a failed attempt can
    // be rolled back by GetResizedLargerBuffer.
    validBuffIdx = currentBufferSize - protoWriter.spaceLeft();

    //encoding next row
    int maxColunmnSize = this.serializationParameters.maxColumnSize();

    // Each retry starts the whole row again in a larger buffer; a single value larger than any
    // buffer would keep this loop growing.
    while (!SerializeRow(columns, maxColunmnSize)) {
      //proto-buffer limit reached, create a bigger one
      GetResizedLargerBuffer("protobuf DataRow");
    }

    validBuffIdx = currentBufferSize - protoWriter.spaceLeft();

    if (validBuffIdx >= currentBufferSize) {
      validBuffIdx = currentBufferSize - 1;
      logger.error("Protobuf serializer error : validBuffIdx >= currentBufferSize !!!");
    }

    // Nulls the cells after encoding, so the caller's list keeps its size but holds no values. The
    // method always returns null.
    for (int i = 0; i < columns.size(); i++) {
      columns.set(i, null);
    }
    return null;      
  }

  /**
   * Writes one record group and returns false, without finishing, whenever a space check fails;
   * the caller then grows the buffer and calls again. Each supported value is written under field
   * number columnIndex + 1. A conversion failure in one cell is caught and logged, so only that
   * cell is missing and the rest of the row is still written. After each cell the bytes used are
   * compared with that type's estimate and a warning is logged if the estimate was exceeded.
   */
  public Boolean SerializeRow(ArrayList<Object> columns, int columnMaxLength) {
    try {
      int textlen = 0;

      // Needs room for the record start tag on top of the spare before anything is written.
      if (protoWriter.spaceLeft() < SERIALIZATION_BUFFER_FIELD_SIZE_SAFETY_SPARE + 4) {
          return false;
      }

      //start new record
      this.protoWriter.writeInt32NoTag(ProtoWriterConstants.Record);

      //serialize each column cell
      for (int columnIndex = 0; columnIndex < scheme.size(); columnIndex++)
      {
        // Null cells are left out entirely, so a reader finds no field with that number in this
        // record.
        if (columns.get(columnIndex) == null) continue;  // For now, no NULL value support
        switch (scheme.get(columnIndex).getValue().getType())
        {
          case ProtoBufDataTypes.Bool:
          case ProtoBufDataTypes.Int:
          case ProtoBufDataTypes.Byte:
          case ProtoBufDataTypes.Short:
            // 16 bytes covers the tag plus the 10 bytes a negative int32 takes as a varint.
            if (protoWriter.spaceLeft() < SERIALIZATION_BUFFER_FIELD_SIZE_SAFETY_SPARE + 12 + 4) {
              return false;
            }
            int startingIdx = protoWriter.spaceLeft();
            try {
                if(Number.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                    // intValue truncates wider numbers, so a Long above Integer.MAX_VALUE wraps.
                    this.protoWriter.writeInt32(columnIndex + 1, ((Number) columns.get(columnIndex)).intValue());
                }
                else if (columns.get(columnIndex).getClass() == String.class || columns.get(columnIndex).getClass() == Byte.class) {
                    try {
                        String columnValueStr = columns.get(columnIndex).toString();
                        // Cuts at the first dot, so "12.0" becomes 12 and "-3.9" becomes -3; text
                        // that is still not an integer throws and the cell is dropped.
                        columnValueStr = columnValueStr.contains(".") ? columnValueStr.substring(0, columnValueStr.indexOf(".")) : columnValueStr; //handling type casting problem in integer columns which are stored as a decimal string (i.e, 12.0)
                        
                        this.protoWriter.writeInt32(columnIndex + 1, Integer.parseInt(columnValueStr));
                        
                    } catch (Exception ex) {
                        if(writeLogLong++ < ERROR_MSGS_MAX_SIZE) {
                            logger.warn("Exception in Protobuf data row processing (field #" + columnIndex + ") while processing Int. Details: " + ex.toString());
                        }
                    }
                }
                else if (columns.get(columnIndex).getClass() == Date.class || columns.get(columnIndex).getClass() == Timestamp.class) {                    
                    // Epoch milliseconds cast to int keep only the low 32 bits.
                    this.protoWriter.writeInt32(columnIndex + 1, (int) ((Date) columns.get(columnIndex)).getTime());
                }
                else if (columns.get(columnIndex).getClass() == Boolean.class) {
                    if ((Boolean)columns.get(columnIndex)) this.protoWriter.writeInt32(columnIndex + 1, 1);
                    else this.protoWriter.writeInt32(columnIndex + 1, 0);
                }
            } catch (Exception ex) {
              if(writeLogInt++ < ERROR_MSGS_MAX_SIZE) {
                logger.warn("Exception in Protobuf data row processing (field #" + columnIndex + ") while processing Bool/Byte/Short/Int. Details: " + ex.toString());
              }
            }
            int endingIdx = protoWriter.spaceLeft();
            if( writeLogInt < ERROR_MSGS_MAX_SIZE && (startingIdx - endingIdx) > (12 + 4)) {
                logger.warn("Protobuf - Int Sizing problem... (field #" + columnIndex + ") " + 
                            "(Expected : " + (12 + 4) + ", Actual : " + (startingIdx - endingIdx) + ")");
                writeLogInt++;
            }
            break;

          case ProtoBufDataTypes.ByteArray:
            logger.warn("Protobuf - ByteArray type is not supported..");
            break;

          case ProtoBufDataTypes.Char:
            logger.warn("Protobuf - Char type is not supported..");
            break;

          case ProtoBufDataTypes.CharArray:
            logger.warn("Protobuf - CharArray type is not supported..");
            break;

          case ProtoBufDataTypes.DateTime:
            if (protoWriter.spaceLeft() < SERIALIZATION_BUFFER_FIELD_SIZE_SAFETY_SPARE + 32) {
              return false;
            }
            int startingDateTimeIdx = protoWriter.spaceLeft();
            try {
                    // Time and Timestamp are tested before java.sql.Date and java.util.Date
                    // because all of them extend java.util.Date, and the general Date branch would
                    // otherwise catch them first.
                    if (Time.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                      Time time = (Time)columns.get(columnIndex);
                      SerializeDate(columnIndex + 1, time.getTime());
                    }
                    else if (Timestamp.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                        String typeName = columns.get(columnIndex).getClass().getName();
                        // A Timestamp subclass whose class name contains Offset is converted
                        // through its text form, so the zone offset in that text decides the
                        // instant.
                        if (typeName.contains("Offset")) {
                            // parse the string form, which carries the zone offset
                            SimpleDateFormat zoneAndTimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX");
                            java.util.Date uncovertedDate = zoneAndTimeSdf.parse(columns.get(columnIndex).toString());
                            SerializeDate(columnIndex + 1, uncovertedDate.getTime());
                        } else {
                            SerializeDate(columnIndex + 1, ((Timestamp)columns.get(columnIndex)).getTime());
                        }
                    }
                    else if (java.sql.Date.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                      SerializeDate(columnIndex + 1, ((java.sql.Date)columns.get(columnIndex)).getTime());
                    }
                    else if (Date.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                      SerializeDate(columnIndex + 1, ((java.util.Date)columns.get(columnIndex)).getTime());
                    }
                    else if (LocalDateTime.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                      LocalDateTime localDateTime = (LocalDateTime)columns.get(columnIndex);                       
                        // LocalDateTime has no zone and is read as UTC: 1970-01-01T00:00:01
                        // becomes 1000.
                        SerializeDate(columnIndex + 1, localDateTime.atZone(ZoneId.of("UTC")).toInstant().toEpochMilli());                       
                    }
                    else if (String.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                        // The JVM default zone is UTC for the length of the parse and is then
                        // restored, also when the parse fails; the switch affects the whole
                        // process while it lasts.
                        TimeZone defaultTimeZone = TimeZone.getDefault();
                        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
                        try {
                            long epochTime = dateTimeParser.getTimestampFlexibleFormat((String)columns.get(columnIndex), columnIndex);
                            SerializeDate(columnIndex + 1, epochTime);
                        } finally {
                            TimeZone.setDefault(defaultTimeZone);
                        }
                        
                    }
                    else if (Number.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                      // A plain number is taken as epoch milliseconds without conversion.
                      SerializeDate(columnIndex + 1, ((Number)columns.get(columnIndex)).longValue());
                    }
                    else if (columns.get(columnIndex).getClass() == Boolean.class) {
                      // Boolean has no date meaning; the warning is logged and nothing is written
                      // for the cell.
                      logger.warn("Protobuf - couldn\'t convert from bool ...");
                    }
                    else if (columns.get(columnIndex).getClass().toString().equals("class microsoft.sql.DateTimeOffset")) {
                    // parse the string form, which carries the zone offset
                        SimpleDateFormat zoneAndTimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX");            
                        SerializeDate(columnIndex + 1, zoneAndTimeSdf.parse(columns.get(columnIndex).toString()).getTime());
                    }
                    else {
                        logger.warn("Protobuf - ProtoBufDataTypes.DateTime got an unsupported type : " + columns.get(columnIndex).getClass().toString());
                    }
            } catch (Exception ex) {
              if(writeLogDateTime++ < ERROR_MSGS_MAX_SIZE) {
                logger.warn("Exception in Protobuf data row processing (field #" + columnIndex + ") while processing DateTime. Details: " + ex.toString());
              }
            }
            int endingDateTimeIdx = protoWriter.spaceLeft();
            if( writeLogDateTime < ERROR_MSGS_MAX_SIZE && (startingDateTimeIdx - endingDateTimeIdx) > 32) {
                logger.warn("Protobuf - DateTime Sizing problem... (field #" + columnIndex + ") " + 
                            "(Expected : " + 32 + ", Actual : " + (startingDateTimeIdx - endingDateTimeIdx) + ")");
                writeLogDateTime++;
            }
            break;

          case ProtoBufDataTypes.Decimal:
            // 26 bytes covers the group tags and the three fields SerializeDecimal may write.
            if (protoWriter.spaceLeft() < (SERIALIZATION_BUFFER_FIELD_SIZE_SAFETY_SPARE + 26)) {
              return false;
            }

            int startingDecimalIdx = protoWriter.spaceLeft();
            try {
                    if (columns.get(columnIndex).getClass().isAssignableFrom(BigDecimal.class)) {
                        // A BigDecimal in exponent form such as 1E+3 has a negative scale (-3).
                        // Rebuilding it from toPlainString gives 1000 with scale 0, which the
                        // scale bits in SerializeDecimal can hold.
                        if (columns.get(columnIndex).toString().toLowerCase().contains("e"))
                            SerializeDecimal(columnIndex + 1, new BigDecimal(((BigDecimal)columns.get(columnIndex)).toPlainString()));
                        else 
                            SerializeDecimal(columnIndex + 1, ((BigDecimal)columns.get(columnIndex)));
                    }
                    else if (Double.class.isAssignableFrom(columns.get(columnIndex).getClass()) || double.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                        // new BigDecimal(double) keeps the exact binary value: 0.1 becomes a
                        // number with 55 fractional digits, which SerializeDecimal then rounds to
                        // its platform scale limit.
                        BigDecimal precisionUnCapableDecimal = new java.math.BigDecimal(Double.valueOf(columns.get(columnIndex).toString()));                                    
                        SerializeDecimal(columnIndex + 1, precisionUnCapableDecimal);
                    }
                    else if (Float.class.isAssignableFrom(columns.get(columnIndex).getClass()) || float.class.isAssignableFrom(columns.get(columnIndex).getClass()) ) {
                        // The scale is taken from Float.toString instead of the binary value, so
                        // 0.1f is sent as 0.1 and not as 0.100000001490116119384765625.
                        String num = columns.get(columnIndex).toString().toLowerCase();
                        int precision = 0;
                        if( num.contains("e")) {
                            if (num.contains("e-")) {
                                // Negative exponent: precision is the exponent plus the digits
                                // after the dot. For 1.5E-5 that is 5 + 1 = 6, and formatting with
                                // "%.6f" gives 0.000015.
                                precision = new Integer(num.substring(num.lastIndexOf("e-") + 2));
                                if (num.contains(".")) {
                                    precision += num.substring(num.lastIndexOf(".") + 1, num.lastIndexOf("e-")).length();
                                }
                                SerializeDecimal(columnIndex + 1, new BigDecimal(String.format("%." + precision + "f",((Float)columns.get(columnIndex)))).setScale(precision, RoundingMode.HALF_DOWN));
                            }
                            else {
                                // Positive exponent: precision is the exponent. For 1.0E10 the
                                // text from the dot, minus its last character, is ".0e1", 4 long
                                // and shorter than 10, so the value is formatted and then set to
                                // scale 0.
                                precision = new Integer(num.substring(num.lastIndexOf("e") + 1));  
                                if ( num.lastIndexOf(".") > -1 ) {
                                    if ( num.substring(num.lastIndexOf("."),num.length() - 1).length() < precision ) {
                                        SerializeDecimal(columnIndex + 1, new BigDecimal(String.format("%." + precision + "f",((Float)columns.get(columnIndex)))).setScale(0, RoundingMode.HALF_DOWN));
                                    } else {
                                        SerializeDecimal(columnIndex + 1, new BigDecimal(String.format("%." + precision + "f",((Float)columns.get(columnIndex)))).setScale(precision, RoundingMode.HALF_DOWN));
                                    }
                                }
                            }
                        }    
                        else {   
                            precision = 0;
                            if ( num.lastIndexOf(".") > -1 ) {
                                // Plain form: precision is the count of digits after the dot, so
                                // 1.25f keeps scale 2.
                                precision = num.substring(num.lastIndexOf(".") + 1).length();
                            }
                          SerializeDecimal(columnIndex + 1, new BigDecimal(((Float)columns.get(columnIndex))).setScale(precision, RoundingMode.HALF_DOWN));
                        }
                    }
                    else if (Long.class.isAssignableFrom(columns.get(columnIndex).getClass()) || long.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                      SerializeDecimal(columnIndex + 1, new BigDecimal(((Long)columns.get(columnIndex))));
                    }
                    else if (Integer.class.isAssignableFrom(columns.get(columnIndex).getClass()) || int.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                      SerializeDecimal(columnIndex + 1, new BigDecimal(((Integer)columns.get(columnIndex))));
                    }
                    else if (String.class == columns.get(columnIndex).getClass()) {
                        // Empty text is skipped like a null, leaving no field in the record.
                        if (!columns.get(columnIndex).toString().isEmpty()) {
                            BigDecimal newDecVal = new BigDecimal(columns.get(columnIndex).toString());
                            // Rebuilding from toPlainString turns exponent input such as "1E+3"
                            // into scale 0, for the same reason as the BigDecimal branch.
                            SerializeDecimal(columnIndex + 1, new BigDecimal(newDecVal.toPlainString()));
                        }
                    }
                    else if (Date.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                      SerializeDecimal(columnIndex + 1, new BigDecimal(((Date)columns.get(columnIndex)).getTime()));
                    }
                    else if (columns.get(columnIndex).getClass() == Boolean.class) {
                        // Boolean becomes 1.0 or 0.0 with scale 1.
                        SerializeDecimal(columnIndex + 1, new BigDecimal(((Boolean)columns.get(columnIndex)) ? "1.0" : "0.0"));
                    }
                    else {
                      logger.warn("Protobuf - ProtoBufDataTypes.Decimal got an unsupported type : " + columns.get(columnIndex).getClass().toString());
                    }
            } catch (Exception ex) {
              if(writeLogDecimal++ < ERROR_MSGS_MAX_SIZE) {
                logger.warn("Exception in Protobuf data row processing (field #" + columnIndex + ") while processing TimeSpan/Decimal. Details: " + ex.toString());
              }
            }
            int endingDecimalIdx = protoWriter.spaceLeft();
            if( writeLogDecimal < ERROR_MSGS_MAX_SIZE && (startingDecimalIdx - endingDecimalIdx) > 26) {
                logger.warn("Protobuf - Decimal Sizing problem... (field #" + columnIndex + ") " + 
                            "(Expected : " + 26 + ", Actual : " + (startingDecimalIdx - endingDecimalIdx) + ")");
                writeLogDecimal++;
            }
            break;

          case ProtoBufDataTypes.Double:
          case ProtoBufDataTypes.Float:
            // writeDouble uses a fixed 8-byte value, so tag plus value stays well under the 16
            // bytes reserved.
            if (protoWriter.spaceLeft() < SERIALIZATION_BUFFER_FIELD_SIZE_SAFETY_SPARE + 12 + 4) {
              return false;
            }

            int startingFloatIdx = protoWriter.spaceLeft();
            try {
                if(Number.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                    Double d = ((Number) columns.get(columnIndex)).doubleValue();
                    // break here leaves the switch, so an infinite value is skipped along with the
                    // sizing check below; NaN is still written.
                    if (d.isInfinite()) break;  // skip this column

                  this.protoWriter.writeDouble(columnIndex + 1, d);
                }
                else if (String.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                    this.protoWriter.writeDouble(columnIndex + 1, Double.parseDouble(columns.get(columnIndex).toString()));
                }
                else if (Timestamp.class.isAssignableFrom(columns.get(columnIndex).getClass())) {                    
                    // Timestamps go out as epoch milliseconds in a double.
                    this.protoWriter.writeDouble(columnIndex + 1, ((Timestamp) columns.get(columnIndex)).getTime());
                }
                else if (columns.get(columnIndex).getClass() == Boolean.class) {
                    if ((Boolean)columns.get(columnIndex)) this.protoWriter.writeDouble(columnIndex + 1, 1.0);
                    else this.protoWriter.writeDouble(columnIndex + 1, 0.0);
                }
            } catch (Exception ex) {
              if(writeLogFloat++ < ERROR_MSGS_MAX_SIZE) {
                logger.warn("Exception in Protobuf data row processing (field #" + columnIndex + ") while processing Double/Float. Details: " + ex.toString());
              }
            }
            int endingFloatIdx = protoWriter.spaceLeft();
            if( writeLogFloat < ERROR_MSGS_MAX_SIZE && (startingFloatIdx - endingFloatIdx) > (12 + 4)) {
                logger.warn("Protobuf - " + columns.get(columnIndex).getClass().toString() + " Sizing problem... (field #" + columnIndex + ") " + 
                            "(Expected : " + (12 + 4) + ", Actual : " + (startingFloatIdx - endingFloatIdx) + ")");
                writeLogFloat++;
            }
            break;

          case ProtoBufDataTypes.Guid:
          case ProtoBufDataTypes.String:
              String strColValue = "";
              Object colValue = columns.get(columnIndex);

              // Boolean text follows the boolToTextCapitalized parameter: True and False, or true
              // and false.
              if( colValue instanceof Boolean) {  
                Boolean bVal = (Boolean)columns.get(columnIndex);
                if( this.serializationParameters.boolToTextCapitalized() ) {
                    strColValue = (bVal) ? uppercaseTrue : uppercaseFalse;
                } else {
                    strColValue = (bVal) ? lowercaseTrue : lowercaseFalse;
                }
              }
              else 
              {
                 TimeZone defaultTimeZone = TimeZone.getDefault();
                 // toString runs with UTC as the JVM default zone, so date values whose text
                 // depends on the default zone print in UTC; the change is visible process-wide
                 // while it lasts.
                 TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
                 strColValue = colValue.toString();
                 TimeZone.setDefault(defaultTimeZone);
              }
              // Size estimate: three bytes per char, the most UTF-8 needs for one, plus tag and
              // length bytes, so a 10-char value reserves 35 bytes on top of the spare. The
              // estimate uses the length before truncation.
              textlen = (strColValue.length()*3+1+4);

              if( protoWriter.spaceLeft() < textlen + SERIALIZATION_BUFFER_FIELD_SIZE_SAFETY_SPARE ) {
                return false;
              }

              int startingStringIdx = protoWriter.spaceLeft();
              try {
                   // With columnMaxLength 5, "abcdefgh" is sent as "abcde"; zero or a negative
                   // limit sends the full text.
                   if ( columnMaxLength > 0 && strColValue.length() > columnMaxLength ) {
                    this.protoWriter.writeString(columnIndex + 1, strColValue.substring(0, columnMaxLength));
                   } else {
                       this.protoWriter.writeString(columnIndex + 1, strColValue);
                   }
              } catch (Exception ex) {
                if(writeLogString++ < ERROR_MSGS_MAX_SIZE) {
                  logger.warn("Exception in Protobuf data row processing (field #" + columnIndex + ") while processing Guid/String. Details: " + ex.toString());
                }
              }
              int endingStringIdx = protoWriter.spaceLeft();
              if( writeLogString < ERROR_MSGS_MAX_SIZE && (startingStringIdx - endingStringIdx) > textlen) {
                  logger.warn("Protobuf - Guid / String Sizing problem... (field #" + columnIndex + ") " + 
                              "(Expected : " + textlen + ", Actual : " + (startingStringIdx - endingStringIdx) + ")");
                  writeLogString++;
              }
            break;

          case ProtoBufDataTypes.Long:
            // 24 bytes covers the tag plus the 10 bytes a 64-bit varint can take.
            if (protoWriter.spaceLeft() < SERIALIZATION_BUFFER_FIELD_SIZE_SAFETY_SPARE + 20 + 4) {
              return false;
            }

            int startingLongIdx = protoWriter.spaceLeft();
            try {
                    if(Number.class.isAssignableFrom(columns.get(columnIndex).getClass())) {
                        this.protoWriter.writeInt64(columnIndex + 1, ((Number) columns.get(columnIndex)).longValue());   
                    } 
                    else if (columns.get(columnIndex).getClass() == String.class) {
                        String strVal = columns.get(columnIndex).toString();
                        if (!strVal.isEmpty()) {
                            // Text in exponent form goes through double, so "1.5e3" becomes 1500
                            // and fractions are truncated; other text must parse exactly as a
                            // long.
                            if ( strVal.toLowerCase().contains("e")) {
                                this.protoWriter.writeInt64(columnIndex + 1, Double.valueOf(strVal).longValue());
                            } else {
                                this.protoWriter.writeInt64(columnIndex + 1, Long.parseLong(strVal));
                            }
                        }
                    } 
                    else if (Timestamp.class.isAssignableFrom(columns.get(columnIndex).getClass())) {                    
                        this.protoWriter.writeInt64(columnIndex + 1, ((Timestamp) columns.get(columnIndex)).getTime());
                    }
                    else if (columns.get(columnIndex).getClass() == Boolean.class) {
                        if ((Boolean)columns.get(columnIndex)) this.protoWriter.writeInt64(columnIndex + 1, 1);
                        else this.protoWriter.writeInt64(columnIndex + 1, 0);
                    }
            } catch (Exception ex) {
              if(writeLogLong++ < ERROR_MSGS_MAX_SIZE) {
                logger.warn("Exception in Protobuf data row processing (field #" + columnIndex + ") while processing Long. Details: " + ex.toString());
              }
            }
            int endingLongIdx = protoWriter.spaceLeft();
            if( writeLogLong < ERROR_MSGS_MAX_SIZE && (startingLongIdx - endingLongIdx) > (20 + 4)) {
              logger.warn("Protobuf - Long Sizing problem... (field #" + columnIndex + ") " + 
                          "(Expected : " + (20 + 4) + ", Actual : " + (startingLongIdx - endingLongIdx) + ")");
              writeLogLong++;
            }
            break;

          case ProtoBufDataTypes.TimeSpan:
            // not supported, the column is skipped
            break;

          default:
            logger.info("Protobuf - In default type section - this field was not encoded..");
            break;
        }
      }

      // Leaves room for the record end tag; failing here also makes the caller retry the whole
      // row.
      if (protoWriter.spaceLeft() < SERIALIZATION_BUFFER_FIELD_SIZE_SAFETY_SPARE + 3) {
        return false;
      }

      //end current record
      this.protoWriter.writeInt32NoTag(ProtoWriterConstants.RecordEnd);
    } catch (Exception ex) {
      logger.warn("Exception in Protobuf data row processing.. " + ex.getMessage());
    }
    
    return true;
  }

  /**
   * Closes the records group and then the result group that SerializeHeader left open, in that
   * order. Running out of space here is only logged, so the caller must ensure room beforehand.
   */
  public void SetRowsEndTags() 
  {
    try 
    {
      this.protoWriter.writeInt32NoTag(ProtoWriterConstants.RecordsEnd);
      this.protoWriter.writeInt32NoTag(ProtoWriterConstants.ResultEnd);
    } catch (IOException ex) {
      logger.warn("Exception in Protobuf SetRowsEndTags..");
    }

  }

  /**
   * Returns the whole buffer, not just the used part; the used length is currentBufferSize minus
   * getProtoWriterSpaceLeft(), and bytes past it may be zeros or leftovers from a recycled buffer.
   */
  public byte[] GetSerializedBytes() 
  {
    return SerializationBuffer;
  }

  public int WriteFieldHeader(int fieldNumber, int wireType) 
  {
      // Builds a tag as fieldNumber shifted left 3 OR the low 3 bits of wireType; the string round
      // trip returns the same value for non-negative results. Field 5 with EndGroup gives 44, and
      // SignedVariant (8) masks to 0.
      return java.lang.Integer.parseUnsignedInt(Integer.valueOf(fieldNumber << 3 | (wireType & 0x7)).toString());
  }

  public void SerializeDecimal(int fieldNumber, BigDecimal decimal) 
  {
    try 
    {
       // limit the scale depending on the platform
       BigDecimal serializedDecimal = decimal;
       // Scale is capped at 13 on Windows and 15 on Linux, rounding HALF_DOWN; other systems keep
       // the full scale.
       if (SystemUtils.IS_OS_WINDOWS && decimal.scale() > 13) {
         serializedDecimal = decimal.setScale(13, RoundingMode.HALF_DOWN);
       }
       if (SystemUtils.IS_OS_LINUX && decimal.scale() > 15) {
         serializedDecimal = decimal.setScale(15, RoundingMode.HALF_DOWN);
       }
              
      // toByteArray gives big-endian two's complement bytes; for the absolute value a leading zero
      // byte may be added, as 255 gives 00 FF.
      byte[] bytes = serializedDecimal.abs().unscaledValue().toByteArray();
      // Low and High hold 96 bits; a larger magnitude is left out like any other value that
      // can't be converted, before any tag is written.
      if (serializedDecimal.abs().unscaledValue().bitLength() > 96) {
        throw new ArithmeticException("Decimal magnitude exceeds 96 bits: " + decimal);
      }
      protoWriter.writeInt32NoTag(WriteFieldHeader(fieldNumber, WireType.StartGroup));

      long lo = 0;
      int hi = 0;

      //split the big-endian magnitude bytes: the last 8 bytes go to the low part,
      //the bytes before them to the high part.
      int len = bytes.length;

      // Up to the last 8 bytes form lo and anything before them forms hi: a 10-byte array puts
      // bytes 2 to 9 in lo and bytes 0 and 1 in hi.
      int bytesForLow = Math.min(len, 8);
      int bytesForHigh = len > 8 ? len - 8 : 0;
      int lowIdx = bytesForHigh, highIdx = 0;

      for (int i = 0; i < bytesForLow; i++) 
      {
          //earlier bytes are more significant
          lo |= (long)(bytes[lowIdx++] & 0xFF) << 8 * (bytesForLow - i - 1);
      }

      // Zero parts are left out, so zero with scale 0 is written as an empty group.
      if (lo != 0) 
      {
          this.protoWriter.writeUInt64(DecimalProtoConstants.Low, lo);
      }


      for (int i = 0; i < len - 8; i++) 
      {
          hi |= (bytes[highIdx++] & 0xFF) << 8 * (bytesForHigh - i - 1);
      }

      if (hi != 0) 
      {
          this.protoWriter.writeUInt32(DecimalProtoConstants.High, hi);
      }

      // Bit 0 holds the sign and the bits above it hold the scale: -12.34 has unscaled 1234 and
      // scale 2, so signScale is 1 | 4 = 5 and lo is 1234.
      int signScale = 0;
      if (serializedDecimal.compareTo(BigDecimal.ZERO) == -1) 
      {
          signScale = 1;
      }

      signScale |= (serializedDecimal.scale() & 0xFF) << 1;

      if (signScale != 0) 
      {
          this.protoWriter.writeUInt32(DecimalProtoConstants.SignScale, signScale);
      }

      protoWriter.writeInt32NoTag(WriteFieldHeader(fieldNumber, WireType.EndGroup));
    } catch (Exception ex) {
      logger.warn("Exception in Protobuf - SerializeDecimal..");
    }
  }

  /**
   * Writes a group holding field 1, the milliseconds zigzag-encoded, and field 2, the scale
   * TimespanFieldsProtoConstants.Milliseconds.
   */
  public void SerializeDate(int fieldNumber, long dateInMS)
  {
    try
    {
      // For field 3 the start tag is 27 and the end tag written below is 28.
      protoWriter.writeInt32NoTag(WriteFieldHeader(fieldNumber, WireType.StartGroup)); // object tag
      {
          // SignedVariant masks to wire type 0, so this tag is the byte 8, and the value after it
          // is zigzag encoded: 1000 ms becomes 2000, written as a two-byte varint.
          protoWriter.writeInt32NoTag(WriteFieldHeader(TimespanFieldsProtoConstants.FieldTimeSpanValue, WireType.SignedVariant)); // value tag
          protoWriter.writeSInt64NoTag(dateInMS); // value field, in milliseconds
          protoWriter.writeInt32NoTag(WriteFieldHeader(TimespanFieldsProtoConstants.FieldTimeSpanScale, WireType.Variant)); // timescale tag
          // Scale code 4 tells the reader the value counts milliseconds.
          protoWriter.writeInt32NoTag(TimespanFieldsProtoConstants.Milliseconds);
      }
      protoWriter.writeInt32NoTag(WriteFieldHeader(fieldNumber, WireType.EndGroup)); // end object tag
    }
    catch (Exception ex) {
      logger.warn("Exception in Protobuf - SerializeDate..");
    }
  }

    private void printSizeOfRecyclingBuffersQueue(int iteration) {
        // Logs only on every 100th buffer request to keep the log small.
        if (iteration%100 ==0 ) {
            logger.info("[DataResultReader size of recycling buffers queue after removing data block : " + this.recyclingBuffers.size());
        }
    }

    /**
     * Lets callers compute the used length of GetSerializedBytes as currentBufferSize minus this
     * value.
     */
    public int getProtoWriterSpaceLeft() {
        return this.protoWriter.spaceLeft();
    }
}
