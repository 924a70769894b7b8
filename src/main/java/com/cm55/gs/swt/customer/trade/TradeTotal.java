/*
 * Sums tax-inclusive sales, pre-tax sales and gross profit for TradeListView's title. One instance
 * is built per queried trade and added with accumulate into a total that starts at zero.
 * getGrossProfitRate returns total profit times 100 divided by pre-tax sales, e.g. 300 and 1200
 * give 25.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsValue;

class TradeTotal {

  GsMoney incTotal;
  GsPrice excTotal;
  GsPrice grossProfit;
  final TradeListView listView;

  GsValue<?> getGrossProfitRate() {
    return grossProfit.multiply(100).divide(excTotal.getNumber());
  }

  TradeTotal(TradeListView listView) {
    this.listView = listView;
    incTotal = GsMoney.ZERO;
    excTotal = GsPrice.ZERO;
    grossProfit = GsPrice.ZERO;
  }

  /**
   * The zero values assigned first are overwritten at once by the arguments.
   */
  TradeTotal(TradeListView listView, GsMoney salesPriceInc, GsPrice salesPriceExc, GsPrice grossProfit) {
    this.listView = listView;
    incTotal = GsMoney.ZERO;
    excTotal = GsPrice.ZERO;
    this.grossProfit = GsPrice.ZERO;
    this.incTotal = salesPriceInc;
    this.excTotal = salesPriceExc;
    this.grossProfit = grossProfit;
  }

  /**
   * Each add returns the sum, which is stored back in this total; the argument is only read.
   */
  void accumulate(TradeTotal that) {
    this.incTotal = this.incTotal.add(that.incTotal);
    this.excTotal = this.excTotal.add(that.excTotal);
    this.grossProfit = this.grossProfit.add(that.grossProfit);
  }

  @Override
  public String toString() {
    // Builds the string through getGrossProfitRate, so every trace log line also runs that
    // division.
    return "inc:" + incTotal + ",profit:" + grossProfit + ",rate:" + getGrossProfitRate() + ",exc:" + excTotal;
  }
}
