/*
 * Shows the goods whose consumption or best-before date may have passed and runs the lookup each
 * time the register tab is entered. On entry an ExpiryModel is built and loaded for the current
 * terminal's depot inside a progress dialog, then passed to the list panel. On leaving, the list
 * is cleared and the session is committed, which saves any dates changed in the grid.
 */
package com.cm55.gs.swt.register.expiry;

import com.cm55.gs.bl.inventory.ExpiryModel;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.register2.RegisterTab;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.LabeledItem;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.graphics.Font;

public class ExpiryPanel extends BasePanel implements RegisterTab {

  protected ExpiryListPanel listPanel;
  public ExpiryPanel() {
    addChildren(listPanel = new ExpiryListPanel());
    this.panelItem = new FormItem(this, new LabeledItem(null, "消費・賞味期限切れ可能性商品", listPanel.getPanelItem()));
  }

  @Override
  public void setFont(Font font) {
  }

  @Override
  public void enteringTab() {
    ExpiryModel model;
    try {
      // The model is created, given the depot and loaded inside the task, so the progress dialog
      // reports loading progress through p and returns the finished model.
      model = (ExpiryModel) new ProgressDialog(getShell(), "期限調査中", true).run((Invoker.Callback<ExpiryModel>) p -> {
        ExpiryModel m = new ExpiryModel(session);
        m.setDepot(Terminal.loadCurrent(session).getDepot());
        m.load(p);
        return m;
      });
    } catch (ProgressInfo.ProgressException e) {
      // A cancelled lookup leaves model null, which makes the list panel show zero rows.
      model = null;
    }
    
    listPanel.handle(model);
  }

  @Override
  public boolean leavingTab() {
    // The list is emptied before the commit so the grid no longer reads from the old model.
    listPanel.handle((ExpiryModel)null);
    session.commit();
    return true;
  }

  @Override
  public void setFocus() {
  }

  @Override
  public boolean acceptActive(boolean active) {
    return true;
  }

}
