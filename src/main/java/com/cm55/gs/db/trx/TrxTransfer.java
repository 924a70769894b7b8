/*
 * Captures the mapped fields of one record as a table number plus an ordered list of name, kind
 * and value entries, and rebuilds or updates a record from that list. Capturing reads each field
 * by reflection and turns date, time, timestamp, price, money and quantity objects into plain int,
 * long or double values; assigning back turns them into objects again based on the target field's
 * type. The data travels either by Java serialization of the object or by the explicit format that
 * writeTo writes and the DataInput constructor reads, and these two must keep the same layout.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * <pre>
 * レコードを転送するクラス。
 * 
 * 親IDは通常のフィールドとして転送される。
 * 
 * 自動的なインスタンス化、Field経由の値アクセスによる汎用ルーチンとする。
 * ただし転送に際しては日付・日時・金額・数量などの値インスタンスはlong/double/intにシリアライズされる。
 * </pre>
 */
@Persistent
public class TrxTransfer implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The ordinal of each constant is the tag byte in the stream format, so reordering the constants
   * or adding one anywhere but the end breaks reading of existing data.
   */
  private enum ValueKind {

    BOOL, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, BYTE_ARRAY, NULL
  }
  
  private static final Logger log = LoggerFactory.getLogger(TrxTransfer.class);
  /** テーブル番号 */
  private int tableNumber;
 
  /**
   * Lists the entries as name:value joined by commas, without the table number.
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (FieldData data:dataList) {
      if (buf.length() > 0) buf.append(",");
      buf.append(data.toString());
    }
    return buf.toString();
  }
  
  /**
   * Two transfers are equal when the table numbers match and the entries match one by one in
   * order; the same fields in another order are unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TrxTransfer)) return false;
    TrxTransfer that = (TrxTransfer)o;
    if (this.tableNumber != that.tableNumber) return false;
    if (this.dataList.size() != that.dataList.size()) return false;
    
    for (int i = 0; i < this.dataList.size(); i++) {
      FieldData thisData = this.dataList.get(i);
      FieldData thatData = that.dataList.get(i);
      if (!thisData.equals(thatData)) return false;
    }      
    return true;
  }
  
  /** フィールド名・値の組 */
  @Persistent private static class FieldData implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 値の種類 */
    private final ValueKind kind;
    /** フィールド名 */
    private final String field;
    /** 値 */
    private final Object value;

    @Override
    public String toString() {
      return field+":"+value;
    }
    
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof FieldData)) return false;
      FieldData that = (FieldData)o;
      if (this.kind != that.kind) return false;
      if (!this.field.equals(that.field)) return false;
      // Arrays are compared by content; every other value uses Objects.equals, so two nulls match.
      if (this.value instanceof byte[]) {
        byte[] tVal = (byte[])value;
        byte[] aVal = (byte[])that.value;
        if (!Arrays.equals(tVal,aVal)) return false;
      } else {
        if (!Objects.equals(this.value, that.value)) return false;
      }
      return true;
    }
    
    /**
     * フィールドデータ生成。
     * @param record レコード 
     * @param javaField フィールド
     * @throws IllegalAccessException
     */
    private FieldData(Object record, Field javaField) throws IllegalAccessException {
      this.field = javaField.getName();
      // The value is read from the record as is; reflection boxes primitive fields, so an int
      // field arrives as an Integer and gets kind INT.
      Object readValue = javaField.get(record);
            
      // Plain values keep their boxed type, the value objects below are converted, and any other
      // type throws UnsupportedOperationException naming its class.
      if (readValue == null) kind = ValueKind.NULL;
      else if (readValue instanceof Boolean) kind = ValueKind.BOOL;
      else if (readValue instanceof Byte) kind = ValueKind.BYTE;
      else if (readValue instanceof Character) kind = ValueKind.CHAR;
      else if (readValue instanceof Short) kind = ValueKind.SHORT;
      else if (readValue instanceof Integer) kind = ValueKind.INT;
      else if (readValue instanceof Long) kind = ValueKind.LONG;
      else if (readValue instanceof Float) kind = ValueKind.FLOAT;
      else if (readValue instanceof Double) kind = ValueKind.DOUBLE;
      else if (readValue instanceof String) kind = ValueKind.STRING;
      else if (readValue instanceof byte[]) kind = ValueKind.BYTE_ARRAY;
      else if (readValue instanceof ETimestamp) {
        kind = ValueKind.LONG;
        ETimestamp timestamp = (ETimestamp)readValue;
        // Packs the epoch day into the high 32 bits and the seconds into the low 32 bits: day 1
        // with 3600 seconds gives 4294967296 + 3600 = 4294970896.
        readValue = (((long)(timestamp.getDate().toEpochDay()))<<32)|(((long)timestamp.getTime().getSeconds()));
      }
      else if (readValue instanceof EDate) {
        kind = ValueKind.INT;
        readValue = ((EDate)readValue).toEpochDay();
      }
      else if (readValue instanceof ETime) {
        kind = ValueKind.INT;
        readValue = ((ETime)readValue).getSeconds();
      }
      else if (readValue instanceof GsPrice) {
        kind = ValueKind.DOUBLE;
        readValue = ((GsPrice)readValue).toDouble();
      }
      else if (readValue instanceof GsMoney) {
        kind = ValueKind.DOUBLE;
        readValue = ((GsMoney)readValue).toDouble();
      }
      else if (readValue instanceof GsQuantity) {
        kind = ValueKind.DOUBLE;
        readValue = ((GsQuantity)readValue).toDouble();
      }
      else {
        throw new UnsupportedOperationException(""+readValue.getClass());
      }
      this.value = readValue;
    }

    /**
     * フィールドデータからレコードにデータを転送する。
     * @param record
     * @param javaField
     * @throws IllegalAccessException
     */
    private void assignTo(Object record, Field javaField) throws IllegalAccessException {
      
      // Conversion depends on both the stored value and the target type: an Integer becomes EDate
      // or ETime, a Long becomes ETimestamp, and a Double becomes a price, money or quantity
      // object. For any other target the value is set unchanged, and Field.set unboxes it for
      // primitive fields.
      Object writeValue = value;
      Class<?>type = javaField.getType();
      
      if (writeValue instanceof Integer) {
        int intValue = (Integer)writeValue;
        if (type == EDate.class) writeValue = new EDate(intValue);
        else if (type == ETime.class) writeValue = new ETime(intValue);
      }     
      else if (writeValue instanceof Long) {
        long longValue = (Long)writeValue;
        // Reverses the packing: the high 32 bits give the day, and the low 32 bits, kept by the
        // int cast, give the seconds, so 4294970896 yields day 1 and 3600 seconds.
        if (type == ETimestamp.class) {
          writeValue = new ETimestamp(
            new EDate((int)(longValue>>32)), new ETime((int)longValue));
        }
      }
      else if (writeValue instanceof Double) {
        double doubleValue = (Double)writeValue;
        if (type == GsPrice.class) writeValue = new GsPrice(doubleValue);
        else if (type == GsMoney.class) writeValue = new GsMoney(doubleValue);
        else if (type == GsQuantity.class) writeValue = new GsQuantity(doubleValue);
      } 
            
      javaField.set(record, writeValue);
    }

    private FieldData(DataInput in) throws IOException {
      // The tag byte indexes ValueKind directly; a byte outside its ordinals throws
      // ArrayIndexOutOfBoundsException before anything else is read.
      kind = ValueKind.values()[in.readByte()];
      field = in.readUTF();
      switch (kind) {
      case BOOL:
        value = in.readBoolean();
        break;
      case BYTE:
        value = in.readByte();
        break;
      case CHAR:
        value = in.readChar();
        break;
      case SHORT:
        value = in.readShort();
        break;
      case INT:
        value = in.readInt();
        break;
      case LONG:
        value = in.readLong();
        break;
      case FLOAT:
        value = in.readFloat();
        break;
      case DOUBLE:
        value = in.readDouble();
        break;
      case STRING:
        value = in.readUTF();
        break;
      case BYTE_ARRAY:
        // A length prefix, then exactly that many bytes; readFully throws EOFException if the
        // stream ends early.
        int length = in.readInt();
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        value = bytes;
        break;
      case NULL:
        value = null;
        break;
      default:
        throw new UnsupportedOperationException();
      }
    }

    /**
     * Layout per entry: the kind tag byte, the field name in modified UTF-8, then the value in the
     * width its kind needs, with no value bytes for NULL. writeUTF throws UTFDataFormatException
     * for a string whose encoding is longer than 65535 bytes.
     */
    private void writeTo(DataOutput out) throws IOException {
      out.writeByte(kind.ordinal());
      out.writeUTF(field);
      switch (kind) {
      case BOOL:
        out.writeBoolean((Boolean)value);
        break;
      case BYTE:
        out.writeByte((Byte)value);
        break;
      case CHAR:
        out.writeChar((Character)value);
        break;
      case SHORT:
        out.writeShort((Short)value);
        break;
      case INT:
        out.writeInt((Integer)value);
        break;
      case LONG:
        out.writeLong((Long)value);
        break;
      case FLOAT:
        out.writeFloat((Float)value);
        break;
      case DOUBLE:
        out.writeDouble((Double)value);
        break;
      case STRING:
        out.writeUTF((String)value);
        break;
      case BYTE_ARRAY:
        byte[] bytes = (byte[])value;
        out.writeInt(bytes.length);
        out.write(bytes);
        break;
      case NULL:
        break;
      default:
        throw new UnsupportedOperationException();
      }

    }
  }

  /** フィールドデータリスト */
  private List<FieldData> dataList = new ArrayList<>();

  /**
   * Visits the fields in the order the mapping returns them; an inaccessible field is reported as
   * an IOException.
   */
  public TrxTransfer(Record record) throws IOException {
    TableMapping mapping = record.getMapping();
    tableNumber = mapping.getTableNumber();
    TableMapping.FieldMapping[] fields = mapping.getFields();
    for (TableMapping.FieldMapping field: fields) {
      FieldData data;
      try {
        data = new FieldData(record, field.getJavaField());
      } catch (IllegalAccessException ex) {
        throw new IOException(ex);
      }
      dataList.add(data);
    }
  }

  /**
   * Reads the layout writeTo produces: the table number, the entry count, then that many entries.
   */
  public TrxTransfer(DataInput in) throws IOException {
    tableNumber = in.readInt();
    int fieldCount = in.readInt();
    for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
      dataList.add(new FieldData(in));
    }
  }

  /**
   * テーブル/フィールド転送データをストリームに書く。
   * @param out
   * @throws IOException
   */
  public void writeTo(DataOutput out) throws IOException {
    out.writeInt(tableNumber);
    out.writeInt(dataList.size());
    for (FieldData data : dataList) {
      data.writeTo(out);
    }
  }

  /**
   * 本レコードに対するレコードを生成して返す。
   * @param session
   * @return
   * @throws IOException
   */
  public Record createRecord(Session session) throws IOException {
    // Starts from a blank record made by the table's store and assigns each entry to the field of
    // the same name in the mapping found by table number.
    TableMapping mapping = TableMapping.getMappingByNumber(tableNumber);
    Store store = (Store)session.getStore(mapping.getRecordClass());
    Record record = store.create();
    
    for (FieldData data: dataList) {
      
      TableMapping.FieldMapping field = mapping.getField(data.field);
      try {
        data.assignTo(record, field.getJavaField());
      } catch (IllegalAccessException ex) {
        throw new IOException(ex);
      }
    }
    return record;
  }
  
  /**
   * このレコードの情報を使って、既にそのpkが存在する場合にレコードを更新する。
   * 存在しない場合はnullを返す。
   * @param session
   * @return
   * @throws IOException
   */
  public Record updateRecord(Session session) throws IOException {

    // pkの値を調べる
    Long id = null;
    // The primary key is taken from the entry named f_id, and its value is cast to Long.
    for (FieldData data: dataList) {
      if (data.field.equals("f_id")) {
        id = (Long)data.value;
        break;
      }
    }
    
    // 存在しなければnullを返す
    Record record = (Record)session.getRecord(id);
    if (record == null) return null;
    
    // マッピングに基づき各値を転送する
    TableMapping mapping = TableMapping.getMappingByNumber(tableNumber);
    // Every entry, the key included, is written over the loaded record, so fields absent from the
    // entry list keep their stored values.
    for (FieldData data: dataList) {      
      TableMapping.FieldMapping field = mapping.getField(data.field);
      try {
        data.assignTo(record, field.getJavaField());
      } catch (IllegalAccessException ex) {
        throw new IOException(ex);
      }
    }
    return record;
  }
}
