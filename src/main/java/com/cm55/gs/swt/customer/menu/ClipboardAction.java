/*
 * Appends the selected customer ids to the CustomerClipList returned by getInstance, using the
 * action set's session. No dialog is shown.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.clip.CustomerClipList;

class ClipboardAction extends ActionSupport.Action {

    private final CustomerActionSet actionSet;

    ClipboardAction(CustomerActionSet actionSet, ActionSupport support, String label) {
        support.super(label);
        this.actionSet = actionSet;
    }

  /**
   * クリップボードへ追加
   */
  @Override
  protected void execute(ClassTree.Node node, Long[] ids) {
    CustomerClipList.getInstance().addRecords(actionSet.session, ids);
  }
}
