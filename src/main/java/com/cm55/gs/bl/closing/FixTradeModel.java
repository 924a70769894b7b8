/*
 * The trade cost repair list of one goods: the goods lines of its valid trades whose cost differs
 * from the cost the goods has on the trade date (purchase price plus carfare where the line names
 * its own purchase price, as TradeModel sets it). fix() writes that cost into the line, recomputes
 * the line's and the trade's gross profit and stores both.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 取引原価修正モデル
 */
public class FixTradeModel {

  private final Session session;

  private final List<Row> rows = new ArrayList<>();

  public FixTradeModel(Session session) {
    this.session = session;
  }

  /** 商品を設定し、原価の異なる取引行を集める */
  public void setGoods(Goods goods) {
    rows.clear();
    CustomerTradeGoods.CustomerTradeGoodsStore store = session.getRelated(CustomerTradeGoods.class);
    CustomerTradeGoods[] lines = store.getRecordsByQuery(null,
        "select G.f_id from gs_cust_trade_goods G"
        + " left outer join gs_cust_trade C on C.f_id=G.ctg_cust_trade_id"
        + " where C.ctd_valid=1 and G.ctg_goods_id=? order by G.f_id",
        new Object[] { goods.f_id });
    PriceSlot.PriceSlotDao priceSlotStore = session.getRelated(PriceSlot.class);
    for (CustomerTradeGoods line: lines) {
      EDate date = line.getCustomerTrade().getTrace().trc_date;
      GsPrice cost;
      if (line.ctg_purchase_price != null) {
        cost = line.ctg_purchase_price.add(priceSlotStore.valueOfKind(goods, PriceKind.Carfare, date).getBody());
      } else {
        cost = priceSlotStore.valueOn(goods, date).getBody();
      }
      if (!cost.equals(line.ctg_cost_price)) rows.add(new Row(line, cost));
    }
  }

  public int size() {
    return rows.size();
  }

  public Row getRow(int index) {
    return rows.get(index);
  }

  /** 原価の異なる取引商品行 */
  public static class Row {
    public final CustomerTradeGoods tradeGoods;
    /** 販売時原価 */
    public final GsPrice tradeCost;
    /** 設定原価 */
    public final GsPrice goodsCost;

    private boolean fixed;

    Row(CustomerTradeGoods tradeGoods, GsPrice goodsCost) {
      this.tradeGoods = tradeGoods;
      this.tradeCost = tradeGoods.ctg_cost_price;
      this.goodsCost = goodsCost;
    }

    public boolean hasDifference() {
      return !goodsCost.equals(tradeGoods.ctg_cost_price);
    }

    public boolean isFixed() {
      return fixed;
    }

    /** 設定原価に修正し、粗利を再計算する。他で編集中の場合はそのメッセージを返す */
    public String fix() {
      CustomerTrade trade = tradeGoods.getCustomerTrade();
      Object message = trade.synchronize(null);
      if (message != null) return "" + message;
      tradeGoods.ctg_cost_price = goodsCost;
      tradeGoods.updateGrossProfit(trade.getTrace().trc_date);
      tradeGoods.write(null);
      trade.calcGrossProfit();
      fixed = true;
      return null;
    }
  }
}
