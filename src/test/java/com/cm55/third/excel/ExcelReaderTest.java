/*
 * Writes an .xls file with ExcelWriter and reads it back with ExcelReader, which turns each sheet
 * row into an array of cell strings.
 */
package com.cm55.third.excel;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** 取り込み用にExcelファイルをセル文字列の行として読む */
public class ExcelReaderTest {

  @Test
  public void read() throws Exception {
    ExcelWriter writer = new ExcelWriter(null);
    writer.createSheet("取込");
    writer.putText(0, 0, null, "名前");
    writer.putNumber(0, 2, null, 12);
    writer.putNumber(2, 0, null, 1.5);
    File file = File.createTempFile("read", ".xls");
    file.deleteOnExit();
    writer.write(file);

    // Row 1 has no cells, so it comes back as an empty array. The gap at row 0, column 1 comes
    // back as "", and the numbers 12 and 1.5 come back as their plain text.
    String[][] data = ExcelReader.read(file);
    assertEquals(3, data.length);
    assertArrayEquals(new String[] { "名前", "", "12" }, data[0]);
    assertEquals(0, data[1].length);
    assertArrayEquals(new String[] { "1.5" }, data[2]);
  }
}
