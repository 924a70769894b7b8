/*
 * Holds the ordered cells of one Table2 row, where a cell's index is its column index. Each add
 * method appends a Cell, stores its content as a string and sets an alignment: left for text,
 * right for numbers and prices.
 */
package com.cm55.gs.print;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.PriceFormat;

import java.util.ArrayList;

/**
 * <p>
 * 行。
 * </p>
 */
public class Row {

  private static final Logger logger = LoggerFactory.getLogger(Row.class);

  /** セルのリスト */
  private ArrayList<Cell> cells = new ArrayList<Cell>();

  /** 含まれるテーブルオブジェクト */
  private Table2 table;

  /**
   * Package-private, so rows are made through Table2.addRow, which also registers them.
   */
  Row(Table2 table) {
    this.table = table;
  }

  public Cell addCell() {
    Cell cell = new Cell(this);
    cells.add(cell);
    return cell;
  }

  /**
   * テキストセルを追加する
   */
  public Cell addTextCell(String s) {
    Cell cell = addCell();
    cell.setObject(s);
    cell.setShift(Table2.HEADER_LEFT);
    return cell;
  }

  /**
   * シフト指定付きでテキストセルを追加する
   */
  public Cell addAlignedCell(String s, int shift) {
    Cell cell = addCell();
    cell.setObject(s);
    cell.setShift(shift);
    return cell;
  }

  /**
   * 数値セルを追加する
   */
  public Cell addNumberCell(int number) {
    Cell cell = addCell();
    // Stored as a plain decimal string, for example 42 becomes "42", and aligned right.
    cell.setObject(number + "");
    cell.setShift(Table2.HEADER_RIGHT);
    return cell;
  }

  /**
   * 価格セルを追加する
   */
  public Cell addPriceCell(int price) {
    Cell cell = addCell();
    cell.setObject(PriceFormat.toString(price));
    cell.setShift(Table2.HEADER_RIGHT);
    return cell;
  }

  /**
   * 空セルを追加する
   */
  public Cell addEmptyCell() {
    Cell cell = addCell();
    // Sets no shift, so alignment is left to the Cell as created.
    cell.setObject("");
    return cell;
  }

  public int getCellCount() {
    return cells.size();
  }

  public Cell getCell(int col) {
    // Returns null instead of throwing, which lets drawRowBlock handle rows with fewer cells than
    // columns.
    if (col < 0 || col >= cells.size())
      return null; // 表外参照
    return cells.get(col);
  }
}
