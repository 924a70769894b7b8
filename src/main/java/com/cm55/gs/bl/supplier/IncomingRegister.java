/*
 * Registers a supplier's whole purchase group as received in one pass. The caller sets up the
 * buying group model, the cash flag, the depot, the dates and the cash tax through the accessors,
 * then calls register. register copies the dates and cash tax onto the group and writes it. If the
 * cash flag is on, it also marks the group and each of its goods as a cash purchase. It then feeds
 * every good into a SupplierIncoming model bound to the depot and attaches a new trace. All of
 * these writes happen between a session save point and its commit, and rollback is called in a
 * finally block.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.bl.supplier.incoming.SupplierIncoming;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 仕入一括登録。
 */
public class IncomingRegister {

  private static final Logger logger = LoggerFactory.getLogger(IncomingRegister.class);

  private Session session;

  private Supplier supplier;

  private AbstractBuyingGroup buyingGroupModel;

  private boolean cashPurchase;

  private Depot depot;

  private EDate deliveryDate = new EDate();

  private EDate chargedDate = new EDate();

  private GsMoney cashTax;

  /**
   * The session comes from the supplier. The editing model starts as an UnbuyingBuyingGroup for
   * that supplier, and register later fills in its buyingGroup.
   */
  public IncomingRegister(Supplier supplier) {
    this.supplier = supplier;
    session = supplier.getSession();
    buyingGroupModel = new AbstractBuyingGroup.UnbuyingBuyingGroup(supplier);
  }

  /**
   * 仕入編集グループへのアクセサ。 付属情報など設定するためのもの。
   */
  public AbstractBuyingGroup getBuyingGroupModel() {
    return buyingGroupModel;
  }

  public boolean isCashPurchase() {
    return cashPurchase;
  }

  public void setCashPurchase(boolean cashPurchase) {
    this.cashPurchase = cashPurchase;
  }

  public void setDepot(Depot depot) {
    this.depot = depot;
  }

  public void setDeliveryDate(EDate deliveryDate) {
    this.deliveryDate = deliveryDate;
  }

  public void setChargedDate(EDate chargedDate) {
    this.chargedDate = chargedDate;
  }

  public void setCashTax(GsMoney cashTax) {
    this.cashTax = cashTax;
  }

  /**
   * 一括受入登録
   */
  public void register(Terminal terminal, Staff staff) {

    // setDepot must have been called before register. The depot becomes the stock depot of a
    // new setting.
    assert depot != null;

    // SupplierIncomingの設定
    IncomingSetting incomingSetting = new IncomingSetting();
    incomingSetting.setStockDepot(depot);

    Transaction savept = session.setSavePoint();
    try {

      // 仕入編集グループに日付情報を設定して書き込む
      BuyingGroup buyingGroup = buyingGroupModel.buyingGroup;
      buyingGroup.sbp_delivery_date = deliveryDate;
      buyingGroup.sbp_charged_date = chargedDate;
      buyingGroup.sbp_cash_tax = cashTax;
      // writeBuyingGroup reports failure as a non-null message. Throwing here skips everything
      // after it, including commit, so only the finally rollback runs.
      String error = buyingGroupModel.writeBuyingGroup(terminal, staff, null);
      if (error != null)
        throw new RuntimeException(error);

      // 仕入グループの全商品
      SupplierBuyingGoods[] buyingGoodsArray = buyingGroup.getBuyingGoods();

      // 商品が1商品もない場合は例外
      if (buyingGoodsArray.length == 0)
        throw new RuntimeException();

      // 現金仕入の設定
      if (cashPurchase) {
        // buyingGroupを現金仕入に設定
        buyingGroup.sbp_cash_purchase = true;
        // The cash flag is set and written on the group first, then set and written on each good
        // one by one.
        buyingGroup.write(null);

        // 仕入商品を現金仕入に設定
        for (SupplierBuyingGoods buyingGoods : buyingGoodsArray) {
          buyingGoods.sbg_cash_purchase = true;
          buyingGoods.write(null);
        }
      }

      // 受入モデルを作成する
      SupplierIncoming incomingModel = new SupplierIncoming(session, supplier, incomingSetting);
      // Every good of the group is added to the incoming model, in the order getBuyingGoods
      // returns them.
      for (SupplierBuyingGoods buyingGoods : buyingGoodsArray) {
        // 受入モデルに仕入商品を追加する
        incomingModel.addBuyingGoods(buyingGoods, null);
      }

      // トレースを作成
      TraceStore traceStore = (TraceStore) session.getRelated(Trace.class);
      Trace trace = traceStore.createTrace(terminal, staff);
      incomingModel.saveAll(trace);

      // This line is reached only when every step above succeeded. An exception, such as the one
      // for a group with no goods, skips commit.
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
}
