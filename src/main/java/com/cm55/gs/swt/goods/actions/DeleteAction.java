/*
 * Menu action that deletes the selected goods after the user confirms. Each record is checked for
 * references and then cascade-deleted. Records that are referenced, or whose delete throws, are
 * counted. One summary message at the end reports how many were left.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.grid.MessageDialogs;

import org.eclipse.swt.widgets.Shell;

class DeleteAction extends ActionSupport.Action {
  DeleteAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {

    Shell shell = outer.control.getShell();
    // The prompt includes the number of selected IDs. It warns that goods already in use cannot be
    // deleted.
    boolean yes = MessageDialogs.askConfirm(shell, "こ"
        + "れ" + "ら"
        + " " + targetIdList.length
        + " " + "個"
        + "の"
        + "商品"
        + "を"
        + "削"
        + "除"
        + "し"
        + "ま"
        + "す"
        + "\n"
        + "※"
        + "既"
        + "に"
        + "使"
        + "用"
        + "さ"
        + "れ"
        + "て"
        + "い"
        + "る"
        + "場合"
        + "は"
        + "削"
        + "除"
        + "で"
        + "き"
        + "ま"
        + "せ"
        + "ん");
    if (!yes) return;

    // 問題なければ削除しよう
    Goods.GoodsStore goodsStore = outer.session.getStore(Goods.class);
    // Shared by both failure paths. For example, 5 IDs with 2 referenced and 1 throwing
    // DbException end the loop at 3.
    int unableCount = 0;
    ClassTree.ClassTreeStore treeStore = outer.session.getStore(ClassTree.class);
    for (Long id:targetIdList) {
      Goods goods = goodsStore.findById(id);
      // A non-null result from checkReferences skips the record before the tree store hears about
      // it.
      if (goods.checkReferences() != null) {
        unableCount++;
        continue;
      }
      // The tree store is notified before deleteCascade is attempted, for every record that passed
      // the reference check.
      treeStore.onRecordWillBeDeleted(goods);
      try {
        goods.deleteCascade(null);
      } catch (DbException ex) {
        unableCount++;
      }
    }
    // The summary appears only when at least one selected goods record remains undeleted.
    if (unableCount > 0) {
      MessageDialogs.showInfo(shell, ""
              + unableCount + " "
              + "個"
              + "の"
              + "商品"
              + "は"
              + "削"
              + "除"
              + "で"
              + "き"
              + "ま"
              + "せ"
              + "ん"
              + "で"
              + "し"
              + "た");
    }
  }

}
