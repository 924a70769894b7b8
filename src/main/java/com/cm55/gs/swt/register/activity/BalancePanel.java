/*
 * A register tab that shows a labelled BalanceGridPanel. Entering the tab rebuilds the balances.
 * Leaving and activation are always allowed, and font and focus requests are ignored.
 */
package com.cm55.gs.swt.register.activity;

import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.RegisterTab;

import org.eclipse.swt.graphics.Font;

/**
 * レジ残高パネル。
 */
public class BalancePanel extends BasePanel implements RegisterTab {

  protected BalanceGridPanel balancePanel;

  public BalancePanel() {
    addChildren(balancePanel = new BalanceGridPanel());
    panelItem = new FormItem(this, new LabeledItem(null, "レジ残高", balancePanel.getPanelItem()));
  }

  @Override
  protected void initialize() {}

  public void enteringTab() {
    // This is the call that creates the grid's data; without it the balance grid has no model to
    // read.
    balancePanel.reset();
  }

  public boolean leavingTab() {
    return true;
  }

  public boolean acceptActive(boolean active) {
    return true;
  }


  public void setFont(Font font) {
  }

  public void setFocus() {
  }

}
