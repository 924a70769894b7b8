/*
 * Base for widgets backed by one Swing component, which each subclass constructor stores in
 * component. Enabled and visible state are read and written directly on that component, while
 * layout and redraw do nothing and isModified always reports false.
 */
package com.cm55.ui.swing;

import java.awt.Component;

import com.cm55.ui.Control2;

public abstract class SwingWidget<T extends Component> extends WidgetBase<T> implements Control2 {

  protected T component;
  
  /**
   * Swingでは特に何もしない
   */
  @Override
  public void layout() {
    
  }
  
  /**
   * コントロールを取得する
   */
  @Override
  public <C>C getControl() {
    // Unchecked cast to whatever type the caller expects; a mismatch fails with ClassCastException
    // where the result is assigned.
    return (C) component;
  }

  /**
   * Enableを設定する。
   */
  @Override
  public void setEnabled(boolean value) {
    component.setEnabled(value);
  }

  /**
   * Enabledかどうかを返す
   */
  @Override
  public boolean isEnabled() {
    return component.isEnabled();
  }

  @Override
  public boolean isModified() {
    return false;
  }

  /**
   * 可視かどうかを返す 
   */
  @Override
  public boolean isVisible() {
    return component.isVisible();
  }

  @Override
  public void redraw() {

  }

}
