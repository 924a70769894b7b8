/*
 * Item that yields several controls at once, each placed in its own cell by the enclosing layout.
 */
package com.cm55.grid;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class ArrayItemDef extends Item {
  public abstract Control[] createControls(DialogBuilder builder, Composite parent, Object controller);
}
