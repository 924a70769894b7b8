/*
 * Development action, listed only under the debug flag. It prints the count of all class tree
 * records in the session's store to standard output, then shows an info dialog saying it is for
 * development.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.grid.MessageDialogs;

class DevAction extends ActionSupport.Action {
  DevAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {
    ClassTree.ClassTreeStore cts = outer.session.getStore(ClassTree.class);
    System.out.println(cts.getAll(null).length);
    MessageDialogs.showInfo(outer.control.getShell(), "開発用です");
  }
}
