/*
 * Menu action that opens a CarfareDialog over the owning operations' shell. It runs the dialog on
 * the selected goods IDs in that object's session.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.pricing.CarfarePanel;

class ShippingCostAction extends ActionSupport.Action {
  ShippingCostAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {
    new CarfarePanel.CarfareDialog(outer.control.getShell()).executeWith(outer.session, targetIdList);
  }

}
