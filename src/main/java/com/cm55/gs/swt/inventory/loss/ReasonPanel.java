/*
 * Lets the user pick a loss reason from a popup menu and shows the chosen reason next to the
 * button. Picking a reason stores it through setReason and then fires a ReasonAccessor event,
 * through which listeners read the reason from this panel. setReason can also be called directly
 * to preset or clear the selection without firing an event.
 */
package com.cm55.gs.swt.inventory.loss;

import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.ButtonItem;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.swt.menu.InventoryReasonMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class ReasonPanel extends BasePanel {
  
  @Bound public Button reasonButton;

  @Bound public Label2 reasonLabel;
  
  public ReasonPanel() {
    panelItem = new FormItem(this,
      new Layouts.CompositeItemBuilder(
        new ButtonItem("reasonButton", "選択", "selectReason"), 
        new LabelItem("reasonLabel", ""),
        null
      )
    );
  }

  protected InventoryReasonMenu reasonDialog;
  
  @EventHandler 
  public void selectReason(SelectionEvent e) {
    // The menu is created on first use and reused afterwards.
    if (reasonDialog == null) reasonDialog = new InventoryReasonMenu(getShell(), session);
    reasonDialog.show(reasonButton, SWT.DOWN, new SelectionDialog.SelectionCallback<LossReason>() {
      @Override public void accept(LossReason reason) {
        setReason(reason);
        dispatch(new ReasonAccessor());
      }
    });
  }
  
  protected LossReason reason;
  
  public LossReason getReason() {
    return reason;
  }
  
  public void setReason(LossReason value) {
    this.reason = value;
    if(reason == null) {
      reasonLabel.setText("");
    } else {
      reasonLabel.setText(reason.lsr_reason);
    }
  }
  
  @Override protected void initialize() {
  }
  
  /**
   * Reads the outer panel's field at call time, so it reports the current reason rather than a
   * snapshot.
   */
  public class ReasonAccessor {
    public LossReason getReason() {
      return reason;
    }
  }
}
