/*
 * Menu action that opens a LabelPrintWindow over the operations' shell, with false as its second
 * argument. It prints labels for the selected goods IDs using the operations' session.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.label.GoodsLabelPrint;

class LabelPrintAction extends ActionSupport.Action {
  LabelPrintAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {
    new GoodsLabelPrint.LabelPrintWindow(outer.control.getShell(), false).printByIds(outer.session, targetIdList);
  }

}
