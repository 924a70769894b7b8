/*
 * The context menu an item delegate puts on the item table: its row actions in the order given.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.gs.swt.menu.TableBinder;

/**
 * アイテムテーブルのアクション一覧
 */
public class ActionList extends TableBinder {

  public ActionList(Object[] actions) {
    super(actions);
  }
}
