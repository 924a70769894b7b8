/*
 * Sends Table2 data to a printer, a print preview, an Excel sheet or a CSV file. Both print paths
 * measure the printer's full page through computeTrim and convert it from dots to millimetres.
 * Every table then lays itself out into one PrintJob of that size. printTables hands the job to a
 * preview dialog, while printCopies paints its pages straight to the default printer. writeExcel
 * maps each cell value's type to a jexcelapi cell and format, and writeCsv emits a header line and
 * one joined line per row. The export methods open a file and delegate to them.
 */
package com.cm55.gs.swt.export3;

import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.print.Cell;
import com.cm55.gs.print.PrintJob;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.print.preview.SwtPainter;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.GsValue;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

public class PrintDialogs {
  
  private static final Log log = LogFactory.getLog(PrintDialogs.class);
  /**
   * inchからmmへの換算係数
   */
  private static final float MM_PER_INCH = 25.4f;

  public static void printTables(Shell shell, String jobName, Table2 tabs[]) {
    
    if (log.isTraceEnabled()) log.trace("print(preview "+jobName);
    
    PrintDialog dialog = new PrintDialog(shell);
    PrinterData printerData = dialog.open();
    // open returns null when the user cancels, and then nothing further happens.
    if (printerData == null) return;
    
    if (log.isTraceEnabled()) log.trace("printerData "+printerData);
    Printer printer = new Printer(printerData);
    if (log.isTraceEnabled()) log.trace("printer "+printer);
    
    GC gc = null;
    try {

      // 印刷可能なエリア。Printerではその全体矩形をcomputeTrimで算出する
      Rectangle ca = printer.getClientArea();
      Rectangle trim = printer.computeTrim(ca.x, ca.y, ca.width, ca.height);
      
      // DPIを取得
      Point dpi = printer.getDPI();
      
      // 用紙サイズ。DPIはinch単位なので、mm単位に変換する
      float paper_width = MM_PER_INCH * trim.width / dpi.x;
      // For example, a trim 4960 dots wide at 600 dpi gives 25.4 * 4960 / 600 ≈ 209.97 mm.
      float paper_height = MM_PER_INCH * trim.height / dpi.y;
      
      PrintJob job = new PrintJob(jobName, paper_width, paper_height);
      
      // Tables add their pages to the job in array order, so a later table's pages follow an
      // earlier one's.
      for (int i = 0; i < tabs.length; ++i) {
        if (log.isTraceEnabled()) log.trace("creating job");
        tabs[i].print(job);
        if (log.isTraceEnabled()) log.trace("job created");
      }
      if (log.isTraceEnabled()) log.trace("all job createed");

      BoundsRememberingDialog dlg = new BoundsRememberingDialog(shell);
      // The preview dialog receives the printer and the laid-out job; the printer is disposed in
      // the finally block once prepare returns.
      dlg.prepare(printer, job); 
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      throw ex;
    } finally {
      if (gc != null) gc.dispose();
      printer.dispose();
    }
  }

  public static void printCopies(String jobName, Table2 tables[], final int numCopies) {
    // Uses the default printer with no dialog; with no default printer the call does nothing.
    PrinterData data = Printer.getDefaultPrinterData();
    if (data == null) return;
    final Printer printer = new Printer(data);
    
    GC gc = null;
    try {

      // 印刷可能なエリア。Printerではその全体矩形をcomputeTrimで算出する
      Rectangle ca = printer.getClientArea();
      Rectangle trim = printer.computeTrim(ca.x, ca.y, ca.width, ca.height);
      
      // DPIを取得
      Point dpi = printer.getDPI();
      
      // 用紙サイズ。DPIはinch単位なので、mm単位に変換する
      float paper_width = MM_PER_INCH * trim.width / dpi.x;
      float paper_height = MM_PER_INCH * trim.height / dpi.y;
      
      PrintJob job = new PrintJob(jobName, paper_width, paper_height);
      
      for (int i = 0; i < tables.length; ++i) {
        tables[i].print(job);
      }

      try {
        // If the job cannot be started the method returns, and the outer finally still disposes
        // the printer.
        if (!printer.startJob(job.getJobName())) return;
        gc = new GC(printer);
        // Each copy repeats every page in order, so two copies of a three-page job send six pages
        // in one job, as 1-2-3-1-2-3.
        for (int copyIndex = 0; copyIndex < numCopies; ++copyIndex) {
          SwtPainter painter = new SwtPainter(printer, gc, trim, job);
          for (int pageIndex = 0; pageIndex < job.getCount(); ++pageIndex) { 
            printer.startPage();
            painter.paintPage(job.getPage(pageIndex));
            printer.endPage();
          }
        }
        printer.endJob();
      } finally {
        if (gc != null) gc.dispose();
      }
    } finally {
      if (gc != null) gc.dispose();
      printer.dispose();
    }
  }
  
