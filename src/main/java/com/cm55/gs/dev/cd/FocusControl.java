/*
 * Callback that returns keyboard focus; it is passed on to the simulator panel.
 */
package com.cm55.gs.dev.cd;

public interface FocusControl {
  void setFocus();
}
