/*
 * Context menu of a table: the actions given are put on the table passed to attach, and
 * attach(null) takes them off again.
 */
package com.cm55.gs.swt.menu;

import org.eclipse.swt.widgets.Control;

/**
 * テーブルのコンテキストメニュー
 */
public class TableBinder extends ActionContextMenu {

  public TableBinder() {
  }

  public TableBinder(Object[] actions) {
    super(actions);
  }

  /** テーブルに付ける。nullなら外す */
  public void attach(Control control) {
    place(control);
  }
}
