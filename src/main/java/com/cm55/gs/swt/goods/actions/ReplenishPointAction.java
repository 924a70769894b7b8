/*
 * Menu action that opens the replenish setting window for the selected goods. The window is tied
 * to the one depot returned by the session's depot store.
 */
package com.cm55.gs.swt.goods.actions;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.inventory.ReplenishSettingDialog.ReplenishInput;
import com.cm55.gs.swt.inventory.ReplenishSettingDialog.ReplenishSettingWindow;

class ReplenishPointAction extends ActionSupport.Action {
  ReplenishPointAction(GoodsOperations outer, ActionSupport as, String label) {
    as.super(label);
    this.outer = outer;
  }

  final GoodsOperations outer;

  @Override
  protected void perform(ClassTree.Node node, Long[] targetIdList) {
    Depot.DepotStore depotStore = outer.session.getStore(Depot.class);
    // The depot is looked up on every perform call, so the result reflects the store at that
    // moment.
    Depot depot = depotStore.findSingle();
    // When findSingle returns null, an info message is shown and no settings window opens.
    if (depot == null) {
      MessageDialogs.showInfo(outer.control.getShell(), "陳列対象デポ複数の場合にまだ対応していません");
      return;
    }
    // The depot and the selected IDs are passed together as one ReplenishInput, the single
    // argument the window's executeWith receives.
    ReplenishInput input = new ReplenishInput(depot, targetIdList);
    new ReplenishSettingWindow(outer.control.getShell()).executeWith(outer.session, input);
  }
}
