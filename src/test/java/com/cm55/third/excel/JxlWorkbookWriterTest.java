/*
 * Drives JxlWorkbookWriter into a byte buffer, then reads the bytes back with JExcelApi to check
 * where cells land and how they are typed and styled. Each write fills the next column of the
 * current row, and newLine moves to column 0 of the next row. A style set with setStyle applies to
 * the cells written after it, until resetStyle.
 */
package com.cm55.third.excel;

import static org.junit.Assert.*;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.EDate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.BorderLineStyle;
import jxl.write.DateFormat;

import org.junit.Test;

/** セルが行ごとに順に書かれ、値の種類とスタイルが反映されること */
public class JxlWorkbookWriterTest {

  @Test
  public void cells() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WorkbookWriter writer = new JxlWorkbookWriter(out);
    writer.setDateFormat(new DateFormat("MM/dd"));
    writer.createSheet("売上");
    WorkbookWriter.Border thin = WorkbookWriter.Border.THIN;
    // The other three sides are THIN and the price cell's bottom is asserted MEDIUM, so the third
    // argument sets the bottom border.
    writer.setStyle(new WorkbookWriter.Style(thin, thin, WorkbookWriter.Border.MEDIUM, thin));
    writer.write("日付");
    writer.write(new GsPrice(120));
    writer.resetStyle();
    writer.newLine();
    writer.write(new EDate(2020, 3, 4));
    // null leaves cell (1,1) empty but still uses up a column, so 7 lands in column 2.
    writer.write(null);
    writer.write(7);
    writer.flush();

    Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("売上");
    assertEquals("日付", sheet.getCell(0, 0).getContents());
    Cell price = sheet.getCell(1, 0);
    assertEquals(CellType.NUMBER, price.getType());
    assertEquals(BorderLineStyle.MEDIUM, price.getCellFormat().getBorderLine(jxl.format.Border.BOTTOM));
    Cell date = sheet.getCell(0, 1);
    assertEquals(CellType.DATE, date.getType());
    // The set MM/dd format shows 2020-03-04 as 03/04; the cell is typed DATE, not text.
    assertEquals("03/04", date.getContents());
    // resetStyle came before the date was written, so the date cell has no border.
    assertEquals(BorderLineStyle.NONE, date.getCellFormat().getBorderLine(jxl.format.Border.BOTTOM));
    assertEquals(CellType.EMPTY, sheet.getCell(1, 1).getType());
    assertEquals("7", sheet.getCell(2, 1).getContents());
  }
}
