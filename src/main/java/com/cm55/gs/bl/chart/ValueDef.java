/*
 * Describes one value key: its name, the unit it is measured in, and the index and owning set
 * assigned when a ValueDefSet is built. ValueModel uses that index as the key's array slot.
 */
package com.cm55.gs.bl.chart;

/**
 * キー名表現クラス。
 * キー名、及び値単位を保持する。
 */
public class ValueDef {
  
  /** キー名 */
  public final String name;
  
  /** キーが意味する内容。 */
  public final String unit;
  
  /** このキーが属するキー集合 */
  ValueDefSet owner;
  
  /** キー集合内の序数 */
  int index;
  
  public ValueDef(String name, String unit) {
    this.name = name;
    this.unit = unit;
  }
  
  /**
   * With no unit given, the name doubles as the unit.
   */
  public ValueDef(String name) {
    this.name = name;
    this.unit = name;
  }
  
  public int getIndex() {
    return index;
  }
  
  /**
   * このキーが属するキー集合を返す。
   */
  public ValueDefSet getOwner() {
    return owner;
  }
  
  @Override public String toString() {
    return new StringBuilder().append("(").append(name).append(",").append(unit).append(")").toString();
  }
}
