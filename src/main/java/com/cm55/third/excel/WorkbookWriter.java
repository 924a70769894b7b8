/*
 * Writes a workbook cell by cell, row by row: each write fills the next cell of the current row
 * and newLine moves to the start of the next row; home goes back to the first cell of the sheet.
 * Cells take the current Style; setStyle makes a style current until resetStyle brings back the
 * one before it. flush completes the workbook on its stream.
 */
package com.cm55.third.excel;

import jxl.write.DateFormat;

public interface WorkbookWriter {

  /** 罫線の太さ */
  public enum Border {
    NONE, THIN, MEDIUM
  }

  /** セルの罫線。上、右、下、左の順 */
  public static class Style {
    public final Border top, right, bottom, left;

    public Style() {
      this(Border.NONE, Border.NONE, Border.NONE, Border.NONE);
    }

    public Style(Border top, Border right, Border bottom, Border left) {
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.left = left;
    }
  }

  /** シートを追加し、以降の書き込み先とする */
  void createSheet(String title);

  /** シートの先頭セルに戻る */
  void home();

  /** 次の行の先頭に移る */
  void newLine();

  /** 現在行の前で改ページする */
  void pageBreak();

  void setStyle(Style style);

  /** setStyleの前のスタイルに戻す */
  void resetStyle();

  /** 印刷時に各ページに繰り返す行 */
  void setPrintTitlesRow(int first, int last);

  /** 印刷時に各ページに繰り返す列 */
  void setPrintTitlesCol(int first, int last);

  /** 日付セルの書式 */
  void setDateFormat(DateFormat format);

  /** 次のセルに値を書く。nullなら空セル */
  void write(Object value) throws Exception;

  /** ワークブックを書き出して閉じる */
  void flush() throws Exception;
}
