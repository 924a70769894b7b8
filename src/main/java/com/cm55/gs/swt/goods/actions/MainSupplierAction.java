package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.supplier.mainsupplier.MainSupplierPanel;

class MainSupplierAction extends ActionSupport.Action {
  MainSupplierAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {
    new MainSupplierPanel.MainSupplierDialog(outer.control.getShell()).open(outer.Queries, targetIdList);
  }

}
