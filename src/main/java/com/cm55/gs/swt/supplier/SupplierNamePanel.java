/*
 * Shows a supplier's name next to a button that opens a view dialog for that supplier. setSupplier
 * updates the label, the button state and the stored supplier together. The button stays disabled
 * until a non-null supplier is set, so showSupplier only runs while one is held.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 仕入先名パネル。
 */
public class SupplierNamePanel extends BasePanel {

  @Bound
  public Label2 nameLabel;

  @Bound
  public Button showButton;

  protected Supplier supplier;
  
  public SupplierNamePanel() {
    panelItem = new FormItem(this,
      new Layouts.CompositeItemBuilder(null,
        new LabelItem("nameLabel", ""),
        new ButtonItem("showButton", "表示", "showSupplier")
      )
    );
  }

  private final void setup() {}
  
  @Override
  protected void initialize() {
    // Disabled at start because no supplier has been set yet.
    showButton.setEnabled(false);
  }

  ////////////////////////////////////////////////////////////////////////

  /** 仕入先を表示 */
  @EventHandler
  public void showSupplier(SelectionEvent e) {
    assert supplier != null;

    // Opens the dialog with this panel's session and the currently held supplier.
    new SupplierWithGroupBase.SupplierWithGroupViewDialog(getShell()).open(session, supplier);
  }

  public void setSupplier(Supplier supp) {
    // Null clears the name and disables the button, so the dialog cannot be opened without a
    // supplier.
    if (supp == null) {
      nameLabel.setText("");
      showButton.setEnabled(false);
    } else {
      nameLabel.setText(supp.getName());
      showButton.setEnabled(true);
    }
    supplier = supp;
  }
  
  public Supplier getSupplier() {
    return supplier;
  }
}
