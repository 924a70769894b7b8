/*
 * The receivable left on a customer trade if goods are returned: sales less what was returned,
 * is being returned and was received; a remainder under ten yen counts as nothing.
 */
package com.cm55.gs.db.customer;

import static org.junit.Assert.*;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;

import org.junit.Test;

public class CustomerTradeTest {

  @Test
  public void receivableAfterReturnsAndReceipts() {
    CustomerTrade trade = new CustomerTrade();
    trade.ctd_sales_price = new GsMoney(1000);
    trade.ctd_returned_amount = new GsPrice(200);
    trade.ctd_received_amount = new GsMoney(300);
    assertEquals(400, trade.getReceivableMoneyIfReturning(new GsPrice(100)).toInteger().intValue());
    assertEquals(500, trade.getReceivableMoneyIfReturning(new GsPrice(0)).toInteger().intValue());
    assertTrue(trade.getReceivableMoneyIfReturning(new GsPrice(491)).isZero());
  }
}
