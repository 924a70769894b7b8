/*
 * Defines what every register tab provides: its layout item, setup with a session and shell, font
 * changes, focus, and hooks for being entered, left or activated.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.Item;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Shell;

public interface RegisterTab {

  public Item getPanelItem();
  
  public void init(Session s, Shell shell);
  public void setFont(Font font);  
  
  public void enteringTab();
  public boolean leavingTab();
  public boolean acceptActive(boolean o);
  
  public void setFocus();  
}
