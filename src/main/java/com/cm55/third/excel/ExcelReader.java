/*
 * Reads the first sheet of an Excel (xls) file as rows of cell texts, one array per row from the
 * first row to the last one used; a missing row is empty and a missing cell is "". Whole numbers
 * are written without a fraction, dates as yyyy/MM/dd, formulas as their last computed value.
 */
package com.cm55.third.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelReader {

  public static String[][] read(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      HSSFSheet sheet = new HSSFWorkbook(in).getSheetAt(0);
      String[][] data = new String[sheet.getLastRowNum() + 1][];
      for (int r = 0; r < data.length; r++) {
        HSSFRow row = sheet.getRow(r);
        int count = row == null ? 0 : Math.max(0, row.getLastCellNum());
        data[r] = new String[count];
        for (int c = 0; c < count; c++) data[r][c] = textOf(row.getCell(c));
      }
      return data;
    }
  }

  private static String textOf(HSSFCell cell) {
    if (cell == null) return "";
    int type = cell.getCellType();
    if (type == HSSFCell.CELL_TYPE_FORMULA) type = cell.getCachedFormulaResultType();
    switch (type) {
    case HSSFCell.CELL_TYPE_STRING:
      return cell.getRichStringCellValue().getString();
    case HSSFCell.CELL_TYPE_NUMERIC:
      if (HSSFDateUtil.isCellDateFormatted(cell))
        return new SimpleDateFormat("yyyy/MM/dd").format(cell.getDateCellValue());
      double value = cell.getNumericCellValue();
      if (value == Math.rint(value) && Math.abs(value) < 1e15) return Long.toString((long)value);
      return Double.toString(value);
    case HSSFCell.CELL_TYPE_BOOLEAN:
      return Boolean.toString(cell.getBooleanCellValue());
    default:
      return "";
    }
  }
}
