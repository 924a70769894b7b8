/*
 * Hosts a LockStatusPanel as a ListPanel page. Activation maximizes and activates the shell, and
 * canClose always allows the page to close.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.swt.dialog2.ListPanel;
import com.cm55.gs.swt.register2.RegisterFrame;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class TracePage extends ListPanel<LockStatusPanel> {

  private static final Logger logger = LoggerFactory.getLogger(RegisterFrame.class);
  
  public TracePage() {
    super("トレース", new LockStatusPanel(), false, null);
  }
  
  @Override
  public void activate() {
    if (logger.isTraceEnabled()) logger.trace("activate");
    shell.setMaximized(true);
    shell.setActive();
  }
  
  @Override
  public boolean canClose() {
    return true;
  }
  
}
