/*
 * The order rows of the assumed order screen (仮注): one CustomerRow for each customer goods state
 * still in ASSUMED_ORDER among the valid trades, ordered from the goods' main supplier with the
 * state's quantity. Rows without a main supplier stay in the list and are skipped by
 * createOrders, which turns each ordered state into RESERVED with an order chain.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.bl.supplier.OrderBuilder;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus;
import com.cm55.gs.orm.Session;

/**
 * 仮注の発注行
 */
public class ClosingOrderBuilder extends OrderBuilder {

  public ClosingOrderBuilder(Session session) {
    super(session);
    CustomerGoodsState.CustomerGoodsStateStore stateStore = session.getRelated(CustomerGoodsState.class);
    CustomerGoodsState[] states = stateStore.getRecordsByQuery(null,
        "select S.f_id from gs_cust_goods_state S"
        + " left outer join gs_cust_trade T on T.f_id=S.cgs_cust_trade_id"
        + " where S.cgs_state=? and T.ctd_valid=1 order by S.f_id",
        new Object[] { GoodsStatus.ASSUMED_ORDER.ordinal() });
    for (CustomerGoodsState state: states) {
      if (state.cgs_quantity.isZero()) continue;
      addRow(new CustomerRow(state.tradeGoods().getGoods().getMainSupplier(), state.tradeGoods(), state.cgs_quantity));
    }
  }

  @Override
  public CustomerRow getRow(int row) {
    return (CustomerRow)super.getRow(row);
  }
}
