/*
 * Keeps a list of listener objects without duplicates, and hands out a typed array copy for
 * notification.
 */
package com.cm55.third.phl.screen;

import java.util.ArrayList;

public class ListenerSupport {

  protected ArrayList<Object> listeners = new ArrayList<>();

  public void addListener(Object listener) {
    // Duplicate registration, judged by equals, is ignored.
    if (listeners.indexOf(listener) >= 0) return;
    listeners.add(listener);
  }

  public void removeListener(Object listener) {
    int ix = listeners.indexOf(listener);
    if (ix >= 0) listeners.remove(ix);
  }

  /**
   * リスナーをarray化する。引数が正しくないなら実行時例外になる。
   */
  protected <T> T[] listenerArray(T[]ignore) {
    // Throws ArrayStoreException if any listener is not of the array's element type.
    return listeners.toArray(ignore);
  }

}
