/*
 * A comparator of rows that reads the database through a bound session; the sort requests of the
 * lists hand in a ChainedComparator as one.
 */
package com.cm55.gs.db.util;

import java.util.Comparator;

/**
 * データベースを参照する比較
 */
public interface DbComparator<T> extends Comparator<T> {
}
