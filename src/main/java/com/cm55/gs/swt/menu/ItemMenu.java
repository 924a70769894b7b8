/*
 * Selection menu of records, grouped into cascades by the reading of their names (the kana tree
 * that the stores build). Only the records are selectable; the group labels become cascades.
 * populate may run again to rebuild the menu.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.NamedRecord;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Shell;

/**
 * レコードの選択メニュー
 */
public class ItemMenu<T> extends TreeMenu<T> {

  protected ItemMenu(Shell shell) {
    super(shell);
  }

  /** ストアの全レコードの五十音の木からメニューを作る */
  protected void populate(Session session, NamedRecord.Store<?> store, boolean selectParent) {
    populate(session, store, store.buildTree(""), selectParent);
  }

  /** 木からメニューを作る。レコードのみ選択対象とする */
  protected void populate(Session session, Object store, TreeNodeWrapper tree, boolean selectParent) {
    populate(tree, new TreeNodeWrapper.Filter() {
      @Override
      public boolean accept(Object object) {
        return object instanceof Record;
      }
    }, selectParent);
  }
}
