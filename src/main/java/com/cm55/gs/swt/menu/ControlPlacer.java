/*
 * Something that attaches itself (a context menu) to a control; place(null) detaches it.
 */
package com.cm55.gs.swt.menu;

import org.eclipse.swt.widgets.Control;

/**
 * コントロールに配置されるもの
 */
public abstract class ControlPlacer {

  /** コントロールに配置する。nullなら外す */
  public abstract void place(Control control);
}
