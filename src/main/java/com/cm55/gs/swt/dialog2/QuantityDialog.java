/*
 * Specializes ValueInputDialog for GsQuantity, passing its class so that pressing Return builds
 * GsQuantity values.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.gs.db.value.GsQuantity;

import org.eclipse.swt.widgets.Control;

public class QuantityDialog extends ValueInputDialog<GsQuantity> {
  public QuantityDialog(Control parentControl, String title) {
  	super(parentControl, title, GsQuantity.class);
  }
}
