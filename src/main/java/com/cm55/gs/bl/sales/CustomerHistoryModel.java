/*
 * The goods lines bought by one customer, over the customer's valid trades in trade order, each
 * with its trade, its current state summary (delivered, returned, states still held), its
 * deliveries and the supplier order lines its order chains point at. With undeliveredOnly only
 * lines that still hold a goods state (not yet handed over) are listed. setInput and
 * setUndeliveredOnly read the lines again.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.StateSummary;
import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * 顧客の購入履歴
 */
public class CustomerHistoryModel {

  private final Session session;
  private Customer customer;
  private boolean undeliveredOnly;
  private Record[] records = new Record[0];

  public CustomerHistoryModel(Session session) {
    this.session = session;
  }

  public void setInput(Customer customer) {
    this.customer = customer;
    load();
  }

  public boolean isUndeliveredOnly() {
    return undeliveredOnly;
  }

  public void setUndeliveredOnly(boolean value) {
    undeliveredOnly = value;
    load();
  }

  public int getCount() {
    return records.length;
  }

  public Record getRecord(int index) {
    return records[index];
  }

  private void load() {
    if (customer == null) {
      records = new Record[0];
      return;
    }
    CustomerTradeGoods.CustomerTradeGoodsStore store = session.getRelated(CustomerTradeGoods.class);
    String sql = "select G.f_id from gs_cust_trade_goods G"
        + " join gs_cust_trade C on C.f_id=G.ctg_cust_trade_id"
        + " where C.ctd_valid=1 and C.ctd_customer_id=?"
        + (undeliveredOnly ? " and exists (select * from gs_cust_goods_state S where S.cgs_cust_trade_goods_id=G.f_id)" : "")
        + " order by C.ctd_serial, G.ctg_sort_order";
    List<Record> list = new ArrayList<>();
    for (Long id: session.queryArray(Long.class, sql, customer.f_id)) list.add(new Record(store.getRecord(id)));
    records = list.toArray(new Record[0]);
  }

  /** 取引商品行一件 */
  public class Record {
    private final CustomerTradeGoods line;

    Record(CustomerTradeGoods line) {
      this.line = line;
    }

    public CustomerTradeGoods getGoodsLine() {
      return line;
    }

    public CustomerTrade getCustomerTrade() {
      return line.getCustomerTrade();
    }

    public Trace getTrace() {
      return getCustomerTrade().getTrace();
    }

    public Goods getGoods() {
      return line.getGoods();
    }

    /** 納品、返品、状態の現況 */
    public StateSummary getCurrentState() {
      CustomerTradeGoods.CustomerTradeGoodsStore store = session.getRelated(CustomerTradeGoods.class);
      return store.getStateSummary(line.f_id);
    }

    public OrderChain[] getChains() {
      return line.getOrderChains();
    }

    public DeliveryRecord[] getDeliveries() {
      return getCurrentState().deliveries.toArray(new DeliveryRecord[0]);
    }

    /** オーダーチェインの指す発注明細 */
    public SuppOrderGoods[] getSuppOrders() {
      List<SuppOrderGoods> list = new ArrayList<>();
      for (OrderChain chain: getChains()) {
        if (chain.coc_supp_order_goods_id != null) list.add(chain.getSupplierOrderGoods());
      }
      return list.toArray(new SuppOrderGoods[0]);
    }
  }
}
