/*
 * Base for one display column of a TradeGridModel; subclasses implement format for a row and may
 * override the colors. The helper getters take the record for a row from the model's current
 * DataCache via a Table2 stage, then read the named field. Missing records, null fields and values
 * of an unexpected type become null, an empty string or false rather than exceptions. Rows passed
 * in must lie within the range last given to TradeGridModel.loadCache.
 */
package com.cm55.gs.orm.data;

import com.cm55.gs.orm.Record;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

import org.eclipse.swt.graphics.Color;

/**
 * AbstractTableModel用のカラム定義
 *
 */
public abstract class ColumnDef {
  
  /** このカラムを含むColumnSet */
  protected TradeGridModel columnSet;
   
  /** カラム名 */
  protected String name;
  
  /** 同じフィールドを複数のカラムに表示する場合において、右にずらした幅。 */
  protected int shift;
  
  /** カラムインデックス */
  protected int index;
  
  protected ColumnDef() {}
  
  public ColumnDef(String name) {
    this.name = name;
  }
      
  /**
   * 表示用にフォーマットする
   */
  abstract public String format(int row);
  
  /**
   * このカラムで、実際の全幅に対して、隣のカラムとかぶることによって狭くなっている幅
   */
  public int getShift() {
    return shift;
  }
  
  /**
   * 指定された行の前景色を取得
   */
  public Color getForeground(int row) {
    // Returning null leaves the foreground to the caller; subclasses override per row.
    return null;
  }
  
  /**
   * 指定された行の背景色を取得
   */
  public Color getBackground(int row) {
    return null;
  }
  
  /**
   * 指定された行の指定テーブルのレコードのフィールド値を取得する
   */
  protected Object getFieldValue(int row, Table2 recExt, String field) {
    // Returns the raw field value, or null when the stage has no record for this row.
    Record rec = columnSet.cache.getValue(recExt, row);
    if (rec == null) return null;
    return  rec.getObject(field);    
  }
  
  protected String getFieldString(int row, Table2 recExt, String field) {
    Record rec = columnSet.cache.getValue(recExt, row);
    // Missing records and null fields both format as an empty string.
    if (rec == null) return "";
    Object object = rec.getObject(field);    
    if (object == null) return "";
    return object.toString();
  }
  
  protected Integer getFieldInteger(int row, Table2 recExt, String field) {
    Record rec = columnSet.cache.getValue(recExt, row);
    if (rec == null) return null;
    Object object = rec.getObject(field);    
    if (object == null) return null;
    // Any Number is truncated by intValue, e.g. 3.7 gives 3; a non-Number value fails the cast and
    // yields null.
    try {
      return new Integer(((Number)object).intValue());
    } catch (Exception e) {
      return null;
    }
  }
          
  protected boolean getFieldBoolean(int row, Table2 recExt, String field) {
    Record rec = columnSet.cache.getValue(recExt, row);
    if (rec == null) return false;
    Object object = rec.getObject(field);    
    if (object == null) return false;
    try {
      // A value that is not a Boolean fails the cast and yields false.
      return (Boolean) object; 
    } catch (Exception e)  {
      return false; 
    }
  }
  
  protected EDate getFieldDate(int row, Table2 recExt, String field) {
    // Read as Object and cast to Record afterwards; the result is the same as in the other
    // helpers.
    Object rec = columnSet.cache.getValue(recExt, row);
    if (rec == null) return null;
    Object object = ((Record)rec).getObject(field);    
    if (object == null) return null;
    try {
      return (EDate)object;
    } catch (Exception e)  {
      return null;
    }
  }
  
  protected ETime getFieldTime(int row, Table2 recExt, String field) {
    Object rec = columnSet.cache.getValue(recExt, row);
    if (rec == null) return null;
    Object object = ((Record)rec).getObject(field);    
    if (object == null) return null;
    try {
      return (ETime)object;
    } catch (Exception e)  {
      return null;
    }
  }
  
  protected ETimestamp getFieldTimestamp(int row, Table2 recExt, String field) {
    Object rec = columnSet.cache.getValue(recExt, row);
    if (rec == null) return null;
    Object object = ((Record)rec).getObject(field);    
    if (object == null) return null;
    try {
      return (ETimestamp)object;
    } catch (Exception e)  {
      return null;
    }
  }
  
}
