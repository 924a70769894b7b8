/*
 * Search tab specialized to goods. Its constructors pass straight through, and createTask builds a
 * new GoodsSearchWindow on the given parent control.
 */
package com.cm55.gs.swt.goods;

import org.eclipse.swt.widgets.Control;

public class HistoryTab extends com.cm55.gs.swt.SearchPanel<com.cm55.gs.swt.goods.GoodsPicker.GoodsSearchWindow> {

  public HistoryTab() {super();}
  
  public HistoryTab(String title) {super(title);}
  
  @Override protected com.cm55.gs.swt.goods.GoodsPicker.GoodsSearchWindow createTask(Control parentControl) {
    return new com.cm55.gs.swt.goods.GoodsPicker.GoodsSearchWindow(parentControl);
  }

}