  /** 
   * 指定のテーブルからExcelに出力する
   * @param sheetName
   * @param table
   * @param file
   * @param progRoot
   * @throws Exception
   */
  public static void exportExcel(
    ProgressInfo progRoot, String sheetName, Table2 table, File file
  ) throws Exception {
    
    // A null progress tracker is replaced, so callers may pass none.
    if (progRoot== null) progRoot = new ProgressInfo();
    
    // The file stream is closed in finally even when writing fails.
    FileOutputStream out = new FileOutputStream(file);
    try {
      writeExcel(progRoot, sheetName, table, out);
      progRoot.done();
    } finally {
      out.close();
    }
    
  }

  /**
   * 指定のテーブルからExcelに出力する
   * @param sheetName
   * @param table
   * @param out
   * @param progRoot
   * @throws Exception
   */
  public static void writeExcel(
    ProgressInfo progRoot, String sheetName, Table2 table, OutputStream out
  ) throws Exception {
    
    if (progRoot== null) progRoot = new ProgressInfo();

    // settingsを構築
    WorkbookSettings ws = new WorkbookSettings();
    // Japanese locale and Windows-31J encoding are fixed for every workbook.
    ws.setLocale(new Locale("ja", "JP"));
    ws.setEncoding("Windows-31J");
    
    // jexcelapiでワークブック作成
    WritableWorkbook workbook = Workbook.createWorkbook (out, ws);
    
    // 渡された名前のシートを作る
    WritableSheet sheet = workbook.createSheet (sheetName, 0);
    
    // カラム数
    int numColumns = table.getColumnCount();
    
    // 数量フォーマット
    WritableCellFormat integerFormat = new WritableCellFormat(NumberFormats.INTEGER);
    
    // 小数を持つ数値フォーマット
    WritableCellFormat floatFormat = new WritableCellFormat(NumberFormats.FLOAT);
 
    // マネーフォーマット
    WritableCellFormat moneyFormat = new WritableCellFormat(new NumberFormat("###,###"));
    
    // 価格フォーマット
    WritableCellFormat priceFormat = new WritableCellFormat(new NumberFormat("###,###.##"));
    
    // 日付フォーマット
    WritableCellFormat dateFormat = new WritableCellFormat (new DateFormat ("yyyy/MM/dd"));
    
    // 時刻フォーマット
    WritableCellFormat timeFormat = new WritableCellFormat (new DateFormat ("hh:mm:ss"));

    // タイムスタンプフォーマット
    WritableCellFormat timestampFormat = new WritableCellFormat (new DateFormat ("yyyy/MM/dd hh:mm:ss"));

    // Headers go into row 0 at their column index, and a null column name leaves that cell empty.
    // The increment afterwards makes data row n land in sheet row n + 1.
    int headersCount = 0;
    for (int cellNumber = 0; cellNumber < numColumns; ++cellNumber) {
      String header = table.getColumnName(cellNumber);
      if (header == null) continue;
      Label headerCell = new Label(cellNumber, headersCount, header);
      sheet.addCell(headerCell);
    }
    ++headersCount;
    
    // データ行数
    int rowsCount = table.getRowCount();
    
    // One progress child sized to the row count, advanced once per row.
    ProgressInfo progRow = progRoot.addChild(null, rowsCount);
    
    for (int rowNumber = 0; rowNumber < rowsCount; ++rowNumber) {
      
      progRow.inc();
      
      Row row = table.getRow(rowNumber);
      
      // カラム数分回る
      for (int cellNumber = 0; cellNumber < numColumns; ++cellNumber) {

        Cell cell = row.getCell(cellNumber);
        // Missing cells and null values leave the sheet cell empty.
        if (cell == null) continue;
        Object object = cell.getObject();
        if (object == null) continue;

        // Integer is tested before the general Number case so integers keep the integer format.
        // Other numbers, such as Long or Double, are written as doubles with the float format.
        if (object instanceof Integer) {
          jxl.write.Number number = new jxl.write.Number (
            cellNumber, headersCount + rowNumber, (Integer)object, integerFormat
          );
          sheet.addCell(number);
        } else if (object instanceof Number) {
          jxl.write.Number number = new jxl.write.Number (
            cellNumber, headersCount + rowNumber, ((Number)object).doubleValue(), floatFormat
          );
          sheet.addCell(number);
        } else if (object instanceof GsQuantity) {
          jxl.write.Number number = new jxl.write.Number (
            cellNumber, headersCount + rowNumber, ((GsQuantity)object).toInteger(), integerFormat
          );
          sheet.addCell(number);
        } else if (object instanceof GsValue) {
          GsValue value = (GsValue)object;
          jxl.write.Number number;
          // Values with a fractional part use the pattern with up to two decimals, whole values
          // the grouped pattern: 1234.5 shows as 1,234.5 and 1234 as 1,234.
          if (value.hasFraction()) {
            number = new jxl.write.Number (
              cellNumber, headersCount + rowNumber, value.toDouble(), priceFormat
            );
          } else {
            number = new jxl.write.Number (
              cellNumber, headersCount + rowNumber, value.toDouble(), moneyFormat
            );
          }
          sheet.addCell(number);
        } else if (object instanceof EDate) {
          
          Date date = ((EDate)object).toJavaDate();
          DateTime dateCell = new DateTime (
            cellNumber, headersCount + rowNumber, date, dateFormat
          );
          sheet.addCell(dateCell);
        } else if (object instanceof ETimestamp) {
          Date date = ((ETimestamp)object).toJavaDate();
          DateTime timestampCell = new DateTime (
            cellNumber, headersCount + rowNumber, date, timestampFormat
          );
          sheet.addCell(timestampCell);
        } else {
          // Any other type is written as text from toString.
          Label textCell = new Label(cellNumber, headersCount + rowNumber, object.toString());
          sheet.addCell(textCell);
        }
      }
    }

    // The cells reach the stream only at write; close follows, then progress is marked done.
    workbook.write ();
    workbook.close ();
    progRoot.done();
  }

