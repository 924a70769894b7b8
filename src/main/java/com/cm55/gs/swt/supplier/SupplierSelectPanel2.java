/*
 * Builds a labeled group holding a push button that shows all items, a button that pops up a
 * supplier menu, and a label beside that button. build lays the controls out through the
 * DialogBuilder, which fills the bound fields and routes clicks to showAll and selectSupplier by
 * name. createSupplierSelector must be called before selectSupplier can open the menu, because the
 * menu is only created there. Both handlers update selectedSupplier first and then call the
 * onSupplierChanged hook, which subclasses override to react to the choice.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.CustomItemDef;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.PushButtonDef;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.SupplierMenu;
import com.cm55.util.Bound;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 商品一覧を表示または選択するためのパネル・アイテム
 *
 */
public class SupplierSelectPanel2 extends CustomItemDef {

  protected String groupTitle;

  protected String allTitle;
  
  protected String supplierTitle;

  // 仕入先選択メニュー
  protected SupplierMenu supplierSelector;

  /**
   * Null means "all items"; getSelectedSupplier hands this value out unchanged.
   */
  protected Supplier selectedSupplier = null;
  
  // 商品一覧表示ボタン　無選択
  @Bound
  public Button allButton;

  // 商品一覧表示ボタン　仕入先による選択
  @Bound
  public Button supplierButton;

  // 仕入先名表示ラベル
  @Bound
  public Label supplierLabel;

  public SupplierSelectPanel2() {
    this("表示対象商品", "全商品", "仕入先ごと");
  }

  public SupplierSelectPanel2(String groupTitle, String allTitle, String supplierTitle) {
    this.groupTitle = groupTitle;
    this.allTitle = allTitle;
    this.supplierTitle = supplierTitle;
  }

  @Override
  public Control createControl(DialogBuilder builder, Composite parent, Object controller) {
    // The strings "allButton", "supplierButton" and "supplierLabel" must match the bound public
    // fields, and "showAll" and "selectSupplier" the handler method names, or the builder cannot
    // wire them.
    Control control = builder.createControl(parent, this, new LabeledItem(null, groupTitle,
      new RowItems(new Item[] { new PushButtonDef("allButton", allTitle, "showAll"),
        new RowItems(new Item[] { new ButtonItem("supplierButton", supplierTitle, "selectSupplier"),
          new SpacerItem("supplierLabel", "") }) })));
    // Starts with the all-items button selected, which matches selectedSupplier starting as null.
    allButton.setSelection(true);
    return control;
  }

  public void createSupplierSelector(Shell shell, Session conn) {
    supplierSelector = new SupplierMenu(shell, conn);
  }

  /** 全商品表示。　商品一覧表示*/
  public void showAll(SelectionEvent e) {
    supplierLabel.setText("");
    this.selectedSupplier = null;
    // The hook receives null here, the same value getSelectedSupplier now returns.
    onSupplierChanged(null);
  }

  /** 仕入先選択。　商品一覧表示 */
  public void selectSupplier(SelectionEvent e) {
    // The menu opens to the right of the supplier button; nothing changes unless the callback is
    // invoked with a choice.
    supplierSelector.show(supplierButton, SWT.RIGHT, new SelectionDialog.SelectionCallback<Supplier>() {
      public void accept(Supplier supplier) {
        // Deselects the all-items button so that only the supplier choice appears active.
        allButton.setSelection(false);
        selectedSupplier = supplier;
        onSupplierChanged(supplier);
      }
    });
  }

  /**
   * Empty by default; it is always called after selectedSupplier has already been updated.
   */
  protected void onSupplierChanged(Supplier supplier) {}

  public Supplier getSelectedSupplier() {
    return selectedSupplier;
  }

}
