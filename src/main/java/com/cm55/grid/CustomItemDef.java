/*
 * Item whose control is built by the item itself; DialogBuilder hands it the parent composite and
 * the controller.
 */
package com.cm55.grid;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class CustomItemDef extends Item {
  public abstract Control createControl(DialogBuilder builder, Composite parent, Object controller);
}
