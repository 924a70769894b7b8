/*
 * Operations on one goods of a class-tree list (ListView.addAction): detailAction shows the
 * goods' basic information read-only, editAction locks the goods and opens the goods editor.
 */
package com.cm55.gs.swt.goods.action;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.goods.GoodsBasicPanel;
import com.cm55.gs.swt.goods.GoodsEditTabs;

import org.eclipse.swt.widgets.Shell;

/**
 * 商品一つに対する操作
 */
public abstract class GoodsAction extends ListView.ItemAction {

  protected GoodsAction(String label) {
    super(label);
  }

  /**
   * Turns the list row's id into a Goods through the goods store. When getRecord gives null for
   * that id, no window opens.
   */
  @Override
  protected void perform(Shell shell, Session session, Long id) {
    Goods.GoodsStore store = session.getStore(Goods.class);
    Goods goods = store.getRecord(id);
    if (goods == null) return;
    perform(shell, session, goods);
  }

  /**
   * Subclasses receive only a goods record that the store actually returned, never null.
   */
  protected abstract void perform(Shell shell, Session session, Goods goods);

  /** 商品詳細 */
  public static GoodsAction detailAction() {
    return new GoodsAction("商品詳細") {
      @Override
      protected void perform(Shell shell, Session session, Goods goods) {
        // Shows the goods item in the basic-information tab dialog.
        new GoodsBasicPanel.BasicInfoTab(shell).open(session, goods);
      }
    };
  }

  /** 商品編集 */
  public static GoodsAction editAction() {
    return new GoodsAction("商品編集") {
      @Override
      protected void perform(Shell shell, Session session, Goods goods) {
        // The editor opens only after AccessChecker.lockRecord succeeds for this goods record;
        // otherwise nothing happens.
        if (!AccessChecker.lockRecord(shell, goods)) return;
        // The edit window is given the record's id rather than the loaded object.
        new GoodsEditTabs.EditWindow(shell).edit(session, goods.f_id);
      }
    };
  }
}
