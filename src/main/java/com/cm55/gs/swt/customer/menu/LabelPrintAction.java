/*
 * Opens the label print dialog over the action set's shell for the selected customer ids. It
 * passes false as the dialog's second constructor argument.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.label.CustomerLabelPrintPanel;

class LabelPrintAction extends ActionSupport.Action {

  private final CustomerActionSet actionSet;

  LabelPrintAction(CustomerActionSet actionSet, ActionSupport support, String label) {
    support.super(label);
    this.actionSet = actionSet;
  }

  @Override
  protected void execute(ClassTree.Node node, Long[] ids) {
    // ラベル印刷ダイアログを開く
    new CustomerLabelPrintPanel.CustomerLabelPrintDialog(actionSet.control.getShell(), false).open(actionSet.session, ids);
  }


}
