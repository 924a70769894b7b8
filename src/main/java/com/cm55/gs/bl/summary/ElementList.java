/*
 * An ordered, read-only-sized set of summary items that a report shows, with lookup, size, array
 * copy and iteration.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.bl.sum.SumElementSet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 集計項目のリスト
 * 
 */
public class ElementList implements SumElementSet {

  List<SummaryItem> list;
  
  public ElementList(SummaryItem... elements) {
    // A fixed-size list over the given items; duplicates are kept in order.
    this.list = Arrays.asList(elements);
  }
  
  public boolean contains(SummaryItem e) {
    return list.contains(e);
  }
  
  public int size() {
    return list.size();
  }
  
  public SummaryItem[] toArray() {
    return list.toArray(new SummaryItem[0]);
  }

  public Iterator<SummaryItem> iterator() {
    return list.iterator();
  }
}
