/*
 * Holds one table row: a label, a hierarchy level, and a list of per-column ElementSums that grows
 * on demand. Callers add into cells obtained from getCell, and getTotal merges the cells into a
 * single total the first time it is asked for.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.bl.sum.SumRow;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

public final class SalesRow implements Cloneable, Comparable<SalesRow>, SumRow {

  private static final Logger log = LoggerFactory.getLogger(SalesRow.class);
  
  /** 行の名前 : 字下げしない形とする。字下げは getIndentedName で行う。 */
  protected String name;
  
  /** 行の階層レベル */
  protected int level = -1;
  
  /** 行のid */
  protected Long id;
  
  /** セルデータ：列ごとの集計 */
  protected ArrayList<ElementSums> cells;
  
  /** 合計 */
  protected ElementSums total;
  
  protected SalesRow(String name) {
    this(null, name);
  }
  
  protected SalesRow(Long id, String name) {
    this.id = id;
    this.name = name;
    cells = new ArrayList<>();
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String value) {
    name = value;
  }
  
  /**
   * Prefixes one full-width space per level, so level 2 gives two spaces before the name.
   */
  public String getIndentedName() {
    StringBuilder buf = new StringBuilder();
    if (level >= 0) {
      for (int i = level; i-- > 0;) {buf.append("　");}
    }
    buf.append(name);
    return buf.toString();
  }
  
  public SalesRow withLevel(int level) {
    this.level = level;
    return this;
  }
  
  public int getLevel() {
    return level;
  }
  
  /**
   * Appends empty cells until index exists, so any non-negative column can be written without
   * sizing the row first.
   */
  public ElementSums getCell(int index) {
    while(index >= cells.size()) {
      cells.add(new ElementSums());
    }
    return cells.get(index);
  }
  
  /** セルを返却する */
  public ElementSums [] getCells() {
    return cells.toArray(new ElementSums[] {});
  }
  
  /** セルが足りなければ足す */
  public ElementSums [] padCells(int colCount) {
    while (colCount > cells.size()) {
      cells.add(new ElementSums());
    }
    assert cells.size() == colCount;
    return cells.toArray(new ElementSums[] {});
  }
  
  // 合計を得る。
  public ElementSums getTotal() {
    // The total is cached on the first call; merges into the cells afterwards do not change it.
    if (total != null) return total;
    total = new ElementSums();
    for (ElementSums cell:cells) total.merge(cell);
    return total;
  }
  
  /**
   * Merges the other row's cells column by column into this row, growing this row when the other
   * row has more columns.
   */
  protected void accumulate(SalesRow sumRow) {
    for (int col = 0; col < sumRow.cells.size(); col++) {
      getCell(col).merge(sumRow.cells.get(col));
    }
  }
  
  @Override
  public String toString() {
    return name+" "+getTotal();
  }

  @Override
  public Object clone() {
    try {
      // Cells and total are copied through their own clone, so the copy does not share the cell
      // list.
      SalesRow that = (SalesRow)super.clone();
      if (this.cells != null) {
        that.cells = new ArrayList<>(cells.size());
        for (ElementSums cell:cells) { that.cells.add((ElementSums)cell.clone()); }
      }
      if (total != null) {
        that.total = (ElementSums)total.clone();
      }
      return that;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }

  @Override
  public int compareTo(SalesRow that) {
    // Orders by name and then by the total's text, because toString joins the two.
    return toString().compareTo(that.toString());
  }
}
