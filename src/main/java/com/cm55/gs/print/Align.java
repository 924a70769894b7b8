/*
 * Horizontal alignment of a printed text element, parsed from the name given in a layout
 * definition ("left", "center", "right", any case). A missing or unknown name gives NONE.
 */
package com.cm55.gs.print;

public enum Align {
  LEFT, CENTER, RIGHT, NONE;

  public static Align parse(String name) {
    if (name == null) return NONE;
    for (Align align: values()) {
      if (align.name().equalsIgnoreCase(name.trim())) return align;
    }
    return NONE;
  }
}
