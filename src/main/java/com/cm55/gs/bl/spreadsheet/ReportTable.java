/*
 * Collects a report as named columns and rows of arbitrary cell objects, then writes it as CSV or
 * as an Excel sheet. columnIndexes maps each column name to its position in columns, and every Row
 * sizes its cell array from the column count when the row is created, so all columns must be added
 * before any row. Cells are set and read by column name. Both writers emit the optional header
 * from the column names, then each row's cells in column order.
 */
package com.cm55.gs.bl.spreadsheet;

import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.db.value.GsValue;
import com.cm55.third.excel.ExcelWriter;
import com.cm55.util.Converter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 帳票テーブル
 */
public class ReportTable {

  /** タイトル */
  private String title;
  
  public ReportTable setTitle(String title) {
    this.title = title;
    return this;
  }
  public String getTitle() {
    return title;
  }
  
  /** 列リスト */
  private List<Column>columns = new ArrayList<Column>();
  /** 列名index */
  private Map<String,Integer>columnIndexes = new HashMap<String,Integer>();
  public void addColumns(String[]names) {
    for (String name: names) addColumn(name);
  }
  /** 列を追加 */
  public Column addColumn(String name) {
    // A duplicate name is rejected, because the index map could point to only one column.
    if (columnIndexes.containsKey(name)) throw new IllegalArgumentException("Duplicated name");
    // The index is recorded before the add, so it equals the new column's position; for example,
    // the third column gets index 2.
    columnIndexes.put(name, columns.size());
    Column column =  new Column(name);
    columns.add(column);
    return column;
  }

  /** 列 */
  private class Column {
    private String name;
    private Class<?> clazz;
    
    private Column(String name) {
      this.name = name;
    }
    private String getName() {
      return name;
    }
    
    private Column setClazz(Class<?>clazz) {
      this.clazz = clazz;
      return this;
    }
    private Class<?> getClazz() {
      return clazz;
    }
  }
  
  /** 行を加える */
  public Row addRow() {
    Row row = new Row();
    rows.add(row);
    return row;
  }
  
  private List<Row>rows = new ArrayList<Row>();

  /** 行 */
  public class Row {
    private Object[]cells;

    private Row() {
      // The array length is fixed here, so a column added after this row was created has an index
      // past its end and put for it throws ArrayIndexOutOfBoundsException.
      cells = new Object[columns.size()];
    }
    
    /**
     * An unknown name throws IllegalArgumentException; cells never put stay null.
     */
    public <T>Row put(String name, T data) {
      Integer colIndex = columnIndexes.get(name);
      if (colIndex == null) throw new IllegalArgumentException("No column name:" + name);
      Column column = columns.get(colIndex);
      cells[colIndex] = data;
      return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
      // An unknown name unboxes a null Integer here and throws NullPointerException. A wrong T
      // only fails as a ClassCastException at the caller's assignment.
      int colIndex = columnIndexes.get(name);
      Column column = columns.get(colIndex);
      return (T)cells[colIndex];
    }
   }
  
  /** CSV出力 */
  public void writeCsv(boolean head, File file) throws IOException {
    PrintStream out = new PrintStream(file);
    try {
      if (head) {
        out.println(CsvUtil.join(new Converter<Column,String>(String.class) {
          public String convert(Column column) {
            return column.name;
          }
        }.convertArray(columns)));
      }
      for (Row row: rows) {
        out.println(CsvUtil.join(row.cells));
      }
    } finally {
      out.close();
    }
  }
  
  /** エクセル出力 */
  public void writeExcel(boolean head, File file) throws IOException {
    // The converter returns the double value of GsValue cells and null for any other object.
    ExcelWriter wb = new ExcelWriter(new ExcelWriter.Converter() {
      public Object convert(Object o) {
        if (o instanceof GsValue) {
          return ((GsValue)o).toDouble();
        }
        return null;
      }
    });
    
    wb.createSheet("商品リスト");
    HSSFCellStyle titleStyle = wb.createBorderedStyle(1);
    int row=0;
    int col=0;
    
    if (head) {
      col = 0;
      for (Column column: columns) {
        wb.putText(row, col, titleStyle, column.name);
        col ++;
      }
      row++;
    }
    
    HSSFCellStyle leftStyle = wb.createBorderedStyle(0);
    HSSFCellStyle rightStyle = wb.createBorderedStyle(2);

    // Data starts on row 1 when a header was written and on row 0 otherwise. Number cells get the
    // right style and all other cells the left style.
    for (Row rowData: rows) {
      Object[] cells = rowData.cells;
      col = 0;
      for (Object object: cells) {
        if (object instanceof Number) {
          wb.putValue(row, col, rightStyle, object);
        } else {
          wb.putValue(row, col, leftStyle, object);
        }
        col ++;
      }
      row++;
    }
    
    wb.write(file);
  }
  
}
