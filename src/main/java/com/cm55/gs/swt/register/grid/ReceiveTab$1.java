/*
 * Grid column that shows each trade's reconciled amount as an integer, read from the handler at
 * that row.
 */
package com.cm55.gs.swt.register.grid;

class ReceiveTab$1 extends ReceiveTab.IntColumn
{
  final ReceiveTab tab;

  ReceiveTab$1(final ReceiveTab tab, final String title, final String sample)
  {
    tab.super(title, sample);
    this.tab = tab;
  }
  
  int rowValue(final int row) {
    return this.tab.handlerView.getHandler(row).getReconciled().toInteger();
  }
}
