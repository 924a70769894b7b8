/*
 * Opens the stocktake screen by creating a StocktakeListWindow.Dialog on the parent control and
 * opening it with the session.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Control;

/**
 * 棚卸画面を開く。
 */
public class StocktakeOpener {

  public static void open(Control parentControl, Session session) {
    new StocktakeListWindow.Dialog(parentControl).open(session);
  }
}
