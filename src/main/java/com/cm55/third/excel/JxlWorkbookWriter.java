/*
 * WorkbookWriter on JExcelAPI. Strings become text cells, numbers (and the program's number
 * wrappers) number cells, dates date cells in the date format set, and null an empty cell; any
 * other value is written as its text. Each style gets one cell format per kind of cell, made on
 * first use.
 */
package com.cm55.third.excel;

import com.cm55.gs.orm.NumberWrapper;
import com.cm55.util.EDate;

import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import jxl.Workbook;
import jxl.format.BorderLineStyle;
import jxl.write.Blank;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * createSheet must be called before write, pageBreak or the print-title setters, since sheet
 * starts null.
 */
public class JxlWorkbookWriter implements WorkbookWriter {

  private final WritableWorkbook workbook;
  private WritableSheet sheet;
  /**
   * The next cell to write; JExcelAPI cell constructors take the column first, then the row.
   */
  private int row, col;

  /**
   * All four borders are NONE until setStyle is called.
   */
  private Style style = new Style();
  /**
   * resetStyle pops from here; when the stack is empty the current style stays.
   */
  private final Deque<Style> previousStyles = new ArrayDeque<>();
  private DateFormat dateFormat = new DateFormat("yyyy/MM/dd");

  /** スタイル→(日付書式ならtrue→セル書式) */
  private final Map<Style, Map<Boolean, WritableCellFormat>> formats = new HashMap<>();

  public JxlWorkbookWriter(OutputStream out) throws Exception {
    workbook = Workbook.createWorkbook(out);
  }

  @Override
  public void createSheet(String title) {
    // The new sheet is appended after the existing ones, and the cursor returns to its first cell.
    sheet = workbook.createSheet(title, workbook.getNumberOfSheets());
    home();
  }

  @Override
  public void home() {
    row = 0;
    col = 0;
  }

  @Override
  public void newLine() {
    row++;
    col = 0;
  }

  @Override
  public void pageBreak() {
    sheet.addRowPageBreak(row);
  }

  @Override
  public void setStyle(Style style) {
    // Pushing the old style lets nested setStyle and resetStyle pairs unwind in order: set A, set
    // B, reset gives A, reset gives the default.
    previousStyles.push(this.style);
    this.style = style;
  }

  @Override
  public void resetStyle() {
    if (!previousStyles.isEmpty()) style = previousStyles.pop();
  }

  @Override
  public void setPrintTitlesRow(int first, int last) {
    sheet.getSettings().setPrintTitlesRow(first, last);
  }

  @Override
  public void setPrintTitlesCol(int first, int last) {
    sheet.getSettings().setPrintTitlesCol(first, last);
  }

  @Override
  public void setDateFormat(DateFormat format) {
    dateFormat = format;
    // Cached date formats were built from the old format, so they are dropped and rebuilt on the
    // next date cell; non-date formats stay.
    for (Map<Boolean, WritableCellFormat> m : formats.values()) m.remove(true);
  }

  @Override
  public void write(Object value) throws Exception {
    // Unwrapping first means a wrapper holding null is written as an empty cell and a wrapped
    // number as a number cell.
    if (value instanceof NumberWrapper) value = ((NumberWrapper)value).getNumber();
    if (value == null) {
      sheet.addCell(new Blank(col, row, format(false)));
    } else if (value instanceof Number) {
      // Numbers are stored as double, so a long above 2^53 can lose its lowest digits.
      sheet.addCell(new jxl.write.Number(col, row, ((Number)value).doubleValue(), format(false)));
    } else if (value instanceof EDate) {
      sheet.addCell(new DateTime(col, row, ((EDate)value).toJavaDate(), format(true)));
    } else {
      sheet.addCell(new Label(col, row, value.toString(), format(false)));
    }
    // Every write advances one column, empty cells included.
    col++;
  }

  private WritableCellFormat format(boolean date) throws WriteException {
    // Style does not override equals or hashCode, so formats are cached per Style object; two
    // instances with equal borders get separate formats.
    Map<Boolean, WritableCellFormat> byKind = formats.computeIfAbsent(style, s -> new HashMap<>());
    WritableCellFormat format = byKind.get(date);
    if (format == null) {
      // A date format captures dateFormat as it is now, which is why setDateFormat clears the
      // cached ones.
      format = date ? new WritableCellFormat(dateFormat) : new WritableCellFormat();
      format.setBorder(jxl.format.Border.TOP, lineOf(style.top));
      format.setBorder(jxl.format.Border.RIGHT, lineOf(style.right));
      format.setBorder(jxl.format.Border.BOTTOM, lineOf(style.bottom));
      format.setBorder(jxl.format.Border.LEFT, lineOf(style.left));
      byKind.put(date, format);
    }
    return format;
  }

  private static BorderLineStyle lineOf(Border border) {
    switch (border) {
      case THIN: return BorderLineStyle.THIN;
      case MEDIUM: return BorderLineStyle.MEDIUM;
      // THIN and MEDIUM map across; NONE, and any other constant, means no line.
      default: return BorderLineStyle.NONE;
    }
  }

  @Override
  public void flush() throws Exception {
    // The workbook is written and then closed, so this writer cannot be used after flush.
    workbook.write();
    workbook.close();
  }
}
