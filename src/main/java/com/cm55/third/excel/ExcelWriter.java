/*
 * Builds an .xls workbook in memory with Apache POI HSSF and then writes it to a file or a stream.
 * createSheet must be called before any put method, because it sets the current sheet and resets
 * the row cache that getRow fills lazily. The put methods all go through getRow and create one
 * cell each, optionally with a style. Every style comes from createStyle, so all of them share the
 * one font set up in the constructor. putValue passes the value through the optional Converter
 * first and then chooses numeric, text or blank output.
 */
package com.cm55.third.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Excelファイルへの書き出し用クラス。かなり簡素化されている
 */
public class ExcelWriter {
	
  /**
   * オブジェクトの値をセルに設定するさいの変換器。
   * もし面倒な問題があったらここで吸収できるように。
   */
  public interface Converter {
    /**
     * 変換処理内容
     * @param value もとの値（つまり書き込もうとする値）
     * @return 変換後の値。nullの場合はvalueが返ったのと同じ。
     */
    Object convert(Object value);
  }
  
  /**
   * May be null, in which case values go through unchanged.
   */
  private Converter converter;
	
  protected HSSFWorkbook workbook;
  protected HSSFDataFormat df;
  protected HSSFFont   font;
  /**
   * Counts the sheets created so far, which is also the index of the next new sheet, used when
   * renaming it.
   */
  protected int sheetIndex;
	
  protected HSSFSheet sheet;
  /**
   * Rows of the current sheet, indexed by row number. A null slot means that row has not been
   * created yet.
   */
  protected ArrayList<HSSFRow> rows;
	
  public ExcelWriter(Converter converter) {
    this.converter = converter;
    workbook = new HSSFWorkbook();
    df = workbook.createDataFormat();		
    font = workbook.createFont();
    font.setFontName("ＭＳ ゴシック");
  }
	
  /** シートを作成する */
  public void createSheet(String name) {
    // Each sheet is created under a placeholder name and renamed at once; POI stores a Japanese
    // name as UTF-16 by itself. Because of the rename, the placeholder is free again for the next
    // sheet.
    sheet = workbook.createSheet("dummy");
    workbook.setSheetName(sheetIndex++, name);
    rows = new ArrayList<HSSFRow>();
  }
	
  /** 値の書き込み */
  public void putValue(int row, int col, HSSFCellStyle style, Object o) {
    if (o == null) {
      putBlank(row, col, style);
      return;
    }
    if (converter != null) {
      Object converted = converter.convert(o);
      if (converted != null) o = converted;
    }
    if (o instanceof Number) {
      putNumber(row, col, style, ((Number)o).doubleValue());
      return;
    }
    if (o instanceof String) {
      putText(row, col, style, (String)o);
      return;
    }
    // Anything that is not a Number or a String after conversion, such as a Date, ends here. A
    // Converter can map such values to one of the two types.
    throw new InternalError(o.getClass().toString());
  }	
	
  /** 数値の書き込み */
  public void putNumber(int row, int col, HSSFCellStyle style, double value) {
    HSSFRow r = getRow(row);
    // The column is cast to short, so it must stay within 0 to 32767.
    HSSFCell c = r.createCell((short) col);
    if (style != null) c.setCellStyle(style);
    c.setCellValue(value);
  }
	
  /** 文字列の書き込み */
  public void putText(int row, int col, HSSFCellStyle style, String value) {
    HSSFRow r = getRow(row);
    HSSFCell c = r.createCell((short) col);
    if (style != null) c.setCellStyle(style);
    // POI writes non-ASCII text such as Japanese as UTF-16 by itself.
    c.setCellValue(value);
  }	
	
  /** 当該セルを空白（but styleは書き込み）とする */
  public void putBlank(int row, int col, HSSFCellStyle style) {
    HSSFRow r = getRow(row);
    // A cell is still created so that borders and alignment show on an empty cell.
    HSSFCell c = r.createCell((short) col);
    if (style != null) c.setCellStyle(style);
  }
	
  /** 指定行を返す。無ければ作る */
  protected HSSFRow getRow(int rowToGet) {
    while (rows.size() <= rowToGet) rows.add(null); // 足りない分をnullで埋める
    // For example, with an empty cache and rowToGet 2, the list is padded to three nulls and then
    // row 2 is created and stored, while rows 0 and 1 stay null until requested.
    HSSFRow r = rows.get(rowToGet);
    if (r == null) {
      r = sheet.createRow((short)rowToGet);
      rows.set(rowToGet, r);
    }
    return r;
  }
	
  /**
   * 横方向の配置
   * @param align 1:中央揃え、2:右揃え、それ以外:標準
   * @return 作成したスタイル
   */
  public HSSFCellStyle createStyle(int align) {
    HSSFCellStyle style = workbook.createCellStyle();
    switch (align) {
    case 1: style.setAlignment(HSSFCellStyle.ALIGN_CENTER);break;
    case 2: style.setAlignment(HSSFCellStyle.ALIGN_RIGHT);break;
    default: ;
    }
    // Every style uses the shared font, so changing font affects all styles.
    style.setFont(font);
    return(style);
  }	

  public HSSFCellStyle createBorderedStyle(int align) {
    HSSFCellStyle style = createStyle(align);
    style.setBorderBottom (HSSFCellStyle.BORDER_THIN);
    style.setBorderLeft   (HSSFCellStyle.BORDER_THIN);
    style.setBorderRight  (HSSFCellStyle.BORDER_THIN);
    style.setBorderTop    (HSSFCellStyle.BORDER_THIN);	
    return style;
  }

  /**
   * Suited to cells that continue into the next cell on the right, since the left, top and bottom
   * borders are thin and the right has none.
   */
  public HSSFCellStyle createStyleNoRightBorder(int align) {
    HSSFCellStyle style = createStyle(align);
    style.setBorderBottom (HSSFCellStyle.BORDER_THIN);
    style.setBorderLeft   (HSSFCellStyle.BORDER_THIN);
    style.setBorderTop    (HSSFCellStyle.BORDER_THIN);	
    return style;
  }

  public HSSFCellStyle createStyleNoLeftBorder(int align) {
    HSSFCellStyle style = createStyle(align);
    style.setBorderBottom (HSSFCellStyle.BORDER_THIN);
    style.setBorderRight  (HSSFCellStyle.BORDER_THIN);
    style.setBorderTop    (HSSFCellStyle.BORDER_THIN);	
    return style;
  }

  public HSSFCellStyle createStyleHorizontalBorders(int align) {
    HSSFCellStyle style = createStyle(align);
    style.setBorderBottom (HSSFCellStyle.BORDER_THIN);
    style.setBorderTop    (HSSFCellStyle.BORDER_THIN);	
    return style;
  }  


  /**
   * 表示形式文字列を取得する。
   * @param formatString 表示形式文字列（"#,##0"など）
   * @return Excel内部での表示形式ID
   */
  public short getFormat(String formatString) {
    // The returned id is meant to be passed to setDataFormat on a style.
    return df.getFormat(formatString);
  }


  public void write(File file) throws IOException {
    // The stream is closed even if writing fails.
    FileOutputStream out = new FileOutputStream(file);
    try {
      workbook.write(out);
    } finally {
      out.close();
    }
  }
  
  /**
   * The caller owns the stream, and it is not closed here.
   */
  public void write(OutputStream out) throws IOException {
    workbook.write(out);
  }
  
}
