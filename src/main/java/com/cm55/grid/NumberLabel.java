/*
 * Right-aligned label for integers. setValue shows the text of any value (an int as its decimal
 * text, for example -12 as "-12", a price as its formatted text), and clear blanks it.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class NumberLabel extends LabelControl {

  @Override
  public Control createControl(Composite parent) {
    Control c = super.createControl(parent);
    ((Label)c).setAlignment(SWT.RIGHT);
    return c;
  }
  
  @Override
  public void setValue(Object value) {
    setText(value == null ? "" : value.toString());
  }

  public void clear() {
    setText("");
  }
  
}
