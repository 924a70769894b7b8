/*
 * Custom control whose widget is a ClickableCanvas on the given parent, kept in container for
 * subclasses.
 */
package com.cm55.grid;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * View
 */
public class ViewControl extends CustomControl {

  protected ClickableCanvas container;
  
  @Override
  public Control createControl(Composite parent) {
    container = new ClickableCanvas(parent);
    return container;
  }
}
