/*
 * Offers every CustomerTrade.TradeState constant, in declaration order, for selection, with each
 * constant labelled by its desc text.
 */
package com.cm55.gs.swt.estimate;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

public class StatusChooser extends ObjectListBase<CustomerTrade.TradeState> {
  StatusChooser() {
    super("状態選択");
  }
  
  @Override
  protected void loadItems() {
    this.objects = CustomerTrade.TradeState.values();
    this.labels = new Converter<CustomerTrade.TradeState, String>(String.class) {
      public String convert(CustomerTrade.TradeState t) {
        return t.desc;
      }}.toTypedArray(objects);
  }
}
