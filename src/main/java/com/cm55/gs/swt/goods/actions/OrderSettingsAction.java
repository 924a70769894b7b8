/*
 * Menu action that opens a FillSettingDialog from the inventory panels over the owning operations'
 * shell. It runs the dialog on the selected goods IDs in that session.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.inventory.FillSettingPanel;

class OrderSettingsAction extends ActionSupport.Action {
  OrderSettingsAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {
    new FillSettingPanel.FillSettingDialog(outer.control.getShell()).executeWith(outer.session, targetIdList);
  }

}
