/*
 * The goods states of one customer trade as the account detail report reads them: for each trade
 * goods row, the quantity not handed over yet (still ordered, reserved, allocated or being
 * delivered). The states are those of TradeStateModel.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

/**
 * 取引の商品状態（未引渡数量）
 */
public class ClosingStateModel extends TradeStateModel {

  public ClosingStateModel(Session session, Long tradeId) {
    super(session, tradeId);
  }

  @Override
  protected TradeGoodsSlot createSlot(CustomerTradeGoods tradeGoods) {
    return new StateSlot(tradeGoods);
  }

  /** 取引商品IDのスロット。無ければnull */
  public StateSlot findSlot(Long tradeGoodsId) {
    return (StateSlot)getSlot(tradeGoodsId);
  }

  public static class StateSlot extends TradeGoodsSlot {
    StateSlot(CustomerTradeGoods tradeGoods) {
      super(tradeGoods);
    }

    /** 未引渡数量 */
    public GsQuantity getUndeliveredQuantity() {
      return getStateQuantity();
    }
  }
}
