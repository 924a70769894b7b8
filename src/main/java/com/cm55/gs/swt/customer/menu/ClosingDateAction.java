/*
 * Opens the closing-day dialog over the action set's shell for the selected customer ids.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.customer.CustomerClosingDayPanel;

/**
 * 締日設定
 *
 */
class ClosingDateAction extends ActionSupport.Action {

  private final CustomerActionSet actionSet;

  ClosingDateAction(CustomerActionSet actionSet, ActionSupport support, String label) {
    // The qualified super call ties this inner Action to the supplied ActionSupport instance.
    support.super(label);
    this.actionSet = actionSet;
  }

  @Override
  protected void execute(ClassTree.Node node, Long[] ids) {
    new CustomerClosingDayPanel.ClosingDayDialog(actionSet.control.getShell()).executeWith(actionSet.session, ids);
   }
}
