/*
 * Builds arrival slots for a single supplier against one undelivered model, which is created in
 * the constructor from the starter supplier. Slots can be added in three ways: from one
 * buying-goods line using its ordered quantity, from a whole buying group using each info's
 * remaining quantity, or directly from a chosen info. Every path goes through addInfo to
 * addArrival with the same model. getWarningString then scans the accumulated arrivals for
 * suspended slots and slots without buying goods.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.Slot;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.SuspendedSlot;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.UndeliveredInfo;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.EDate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

/**
 * ひとつの仕入先についての入荷モデル。
 */
public class IncomingModelOne extends IncomingBase { 
  
  private static final Logger log = LoggerFactory.getLogger(IncomingModelOne.class);
  
  
  /** 未出荷データ */
  protected UndeliveredModel undeliveredModel;
  
  public IncomingModelOne(Session session, Supplier starter) {
    // When no setting is supplied, it is loaded from the session.
    this(session, starter, IncomingSetting.load(session));
  }
  
  public IncomingModelOne(Session session, Supplier starter, IncomingSetting incomingSet) {
    super(session, starter, incomingSet);
    if (log.isTraceEnabled()) log.trace("IncomingModelOne");
    
    assert starter != null;
    
    // The model is built once per instance, and every later lookup in this class reads from it.
    undeliveredModel = createModel(starter);
  }

  /**
   * 与えられた商品の未出荷一覧を取得する。
   */
  public UndeliveredInfo[] getUndeliveredInfos(Goods goods) {
    // Looks up by the goods' f_id, so goods must not be null.
    return undeliveredModel.getGoodsUndelivered(goods.f_id).infos;
  }

  /**
   * 購買商品に対応する未出荷infoを探し、その注文数量でスロットを作成する。
   */
  public void addBuyingGoods(SupplierBuyingGoods buyingGoods, EDate earliestLimit) {
    Goods goods = buyingGoods.getGoods();
    UndeliveredInfo[] infos = getUndeliveredInfos(goods);
    for (UndeliveredInfo info: infos) {
      // Matching is by object identity, so the info must hold this exact instance rather than an
      // equal record; only the first match gets a slot.
      if (info.getBuyingGoods() == buyingGoods) {
        addInfo(goods, false, info, buyingGoods.sbg_quantity, earliestLimit);
        return;
      }
    }
    // Reached only when no info refers to this buying goods; with assertions disabled, nothing is
    // added.
    assert false;
  }
  
  /*
   * 指定infoからslotを作成する。
   */
  
  public void addInfo(Goods goods, boolean preOrdered, UndeliveredInfo info, GsQuantity quantity, EDate earliestLimit) {
    if (log.isTraceEnabled()) log.trace("add "+goods+","+preOrdered+","+info+","+quantity+","+earliestLimit);
    addArrival(undeliveredModel, info, goods, preOrdered, quantity, earliestLimit);
  }
  
  /**
   * 未出荷データの購買グループを返す。
   */
  public BuyingGroup[] getBuyingGroups() {
    return undeliveredModel.getBuyingGroups();
  }
  
  public void addBuyingGroup(BuyingGroup buyingGroup) {
    UndeliveredInfo[] undInfos = undeliveredModel.getUndeliveredInfos(buyingGroup);
    for (UndeliveredInfo undInfo: undInfos) {
      // Uses the info's remaining quantity rather than the ordered one, with no earliest limit.
      addInfo(undInfo.getGoods(), false, undInfo, undInfo.getRemaining(), null);
    }
  }
  
  /**
   * 保留商品や仕入のされていない商品がある場合に、その警告文字列を返す。
   */
  public String getWarningString() {
    
    int suspCount=0, unbuyCount=0;
    for (Slot slot: arrivals) {
      // The suspended check comes first, so a suspended slot is never also counted as unbought.
      if (slot instanceof SuspendedSlot) {
        suspCount++;
      }
      else if (slot.getBuyingGoods() == null) {
        unbuyCount++;
      }
    }
    
    StringBuilder buf = new StringBuilder();
    if (suspCount > 0) {
      buf.append("発注・仕入共に存在しない商品（保留商品）があります。");
    }
    if (unbuyCount > 0) {
      buf.append("仕入のされていない商品があります。");
    }
    if (buf.length() != 0) {
      // The marker is added only when a message exists; otherwise the result is an empty string.
      buf.insert(0,  "※");
    }
    return buf.toString();
  }
  
}
