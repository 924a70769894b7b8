/*
 * Right-aligned label for integers. setValue2 shows the decimal text of a value, for example -12
 * as "-12", setValue the text of any value (a price as its formatted text), and clear blanks it.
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
  
  public void setValue2(int value) {
    setText(""+value);
  }
  
  @Override
  public void setValue(Object value) {
    setText(value == null ? "" : value.toString());
  }

  public void clear() {
    setText("");
  }
  
}
