/*
 * A non-editable text; setWidth sets its alignment (0 left, 1 center, 2 right).
 */
package com.cm55.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.cm55.ui.TextItem;

class TextLabel extends SwtWidget<Label> implements TextItem {

  /**
   * Maps the setWidth index to an SWT alignment style.
   */
  private static final int[] ALIGNS = { SWT.LEFT, SWT.CENTER, SWT.RIGHT };

  private String text;
  private int align = SWT.LEFT;

  TextLabel(String text) {
    this.text = text;
  }

  @Override
  protected Label create(Composite parent) {
    // The alignment is passed as the creation style, so one set before realize takes effect here.
    var label = new Label(parent, align);
    label.setText(text);
    return label;
  }

  @Override
  public TextItem setText(String value) {
    text = value;
    if (control != null) control.setText(value);
    return this;
  }

  @Override
  public TextItem setWidth(int index) {
    // The index must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
    align = ALIGNS[index];
    if (control != null) control.setAlignment(align);
    return this;
  }
}
