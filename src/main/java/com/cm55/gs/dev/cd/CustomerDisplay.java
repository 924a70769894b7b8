/*
 * Receives point-of-sale events to show to the customer. Most events carry payPrice, the amount
 * currently to pay, which the DMD implementation redraws as its second row. clear blanks the
 * display and close releases the device.
 */
package com.cm55.gs.dev.cd;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;

/**
 * カスタマーディスプレイ定義
 */
public interface CustomerDisplay {

  void onPayment(GsMoney payPrice);

  void onGoodsSold(GsMoney payPrice, Goods goods, GsQuantity quantity, GsPrice sellPrice);

  void onItemDeleted(GsMoney payPrice, GsPrice deletePrice);

  void onFreeItem(GsMoney payPrice, String name, String yomi, GsPrice price);

  void onDiscountRate(GsMoney payPrice, int discountPercent, GsPrice discountPrice);

  void onDiscountPrice(GsMoney payPrice, GsPrice discountPrice);

  void onCashTrade(GsMoney deposit, GsMoney change);

  void clear();

  void close();

}
