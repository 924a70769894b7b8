/*
 * Holds a numRows by numColumns grid of character cells and a cursor. Every change goes through
 * synchronized methods that notify registered ChangeListeners with the rectangle affected. Writes
 * and clears clip silently to the grid, and a row outside it is ignored.
 */
package com.cm55.third.phl.screen;

import com.cm55.third.sjis.SymbolName;

import java.awt.Point;
import java.awt.Rectangle;

public class ScreenBuffer extends ListenerSupport {

  // このスクリーンのサイズ
  protected final int numColumns;
  protected final int numRows;

  // カーソル位置。nullの場合は非表示とする
  private Cursor2 cursor;

  // 各セルデータ
  private Cell[][] cells;

  public ScreenBuffer(int numColumns, int numRows) {
    this.numColumns = numColumns;
    this.numRows = numRows;
    // Only the row array is created here; clearAll fills each row.
    cells = new Cell[numRows][];
    clearAll();
  }

  public int getRows() {
    return numRows;
  }

  public int getColumns() {
    return numColumns;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // スクリーンの消去
  //

  public synchronized void clearAll() {
    for (int y = 0; y < numRows; y++) {
      cells[y] = new Cell[numColumns];
      for (int x = 0; x < numColumns; x++) {
        // Blank cells all share the BLANK instance, so cells are always replaced and never changed
        // in place.
        cells[y][x] = BLANK;
      }
    }
    notifyChanged(0, 0, numColumns, numRows);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 指定領域の消去
  //

  public synchronized void clearRun(int y, int x1, int length, byte attr) {

    if (y < 0 || y >= numRows) return;

    // X座標
    int x2 = Math.min(numColumns, x1 + length);
    x1 = Math.max(0, x1);
    if (x1 >= x2) return;

    // 各文字
    for (int x = x1; x < x2; x++) {
      cells[y][x] = BLANK;
    }
    notifyChanged(x1, y, x2 - x1, 1);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // テキスト書き込み
  //

  public synchronized void writeText(int y, int x, SymbolName sjis, byte attr) {

    if (y < 0 || y >= numRows) return;

    // X座標の前端がマイナスの場合
    if (x < 0) {

      // マイナスより大きい部分だけ表示されることになる
      sjis = sjis.substringFrom(-x);
      x = 0;
    }

    // 後端が右を超える場合は、numColumnsに切り詰める
    if (x + sjis.length() > numColumns) {
      // Example: 20 columns, x=15 and 10 bytes keep 5 bytes, filling columns 15 to 19.
      sjis = sjis.slice(0, Math.max(0, numColumns - x));
    }

    // 各文字を設定する
    for (int i = 0; i < sjis.length(); i++) {
      // One byte per cell; only code carries the text, while character is left 0.
      cells[y][x+i] = new Cell(sjis.byteAt(i), (char)0, 0, 0, false);
    }

    // 影響のあった範囲を通知
    notifyChanged(x, y, sjis.length(), 1);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 1行のテキストを文字列として取得する。
  //

  public synchronized SymbolName getRowText(int y) {
    byte[] row = new byte[numColumns];
    // y is not range-checked here; an out-of-range row throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < numColumns; i++) row[i] = cells[y][i].code;
    return new SymbolName(row);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // カーソル
  //

  public synchronized void clearCursor() {
    Cursor2 old = cursor;
    cursor = null;
    // Listeners hear of the change only if the old cursor lay inside the grid.
    if (old == null || old.x < 0 || old.x >= numColumns || old.y < 0 || old.y >= numRows) return;
    notifyChanged(old.x, old.y, 1, 1);
  }

  /**
   * Arguments are row first, but Cursor2 stores them as Point x and y.
   */
  public synchronized void setCursor(int y, int x) {

    // 範囲外の場合はカーソルを消去する
    if (x < 0 || x >= numColumns || y < 0 || y >= numRows) {
      clearCursor();
      return;
    }
    clearCursor();
    cursor = new Cursor2(x, y);
    notifyChanged(x, y, 1, 1);
  }

  public synchronized Cursor2 getCursor() {
    return cursor;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // 補助クラス等
  //

  public static class Cursor2 extends Point {
    public Cursor2(int x, int y) {
      super(x, y);
    }
  }

  /**
   * 変更された領域
   */
  static public class DirtyRect extends Rectangle {
    public DirtyRect(int x, int y, int width, int height) {
      super(x, y, width, height);
    }
  }

  public static interface ChangeListener {
    public void onChanged(DirtyRect rect);
  }
  
  protected void notifyChanged(int x, int y, int width, int height) {
    DirtyRect rect = new DirtyRect(x, y, width, height);
    // Iterates over an array copy, so a listener may add or remove listeners while being notified;
    // callbacks run on the caller's thread while the buffer's lock is held.
    for(ChangeListener listener: listenerArray(new ChangeListener[0]))
      listener.onChanged(rect);
  }
  
  /**
   * セル情報
   */
  public static class Cell {
    public byte code;
    public char character;
    public byte kind;
    public byte body;
    public boolean reverse;

    public Cell(byte code, char character, int kind, int body, boolean reverse) {
      this.code = code;
      this.character = character;
      // kind and body are narrowed to byte, so values above 127 wrap.
      this.kind = (byte)kind;
      this.body = (byte)body;
      this.reverse = reverse;
    }
  }

  /**
   * 空白セルのデフォルト
   */
  public static final Cell BLANK = new Cell((byte)32, ' ', 0, 0, false);

}
