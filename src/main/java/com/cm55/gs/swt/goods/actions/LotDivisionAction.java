/*
 * Menu action that opens a StapleClassPanel launcher over the owning operations' shell. It runs
 * the launcher on the selected goods IDs in that object's session.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.goods.staple.StapleClassPanel;

class LotDivisionAction extends ActionSupport.Action {
  LotDivisionAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {
    new StapleClassPanel.Launcher(outer.control.getShell()).executeWith(outer.session, targetIdList);
  }

}