  public static void exportCsv(String title, Table2 table, File file) throws Exception {
    FileOutputStream out = new FileOutputStream(file);
    try {
      writeCsv(title, table, out);
    } finally {
      out.close();
    }
  }
  
  /**
   * Uses Windows-31J like the Excel export. The values array is reused for every row, so each line
   * has exactly getColumnCount values.
   */
  public static void writeCsv(String title, Table2 table, OutputStream out) throws Exception {
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "Windows-31J"));
    int numColumns = table.getColumnCount();
    
    Object values[] = new Object[numColumns];
    for (int columnNumber = 0; columnNumber < numColumns; ++columnNumber) {
      values[columnNumber] = table.getColumnName(columnNumber);
    }
    
    String line = CsvUtil.join(values);
    writer.println(line);
    
    int numRows = table.getRowCount();
    for (int rowNumber = 0; rowNumber < numRows; ++rowNumber) {
      Row row = table.getRow(rowNumber);
      for (int columnNumber = 0; columnNumber < numColumns; ++columnNumber) {
        // A missing cell gives an empty field, as in the Excel export; the values go to
        // CsvUtil.join unchanged.
        Cell cell = row.getCell(columnNumber);
        values[columnNumber] = cell == null ? null : cell.getObject();
      }
      line = CsvUtil.join(values);
      writer.println(line);
    }
    // The writer is only flushed, not closed, so the caller keeps ownership of the stream;
    // exportCsv closes its file itself.
    writer.flush();
  }
}
