/*
 * Holds the ordered list of value keys that a ValueModel row or cell can carry. Each key's
 * position here becomes the slot it occupies in ValueModel's per-row and per-cell value arrays.
 * The set provides names, lookup by position and read-only iteration.
 */
package com.cm55.gs.bl.chart;

import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Iterator;

/**
 * 複数値保持クラスのためのキー集合。
 * 複数値保持クラスにおいて存在する各キーと、キーが意味する値について定義している。
 * キーが意味する値に対応する値単位を保持している。
 */
public class ValueDefSet implements Iterable<ValueDef> {

  private static final Logger LOG = LoggerFactory.getLogger(ValueDefSet.class); 
  
  private ValueDef[] defs;
  
  /**
   * コンストラクタ。
   * 一旦コンストラクトされると、ValueDefsは不変である。
   */
  public ValueDefSet(ValueDef ... defs) {
    // The arguments are stored as given, so their order fixes each key's index. A key passed to a
    // second set is re-pointed to that set and renumbered.
    this.defs = defs;
    int index = 0;
    for (ValueDef def: defs) {
      def.owner = this;
      def.index = index++;
    }
  }
  
  public String[] getNames() {
    return new Converter<ValueDef, String>(String.class) {
      @Override public String convert(ValueDef d) {
        return d.name;
      }
    }.toTypedArray(defs);
  }
  
  public ValueDef get(int index) {
    return defs[index];
  }
  
  public int count() {
    return defs.length;
  }
  
  @Override public Iterator<ValueDef> iterator() {
    return new Iterator<ValueDef>() {
      int index;
      
      @Override public boolean hasNext() {
        if (index < defs.length) return true;
        return false;
      }
      
      @Override public ValueDef next() {
        return defs[index++];
      }
      
      // Removal is rejected so the key list stays exactly as it was built.
      @Override public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
  
  /**
   * A set with exactly one key, which gets index 0.
   */
  public static class SimpleValueDefSet extends ValueDefSet {
    
    public SimpleValueDefSet(String name) {
      super(new ValueDef(name));
    }

    public SimpleValueDefSet(String name, String unit) {
      super(new ValueDef(name, unit));
    }
  }
  
}
