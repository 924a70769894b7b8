/*
 * A customer display that shows nothing. Each event is only written to the trace log, and only
 * when trace logging is enabled. The factory returns it when a selection has no usable device
 * configuration, so callers can always send events without checking whether a real display exists.
 * It holds no device, so clear and close have nothing to release.
 */
package com.cm55.gs.dev.cd;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

/**
 * トレースのみ
 */
public class TraceCustomerDisplay implements CustomerDisplay {

  private static final Logger log = LoggerFactory.getLogger(TraceCustomerDisplay.class);
  
  @Override
  public void onPayment(GsMoney payPrice) {
    if (log.isTraceEnabled()) log.trace("payment " + payPrice);
  }

  @Override
  public void onGoodsSold(GsMoney payPrice, Goods goods, GsQuantity quantity, GsPrice sellPrice) {
    // goods.getYomi() runs only inside the trace check, so a null goods object causes a failure
    // only when tracing is on.
    if (log.isTraceEnabled()) log.trace("goods " + payPrice + ", " + goods.getYomi() + ", " + quantity + ", " + sellPrice);
  }

  @Override
  public void onItemDeleted(GsMoney payPrice, GsPrice deletePrice) {
    if (log.isTraceEnabled()) log.trace("deleted " + payPrice + ", " + deletePrice);
  }

  @Override
  public void onFreeItem(GsMoney payPrice, String name, String yomi, GsPrice price) {
    if (log.isTraceEnabled()) log.trace("freeItem " + payPrice + ", " + name + ", " + yomi +", " + price);
  }

  @Override
  public void onDiscountRate(GsMoney payPrice, int discountPercent, GsPrice discountPrice) {
    if (log.isTraceEnabled()) log.trace("discountRate " + payPrice + ", " + discountPercent + ", " + discountPrice);
  }

  @Override
  public void onDiscountPrice(GsMoney payPrice, GsPrice discountPrice) {
    if (log.isTraceEnabled()) log.trace("discountPrie " + payPrice + ", " + discountPrice);
  }

  @Override
  public void onCashTrade(GsMoney deposit, GsMoney change) {
    if (log.isTraceEnabled()) log.trace("cashTrade " + deposit + ", " + change);
  }

  @Override
  public void clear() {
    // No screen state is kept, so clearing only logs.
    if (log.isTraceEnabled()) log.trace("clear");
  }

  @Override
  public void close() {
    if (log.isTraceEnabled()) log.trace("close");
  }

}
