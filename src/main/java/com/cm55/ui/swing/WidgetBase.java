/*
 * Root of the widget tree: every widget keeps a parent link and an EventBus for dispatch, and
 * realize builds its Swing component. getShell and getComponent climb the parent chain until a
 * widget that overrides them answers, as WindowFrame does for getComponent.
 */
package com.cm55.ui.swing;

import java.awt.Component;

import com.cm55.ui.Item;
import com.cm55.ui.Shell2;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * ウィジェット基底
 */
public abstract class WidgetBase<T extends Component> extends EventBus implements Item {

  private static final Logger log = LoggerFactory.getLogger(WidgetBase.class);

  /** 親 */
  protected WidgetBase parent;
  
  protected void setParent(WidgetBase parent) {
    this.parent = parent;
  }

  public Shell2 getShell() {
    // The parent must be set first; containers set it in their constructors or, in WindowFrame, in
    // setContent.
    return parent.getShell();
  }
  
  public Item getParent() {
    return parent;
  }

  /**
   * 包含Window
   */
  public Component getComponent() {

    if (log.isTraceEnabled()) log.trace("getComponent this:"+getClass());
    return parent.getComponent();    
  }

  protected abstract T realize();
  
}
