/*
 * Unit of length that converts a value to device pixels at a given resolution. forName looks a
 * unit up by its lowercase name, such as "mm", and returns null for unknown names.
 */
package com.cm55.gs.report;

import java.util.HashMap;
import java.util.Map;

public enum Unit {

  MM("mm") {
    @Override
    public int toPixels(int dpi, double value) {
      // Rounds dpi times millimetres divided by millimetres per inch, so at 300 dpi a value of
      // 25.4 mm gives 300 pixels.
      return (int)Math.round(dpi * value / MM_PER_INCH);
    }
  };

  private static final float MM_PER_INCH = 25.4f;
  
  public final String name;
  /**
   * Filled by the static block below once all constants exist.
   */
  private static Map<String, Unit> UNIT_BY_NAME = new HashMap<>();
  static {
    for (Unit unit: values()) {
      UNIT_BY_NAME.put(unit.name, unit);
    }
  }
  
  private Unit(String name) {
    this.name = name;
  }
  
  /** 単位を名称指定で取得する */
  public static Unit forName(String name) {
    return UNIT_BY_NAME.get(name);
  }
  
  public abstract int toPixels(int dpi, double value);
  
}
