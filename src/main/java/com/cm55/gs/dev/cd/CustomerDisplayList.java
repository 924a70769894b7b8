/*
 * Fans every customer-display event out to each display it holds, in the order they were added, so
 * callers treat several displays as one. The factory builds it with two displays, and addDisplay
 * can append more later. Each display is called in turn, so an exception from one display stops
 * delivery to the displays after it.
 */
package com.cm55.gs.dev.cd;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;

import java.util.ArrayList;
import java.util.List;

public class CustomerDisplayList implements CustomerDisplay {

  /**
   * Duplicates are kept, so a display added twice receives each event twice. A null entry fails at
   * the first event.
   */
  private List<CustomerDisplay> list = new ArrayList<>();
  
  public CustomerDisplayList(CustomerDisplay...cds) {
    for (CustomerDisplay cd: cds) this.list.add(cd);
  }
  
  public void addDisplay(CustomerDisplay cd) {
    this.list.add(cd);
  }
  
  @Override
  public void onPayment(GsMoney payPrice) {
    for (CustomerDisplay cd: list) cd.onPayment(payPrice);
  }

  @Override
  public void onGoodsSold(GsMoney payPrice, Goods goods, GsQuantity quantity, GsPrice sellPrice) {
    for (CustomerDisplay cd: list) cd.onGoodsSold(payPrice, goods, quantity, sellPrice);
  }

  @Override
  public void onItemDeleted(GsMoney payPrice, GsPrice deletePrice) {
    for (CustomerDisplay cd: list) cd.onItemDeleted(payPrice, deletePrice);
  }

  @Override
  public void onFreeItem(GsMoney payPrice, String name, String yomi, GsPrice price) {
    for (CustomerDisplay cd: list) cd.onFreeItem(payPrice, name, yomi, price);
  }

  @Override
  public void onDiscountRate(GsMoney payPrice, int discountPercent, GsPrice discountPrice) {
    for (CustomerDisplay cd: list) cd.onDiscountRate(payPrice, discountPercent, discountPrice);
  }

  @Override
  public void onDiscountPrice(GsMoney payPrice, GsPrice discountPrice) {
    for (CustomerDisplay cd: list) cd.onDiscountPrice(payPrice, discountPrice);
  }

  @Override
  public void onCashTrade(GsMoney deposit, GsMoney change) {
    for (CustomerDisplay cd: list) cd.onCashTrade(deposit, change);
  }

  @Override
  public void clear() {
    for (CustomerDisplay cd: list) cd.clear();
  }

  @Override
  public void close() {
    // If one close throws, the displays after it in the list are not closed.
    for (CustomerDisplay cd: list) cd.close();    
  }

}
