/*
 * Stores chart values as rows of samples. Each row holds an optional per-row Values plus one
 * Values per domain column, and each Values is a Double array indexed by ValueDef.index. Setters
 * create rows on demand up to Limits.MAX_ROWS and mark the model full when that bound is crossed.
 * Getters return null or zero for anything never set, depending on nullToZero. Column totals,
 * extraction and sorting read these structures, and every write through Values drops the cached
 * totals.
 */
package com.cm55.gs.bl.chart;

import com.cm55.util.Converter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ValueModel<D,S> extends BaseModel<D> {

  private static final Double ZERO = new Double(0.0);
  
  private Domain<D> domain;
  
  private final ValueDefSet valueDefs;
  
  private List<Row> rows = new ArrayList<>();

  /**
   * 全体のTotal値。
   */
  private Values[] columnTotals;

  public ValueModel(String title, Domain<D> domain, ValueDefSet valueDefs) {
    super(title, domain);
    this.valueDefs = valueDefs;
    this.domain = domain;
  }

  /**
   * Pads with empty rows as needed, so setting row 5 on an empty model creates rows 0 to 5.
   */
  public void setSample(int rowIndex, S sample) {
    getRow(rowIndex, true).object = sample;
  }
  
  /**
   * Unlike the setters, this refuses a row once MAX_ROWS rows exist but does not mark the model
   * full.
   */
  public void addRow(Row dataHolder) {
    if (rows.size() >= Limits.MAX_ROWS) {
      throw new TooManyRowsException();
    }
    rows.add(dataHolder);
  }
  
  /**
   * Silently ignores the row once the model is full, so callers can chain calls without catching
   * TooManyRowsException.
   */
  public ValueModel addRowChained(Row dataHolder) {
    if (full) return this;
    rows.add(dataHolder);
    if (rows.size() > Limits.MAX_ROWS) full = true;
    return this;
  }
  
  /**
   * Row-level values accumulate: setting 2 and then 3 for the same key leaves 5.
   */
  public void setValue(int rowIndex, ValueDef key, double value) {
    Row dataHolder = getRow(rowIndex, true);
    dataHolder.setRowValue(key, value);
  }
  
  public void setValueAt(int rowIndex, int colIndex, double value) {
    Row dataHolder = getRow(rowIndex, true);
    // A Values created here sizes its array from valueDefs on the first write.
    if (dataHolder.rowValues == null) dataHolder.rowValues = new Values();
    dataHolder.rowValues.setValueAt(colIndex, value);  
  }

  /**
   * Cell values overwrite: setting 2 and then 3 for the same column and key leaves 3.
   */
  public void setCellValue(int rowIndex, int colIndex, ValueDef key, double value) {
    Row dataHolder = getRow(rowIndex, true);
    dataHolder.setValue(colIndex, key, value);
  }
  
  public void setCellValueAt(int rowIndex, int colIndex, int keyIndex, double value) {
    Row dataHolder = getRow(rowIndex, true);
    dataHolder.setValueAt(colIndex, keyIndex, value);  
  }
  
  /**
   * 指定された行番号の集計データ保持オブジェクトを返す。
   */
  private Row getRow(int rowIndex, boolean create) {
    // Any create request fails once full is set, even for rows that already exist.
    if (create) {
      if (full) throw new TooManyRowsException();
      if (rowIndex > Limits.MAX_ROWS) {
        full = true;
        throw new TooManyRowsException();
      }
      while (rows.size() <= rowIndex) rows.add(new Row());
      return rows.get(rowIndex);
    } else {
      // The read path never creates rows; an index past the end gives null.
      if (rowIndex >= rows.size()) return null;
      return rows.get(rowIndex);
    }
  }
  
  /**
   * Returns ZERO or null for a missing row, according to nullToZero; otherwise the row resolves
   * the column and key.
   */
  public Double getCellValue(int rowIndex, int colIndex, ValueDef key, boolean nullToZero) {
    Row dataHolder = getRow(rowIndex, false);
    if (dataHolder == null) return nullToZero ? ZERO : null;
    return dataHolder.getValueOf(colIndex, key, nullToZero);
  }
  
  public Double getValue(int rowIndex, ValueDef key, boolean nullToZero) {
    Row dataHolder = getRow(rowIndex, false);
    if (dataHolder == null) return nullToZero ? ZERO : null;
    return dataHolder.getRowValue(key, nullToZero);
  }
  
  public ValueDefSet getValueDefs() {
    return valueDefs;
  }
  
  public int rowCount() {
    return rows.size();
  }
  
  private void clearTotals() {
    columnTotals = null;
  }
  
  /**
   * Sums one column and key over every row, with missing cells counting as zero; rows holding 3,
   * nothing and 5 sum to 8.
   */
  public Double getColumnTotal(int col, ValueDef key) {

    // The totals array is allocated lazily, with one Values slot per domain column.
    if (columnTotals == null) columnTotals = (Values[]) new ValueModel.Values[domain.count()];    
    Values colTotal = columnTotals[col];
    if (colTotal == null) {
      colTotal = new Values();      
      columnTotals[col] = colTotal;
    }
    
    Double totalValue = colTotal.getValue(key, false);
    if (totalValue == null) {
      totalValue = ZERO;
      for (Row dataHolder: rows) {
        if (dataHolder == null) continue;
        totalValue += dataHolder.getValueOf(col, key, true);      
      }
      colTotal.setValue(key, 0);
      return totalValue;
    }
    return totalValue;
  }
  
  public Values getCellValues(int rowIndex, int colIndex) {
    Row dataHolder = rows.get(rowIndex);
    if (dataHolder == null) return null;    
    if (dataHolder.columnValues == null) return null;
    return dataHolder.columnValues[colIndex];
  }

  /**
   * Converter builds an array of the given class from each row's sample object, in row order.
   */
  public S[] toSampleArray(Class<S> clazz) {
    return new Converter<Row,S>(clazz) {
      @Override public S convert(Row d) {
        return d.object;
      }
    }.convertArray(rows);
  }

  public S getSample(int rowIndex) {
    return rows.get(rowIndex).object;
  }
  
  public String sampleToString(S obj) {
    return new StringBuilder().append(obj).toString();
  }
  
  public String getSampleName(int rowIndex) {
    return sampleToString(getSample(rowIndex));
  }
  
  public boolean isEmpty() {
    if (rows.size() == 0) return true;
    return false;
  }
  
  /**
   * A negative col reads each row's row-level value; otherwise it reads the cell value for that
   * column. Sorting is descending, with null values last.
   */
  public Extraction<S>[] extractValues(int col, ValueDef key, boolean sort) {
    Extraction[] extractions = new Extraction[rows.size()];
    for (int index = 0; index < extractions.length; index++) {
      Row dataHolder = rows.get(index);
      if (col >= 0) {
        extractions[index] = new Extraction(dataHolder.object, dataHolder.getValueOf(col, key, false));
      } else {
        extractions[index] = new Extraction(dataHolder.object, dataHolder.getRowValue(key, false));
      }      
    }
    if (!sort) return extractions;    
    Arrays.sort(extractions, new Comparator<Extraction>() {
      @Override
      public int compare(Extraction a, Extraction b) {
        return DESCENDING_COMPARATOR.compare(a.value, b.value);
      }
    });
    return extractions;
    
  }
  
  public static class Extraction<T> {
    public final T sample;
    public final Double value;
    
    private Extraction(T sample, Double value) {
      this.sample = sample;
      this.value = value;
    }
  }
  
  public Row[] sortedRows(boolean sort, ValueDef key) {
    // The array is a copy in list order, so sorting it leaves the rows list untouched.
    Row[] result = rows.toArray((Row[])Array.newInstance(Row.class, rows.size()));
    if (!sort) return result;
    Arrays.sort(result, new Comparator<Row>() {
      @Override public int compare(Row a, Row b) {
        // Rows lacking a value sort as zero here, unlike extractValues, where they sort last.
        return DESCENDING_COMPARATOR.compare(a.getRowValue(key, true), b.getRowValue(key, true));        
      }
    });
    return result;
  }
  
  /**
   * 降順、nullは後。
   */
  private static final Comparator<Double> DESCENDING_COMPARATOR = new Comparator<Double>() {
    // The sign of the difference is negated so larger values come first; compare(5, 3) gives -1. A
    // null a sorts after b, and two nulls compare equal.
    @Override public int compare(Double a, Double b) {
      if (a == null && b == null) return 0;
      if (a != null && b != null) {
        return -(int)Math.signum(a.doubleValue()-b.doubleValue());
      }
      if (a == null) return 1;
      return -1;
    }
  };
  
  /**
   * S = サンプリングを表す型。
   */
  public class Row {
    /**
     * このキーに対応するサンプリングを表すオブジェクト。
     */
    public S object;
    
    public Values rowValues;
    public Values[] columnValues;
    
    public Row() {      
    }
    
    public void setObject(S object) {
      this.object = object;
    }
    
    public S getObject() {
      return object;
    }
    
    public String getName() {
      return sampleToString(object);
    }
    
    /**
     * 指定された列インデクスの、指定されたキーに対応する値を設定する。
     */
    public void setValue(int col, ValueDef key, double value) {
      // The column array is sized by the domain's count, so col must be below domain.count().
      if (columnValues == null) columnValues = (Values[]) new ValueModel.Values[domain.count()];
      if (columnValues[col] == null) columnValues[col] = new Values(); 
      columnValues[col].setValue(key, value);
    }
    
    public void setValueAt(int col, int keyIndex, double value) {
      if (columnValues == null) columnValues = (Values[]) new ValueModel.Values[domain.count()];
      if (columnValues[col] == null) columnValues[col] = new Values(); 
      columnValues[col].setValueAt(keyIndex, value);
    }
    
    public Double getValueOf(int col, ValueDef key, boolean nullToZero) {
      Double value = null;
      // A null columnValues or an unset column yields null before nullToZero applies.
      if (columnValues != null && columnValues[col] != null) {
        value = columnValues[col].getValue(key, nullToZero);
      }
      if (value == null && nullToZero) value = ZERO;
      return value;
    }
    
    public void setRowValue(ValueDef key, double value) {
      if (rowValues == null) rowValues = new Values();
      rowValues.addValue(key, value);
    }
    
    public Double getRowValue(ValueDef key, boolean nullToZero) {
      Double value = null;
      if (rowValues != null) value = rowValues.getValue(key, nullToZero);
      if (value == null && nullToZero) value = ZERO;
      return value;
    }

  }
  
  /**
   * Slots stay null until written, which lets callers tell an unset value from zero.
   */
  private class Values {
    private Double[] values;
    
    public void setValueAt(int index, double value) {
      ensureArray();
      values[index] = value;
    }
    
    public Double getValue(ValueDef key, boolean nullToZero) {
      Double value = null;
      if (values != null) {
        value = values[key.index];
      }
      if (value == null && nullToZero) value = ZERO;
      return value;
    }
    
    public void setValue(ValueDef key, double sum) {
      ensureArray();
      values[key.index] = sum;      
      // Any write invalidates the cached column totals for the whole model.
      clearTotals();
    }

    public void addValue(ValueDef key, double sum) {
      ensureArray();
      // The first write stores the value; later writes add to it.
      if (values[key.index] == null) values[key.index] = sum;
      else values[key.index] += sum;      
      clearTotals();
    }
    
    private void ensureArray() {
      // Sized from the model's ValueDefSet, so a key from another set with a larger index falls
      // outside the array.
      if (values == null) values = new Double[valueDefs.count()];
    }
    
    @Override public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("SampleValue");
      for (Double v: values) {
        buf.append(new StringBuilder()+" "+v);
      }
      return buf.toString();
    }
  }
  
  public static class TooManyRowsException extends RuntimeException {
    
  }

}
