/*
 * A push button. A click is dispatched to the listeners as a ControlRef carrying this button;
 * subclasses set their caption with setText and register their own handler by name.
 */
package com.cm55.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import com.cm55.ui.ControlRef;

public class Button extends SwtWidget<org.eclipse.swt.widgets.Button> implements com.cm55.ui.Button {

  private String text = "";

  public Button() {
  }

  public Button(String text, Object target, String methodName) {
    this.text = text;
    addListener(ControlRef.class, target, methodName);
  }

  public void setText(String text) {
    this.text = text;
    if (control != null) control.setText(text);
  }

  @Override
  protected org.eclipse.swt.widgets.Button create(Composite parent) {
    var button = new org.eclipse.swt.widgets.Button(parent, SWT.PUSH);
    button.setText(text);
    button.addListener(SWT.Selection, e -> dispatch(new ControlRef(this)));
    return button;
  }
}
