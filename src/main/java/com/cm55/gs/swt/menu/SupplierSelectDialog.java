/*
 * The supplier selection dialog under the name the order, bargain and cash-buying screens use;
 * it is SupplierSelectionDialog.
 */
package com.cm55.gs.swt.menu;

import org.eclipse.swt.widgets.Control;

public class SupplierSelectDialog extends SupplierSelectionDialog {
  public SupplierSelectDialog(Control ctrl, String title, String label, String message) {
    super(ctrl, title, label, message);
  }
}
