/*
 * Parses a grid layout from string arguments in the order columns, rows, x0, y0, xStep, yStep and
 * an optional h or v. It then maps each label index to that label's top-left position. A
 * horizontal layout fills each row before the next one; a vertical layout fills each column first.
 */
package com.cm55.gs.db.label;

/**
 * 複数ラベルを定義するクラス。
 *
 */
public class RepeatLabel {

  /** カラム数。1以上 */
  public final int columns;
  
  /** 行数。1以上 */
  public final int rows;
  
  /** 左上の位置、x座標 */
  public final double x0;
  
  /** 左上の位置、y座標 */
  public final double y0;
  
  /** x順送り */
  public final double xStep;
  
  /** y順送り */
  public final double yStep;
  
  /** 行優先。hはtrue，vはfalse */
  public boolean horizontal;

  public RepeatLabel(String args[]) {
    int pos = 0;

    columns = Integer.parseInt(args[pos++]);
    rows = Integer.parseInt(args[pos++]);
    
    // Both counts are checked before the coordinates are parsed; too few arguments fail with an
    // array index exception.
    if (columns < 1 || rows < 1) throw new IllegalArgumentException();
    
    x0 = Double.parseDouble(args[pos++]);
    
    y0 = Double.parseDouble(args[pos++]);
    xStep = Double.parseDouble(args[pos++]);
    yStep = Double.parseDouble(args[pos++]);
    
    if (pos < args.length) {
      String direction = args[pos++].toLowerCase();
      if (direction.equals("h")) horizontal = true;
      else if (direction.equals("v")) horizontal = false;
      else throw new RuntimeException("Unknown direction " + direction);
    }
    // Any argument left after the optional direction is rejected.
    if (pos != args.length) throw new RuntimeException("Unknown parameter " + args[pos]);   
  }
  

  /**
   * インデックス順のラベルの左上位置
   */
  public double xOf(int i) {
    if (i < 0 || i >= count()) throw new IllegalArgumentException();
    // Example with 3 columns and 2 rows at i=4: horizontal gives column 4%3=1 and row 4/3=1;
    // vertical gives column 4/2=2 and row 4%2=0.
    int curCol = horizontal? (i % columns) : (i / rows);
    return x0 + xStep * curCol;
  }
  
  /**
   * インデックス順のラベルの左上位置
   */
  public double yOf(int i) {
    if (i < 0 || i >= count()) throw new IllegalArgumentException();
    int curRow = horizontal? (i / columns) : (i % rows);
    return y0 + yStep * curRow;
  }
  
  /**
   * 全ラベル数
   */
  public int count() { return columns * rows; }
}
