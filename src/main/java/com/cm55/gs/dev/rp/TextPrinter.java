/*
 * Lays receipt text out in lines of fixed-width characters. The line and character widths are in
 * dots, so a line holds lineWidth / charWidth half-width characters, counted as Shift_JIS bytes
 * (a full-width character takes two). Each print call first lets the device get ready through
 * prepare (it may change the character width there), then hands every finished line to
 * outputLine as Shift_JIS bytes. Text longer than a line wraps without splitting a character.
 */
package com.cm55.gs.dev.rp;

import com.cm55.util.furigana.ShiftJis;

import java.util.Arrays;

public abstract class TextPrinter {

  /** 一行の幅ドット数 */
  private int lineWidth;

  /** 半角一文字の幅ドット数 */
  private int charWidth = 1;

  public void setLineWidth(int lineWidth) {
    this.lineWidth = lineWidth;
  }

  public void setCharWidth(int charWidth) {
    this.charWidth = charWidth;
  }

  /** 一行の半角文字数。全角一文字が入るよう最低2 */
  public int getColumns() {
    return Math.max(2, lineWidth / charWidth);
  }

  /** 行の出力前に呼ばれる。デバイスはここでフォント等を準備する */
  protected abstract void prepare();

  /** 一行分のShift_JISバイト列を出力する */
  protected abstract void outputLine(byte[] bytes);

  /** 行はその都度出力されるので、保留中のものは無い */
  public void flush() {
  }

  /** 左寄せで出力する。長ければ折り返す */
  public void println(String s) {
    prepare();
    for (byte[] line : ShiftJis.wrap(ShiftJis.getBytes(s), getColumns())) outputLine(line);
  }

  public void printLeft(String s) {
    println(s);
  }

  /** 右寄せで出力する。一行に収まらなければ左寄せで折り返す */
  public void printRight(String s) {
    prepare();
    byte[] bytes = ShiftJis.getBytes(s);
    int columns = getColumns();
    if (bytes.length >= columns) {
      println(s);
      return;
    }
    outputLine(concat(spaces(columns - bytes.length), bytes));
  }

  /** 中央寄せで出力する。一行に収まらなければ左寄せで折り返す */
  public void printCenter(String s) {
    prepare();
    byte[] bytes = ShiftJis.getBytes(s);
    int columns = getColumns();
    if (bytes.length >= columns) {
      println(s);
      return;
    }
    outputLine(concat(spaces((columns - bytes.length) / 2), bytes));
  }

  /** 左右に分けて出力する。収まらなければ左を出力し、次の行に右を右寄せする */
  public void printLeftRight(String left, String right) {
    prepare();
    byte[] l = ShiftJis.getBytes(left);
    byte[] r = ShiftJis.getBytes(right);
    int columns = getColumns();
    if (l.length + r.length > columns) {
      println(left);
      printRight(right);
      return;
    }
    outputLine(concat(concat(l, spaces(columns - l.length - r.length)), r));
  }

  /** 空行を出力する */
  public void emptyLine() {
    prepare();
    outputLine(new byte[0]);
  }

  /** 一行分の罫線を出力する */
  public void printRule() {
    prepare();
    byte[] bytes = new byte[getColumns()];
    Arrays.fill(bytes, (byte)'-');
    outputLine(bytes);
  }

  private static byte[] spaces(int count) {
    byte[] bytes = new byte[count];
    Arrays.fill(bytes, (byte)' ');
    return bytes;
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
}
