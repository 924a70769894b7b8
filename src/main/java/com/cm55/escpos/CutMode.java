/*
 * Lists cut patterns, each with its printer value and a feed flag; only one pattern is defined,
 * value 66 with feed set.
 */
package com.cm55.escpos;

/**
 * カットパターンいろいろ。
 *
 */
public enum CutMode {
  
  /** フィードありの部分カット */
  FeedPartialCut(66,true),
                                                
  ;
  /** プリンタに設定される値 */
  public final int value;
  public final boolean feed;
  
  /** enum定義 */
  private CutMode(int value, boolean feed) {
    this.value = value;
    this.feed = feed;
  }
  
  public static CutMode fromValue(int value) {
    // Any value other than 66 returns null.
    for (CutMode mode: values()) {
      if (mode.value == value) return mode;
    }
    return null;
  }
}
