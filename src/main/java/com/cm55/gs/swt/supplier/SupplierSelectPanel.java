/*
 * Compact supplier picker. It has an optional "none" toggle, a button that pops up a SupplierMenu,
 * a label with the chosen name, and a button that opens a read-only supplier dialog. The current
 * choice is kept in selectedSupplier. User choices through the none button or the popup dispatch a
 * SelectedSupplierHolder event. setSupplier updates the display without dispatching. When the
 * panel is built without the none option, noneButton stays null, and every use of it checks for
 * that.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.SupplierMenu;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SupplierSelectPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(SupplierSelectPanel.class);
  
  /** noneButtonは不要な場合がある */
  @Bound
  public Button noneButton;
  
  @Bound
  public Button selectButton;
  
  @Bound
  public Label2 nameLabel;
  
  /**
   * This is created in initialize from the shell and session, so supplierSelection works only
   * after initialization.
   */
  protected SupplierMenu supplierSearch;
  
  @Bound
  public Button showButton;
  
  /** 
   * 選択された仕入先
   */
  protected Supplier selectedSupplier;

  public SupplierSelectPanel() {
    this(null);
  }
  
  public SupplierSelectPanel(String label) {
    this(true, label);
  }
  
  public SupplierSelectPanel(boolean hasNone) {
    this(hasNone, null);
  }

  public SupplierSelectPanel(boolean hasNone, String label) {
    Item noneItem = new ButtonItem2("noneButton", "指定無し", "noneSelection");
    // A null item leaves the none button out of the layout, so the bound noneButton field remains
    // null.
    if (!hasNone) noneItem = null;
    Item item = new Layouts.CompositeItemBuilder(
      noneItem,
      new Layouts.CompositeItemBuilder(
        new ButtonItem("selectButton", "仕入先選択", "supplierSelection"),
        new LabelItem("nameLabel", ""),
        new ButtonItem("showButton", "表示", "showSupplier")
      ),
      null
    );
    if (label != null) item = new LabeledItem(null, label, item);
    panelItem = new FormItem(this, item);
  }

  @Override
  protected void initialize() {
    supplierSearch = new SupplierMenu(getShell(), session);
    // The panel starts with nothing chosen, so "none" is pressed and the show button is disabled.
    if (noneButton != null) noneButton.setSelection(true);
    showButton.setEnabled(false);
  }
  
  @EventHandler
  public void noneSelection(SelectionEvent e) {
    // The none button behaves like a toggle. Clicking it while pressed would unpress it, so it is
    // pressed again and nothing changes. Only pressing it from the unpressed state clears the
    // supplier.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    nameLabel.setText("");
    showButton.setEnabled(false);
    selectedSupplier = null;
    changed();
  }
  
  @EventHandler
  public void supplierSelection(SelectionEvent e) {
    supplierSearch.show(selectButton, SWT.RIGHT, new SelectionDialog.SelectionCallback<Supplier>() {
      @Override
      public void accept(Supplier supp) {
        // A null callback value means the popup closed without a choice, so the current selection
        // and display are kept.
        if (supp == null) return;
        if (noneButton != null) noneButton.setSelection(false);
        nameLabel.setText(supp.getName());
        showButton.setEnabled(true);
        selectedSupplier = supp;
        changed();
      }
    });
  }
  
  protected void changed() {
    // Listeners receive the current choice wrapped in a SelectedSupplierHolder. The supplier is
    // null when "none" was chosen.
    dispatch(new SelectedSupplierHolder(selectedSupplier));
  }
  
  @EventHandler
  public void showSupplier(SelectionEvent e) {
    // The show button is enabled only while a supplier is selected, so this handler expects one.
    assert selectedSupplier != null;
    new SupplierWithGroupBase.SupplierWithGroupViewDialog(getShell()).open(session, selectedSupplier);
    
  }
  
  /**
   * This sets the choice and the display without dispatching a change event, and presses or
   * releases "none" to match.
   */
  public void setSupplier(Supplier supp) {
    this.selectedSupplier = supp;
    if (supp == null) {
      nameLabel.setText("");
      showButton.setEnabled(false);
      if (noneButton != null) noneButton.setSelection(true);
    } else {
      if (noneButton != null) noneButton.setSelection(false);
      nameLabel.setText(supp.getName());
      showButton.setEnabled(true);
    }
  }
  
  public Supplier getSupplier() {
    return selectedSupplier;
  }
  
  public Long getSupplierId() {
    Long id = null;
    if (selectedSupplier != null) id = selectedSupplier.f_id;
    if (log.isTraceEnabled()) log.trace("getSupplierId "+id);
    return id;
  }
  
  
  /**
   * 仕入先が選択された
   */
  public static class SelectedSupplierHolder {
    public Supplier supplier;
    protected SelectedSupplierHolder(Supplier supplier) {
      this.supplier = supplier;
    }
  }

  @Override
  protected void applyEnabled() {
    // The show button is left out here, because its state follows whether a supplier is selected.
    if (noneButton != null) noneButton.setEnabled(enabled);
    selectButton.setEnabled(enabled);
    
  }  
}
