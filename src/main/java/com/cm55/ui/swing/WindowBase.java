/*
 * Supplies shared behavior for frame and dialog wrappers around an AWT window, with each method
 * returning the widget cast to W so calls can chain.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Margin;
import com.cm55.ui.Shell2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.Dimension;
import java.awt.Window;

/**
 * フレームとダイアログの共通
 */
abstract class WindowBase<T extends Window, W extends Shell2> 
  extends ComponentBase<T> 
  implements Shell2<W> {
  
  private static final Logger log = LoggerFactory.getLogger(WindowBase.class);

  protected WindowBase(Margin margin) {
    this.margin = margin;
  }
  
  /**
   * The window widget is its own shell.
   */
  @Override
  public Shell2 getShell() {
    return this;
  }


  public W center() {
    // A null reference centers the window on the screen.
    component.setLocationRelativeTo(null);
    return (W)this;
  }

  public W pack() {
    // Sizes the window to its content's preferred size, so it must come after the content is
    // added.
    component.pack();
    return (W)this;
  }
  
  public W open() {
    if (log.isTraceEnabled()) log.trace("close " + getClass());
    component.setVisible(false);
    return (W)this;
  }

  public W setLocation(int width, int height) {
    component.setSize(width, height);
    return (W)this;
  }

  public Dimension getSize() {
    return component.getSize();
  }

}
