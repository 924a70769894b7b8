/*
 * Opens the customer rank launcher over the action set's shell, passing the selected customer ids
 * and the set's session. The node argument is not used.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.customer.rank.CustomerRankPanel;

class RankAction extends ActionSupport.Action {

  private final CustomerActionSet actionSet;

  RankAction(CustomerActionSet actionSet, ActionSupport support, String label) {
    support.super(label);
    this.actionSet = actionSet;
  }

  /**
   * 顧客ランク
   *
   */

  @Override
  protected void execute(ClassTree.Node node, Long[] ids) {
    new CustomerRankPanel.Launcher(actionSet.control.getShell()).executeWith(actionSet.session, ids);
  }
}
