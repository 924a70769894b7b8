/*
 * Keeps one drag source and its data in static fields shared by every caller; store sets both,
 * clear nulls both, and the getters cast unchecked.
 */
package com.cm55.gs.swt.drag;

/**
 * ドラッグ元オブジェクトとドラッグ中のデータを一時的に保持する。
 */
public class DragContext {

  public static <T> T source() { return (T)source; }
  public static <T> T getData() { return (T)data; }
  
  private static Object source;
  private static Object data;
  
  public static void store(Object _source, Object _data)
  {
    source = _source;
    data = _data;
  }
  
  /** storeと同じ */
  public static void start(Object _source, Object _data) {
    store(_source, _data);
  }

  /** getDataと同じ */
  public static <T> T getItems() { return getData(); }
  public static <T> T getDragItems() { return getData(); }

  public static void clear() {
    source = null;
    data = null;
  }
}
