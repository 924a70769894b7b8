/*
 * Shows a percentage as a bar ranging from 0 to 100, with its value painted as text. The bar is
 * created once, and realize returns that same instance.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Canvas;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import javax.swing.JProgressBar;

public class ProgressWidget extends SwingWidget<JProgressBar> implements Canvas {
  private static final Logger log = LoggerFactory.getLogger(ProgressWidget.class);

  public ProgressWidget() {
    component = new JProgressBar(0, 100);
    component.setStringPainted(true);
  }

  public void setProgress(int percent) {
    component.setValue(percent);
  }



  @Override
  public JProgressBar realize() {
    return component;
  }

}
