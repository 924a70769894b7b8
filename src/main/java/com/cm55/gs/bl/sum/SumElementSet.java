/*
 * The ordered elements a sales summary shows, as the summary screens iterate them;
 * com.cm55.gs.bl.summary.ElementList is the set.
 */
package com.cm55.gs.bl.sum;

import com.cm55.gs.bl.summary.SummaryItem;

/**
 * 集計要素の集合
 */
public interface SumElementSet extends Iterable<SummaryItem> {

  boolean contains(SummaryItem element);

  int size();
}
