/*
 * Describes one table column: its heading, its width rule and the alignment used when a cell sets
 * none.
 */
package com.cm55.gs.print;

/**
 * <p>
 * カラム
 * </p>
 */
public class Column {

  /** 列名 */
  protected String name;

  /** 列幅。負の値だと＊（残り幅）を意味する */
  protected int size;

  /** テキストシフト */
  protected int defaultShift;

  /**
   * コンストラクタ
   * 
   * @param name
   * @param size
   * @param defaultShift
   */
  public Column(String name, int size, int defaultShift) {
    // Zero is rejected because it is neither a fixed width nor a share of the remaining width.
    if (size == 0)
      throw new InternalError();
    this.name = name;
    this.size = size;
    this.defaultShift = defaultShift;
  }

  public String getName() {
    return this.name;
  }

}
