/*
 * The five border positions with their lowercase attribute names. fromName maps a name back to its
 * constant, and toString returns the name, which is what error messages show.
 */
package com.cm55.gs.report;

import java.util.HashMap;
import java.util.Map;

public enum Position {

  /** 上 */
  TOP("top"),
  
  /** 左 */
  LEFT("left"),
  
  /** 中央 */
  CENTER("center"),
  
  /** 右 */
  RIGHT("right"),
  
  /** 下 */
  BOTTOM("bottom");

  public final String name;
  
  private static Map<String, Position> BY_NAME = new HashMap<>();
  static {
    // Lookup is exact, so "Top" or "TOP" give null.
    for (Position align: values()) BY_NAME.put(align.name, align);
  }
  
  private Position(String name) {
    this.name = name;
  }
  
  /** 名称から位置へ */
  public static Position fromName(String name) {
    return BY_NAME.get(name);
  }
 
  @Override
  public String toString() {
    return name;
  }

}
