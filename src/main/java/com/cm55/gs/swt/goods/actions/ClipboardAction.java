/*
 * Menu action that hands the selected goods IDs, along with the owning GoodsOperations' session,
 * to the shared GoodsClipboard instance so they are added to the clipboard.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.classtree.ActionSupport;

class ClipboardAction extends ActionSupport.Action {
  ClipboardAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {
    GoodsClipboard.getInstance().addRecords(outer.session, targetIdList);
  }

}
