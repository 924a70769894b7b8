/*
 * Grid column whose text for each row joins the trade date and the customer name of the handler at
 * that row.
 */
package com.cm55.gs.swt.register.grid;

import com.cm55.gs.bl.closing.ReceivableModel;

class ReceiveTabDateCustomerColumn extends ReceiveTab.SizedColumn
{
  final ReceiveTab tab;

  ReceiveTabDateCustomerColumn(final ReceiveTab tab, final String title, final String sample) {
    tab.super(title, sample);
    this.tab = tab;
  }
  
  public String getText(final int row) {
    final ReceivableModel.TradeHandler handler = this.tab.handlerView.getHandler(row);
    // A full-width space (U+3000) separates the date from the name.
    return handler.getTradeDate().toString() + "\u3000" + handler.getCustomerName();
  }
}
