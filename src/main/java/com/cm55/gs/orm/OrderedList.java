/*
 * RecordList whose default ordering sorts records by ascending getId.
 */
package com.cm55.gs.orm;

import java.util.Comparator;

/**
 * Ascending order by record id.
 *
 * @param <T> Record type.
 */
public class OrderedList<T extends Record> extends RecordList<T> {

  public OrderedList(RecordStore<? extends T> store) {
    super(store);
  }

  public Comparator<?> createDefaultComparator() {
    return idComparator;
  }
  /**
   * A single comparator shared by all instances; it returns the sign of the ID difference, so IDs
   * 5 and 9 give -4 and the result is -1.
   */
  private static Comparator<?> idComparator = new Comparator<Record> () {
    public int compare(Record r1, Record r2) {
      long r = r1.getId() - r2.getId();
      if (r < 0L) return -1;
      if (r > 0L) return 1;
      return 0;
    }};

}
