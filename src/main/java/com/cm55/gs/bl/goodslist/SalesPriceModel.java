/*
 * Edits the prices of a batch of goods ahead of a scheduled price change. The constructor loads,
 * for each price kind, the latest stored price of every goods as of today into one slot per goods,
 * and records which goods already have price slots. Edits go only into a slot's modified array,
 * and getPrice prefers a modified value over the stored one. The editor's bulk methods apply one
 * change to every slot, and commitAll writes each slot's modified kinds with priceDate as
 * the effective date, each slot in its own transaction.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceDivision;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceHistory;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SalesPriceModel {

  private static final Logger log = LoggerFactory.getLogger(SalesPriceModel.class);

  private Session session;
  /**
   * One slot per goods id, in the order given.
   */
  private Row[] goodsPrices;
  private EDate priceDate;
  protected PriceSlotDao priceStore;
  protected EDate today;
  protected Set<Long> scheduledGoodsIds;

  public SalesPriceModel(Session session, Long[] goodsIds) {
    this.session = session;

    // 商品IDの集合を作る
    Set<Long> goodsIdSet = new HashSet<>(Arrays.asList(goodsIds));
    
    // スロットを作る
    this.goodsPrices = new Converter<Long, Row>(Row.class) {
      @Override
      public Row convert(Long goodsId) {
        return new Row(goodsId);
      }
    }.toTypedArray(goodsIds);
    
    // Default effective date of the change is tomorrow.
    this.priceDate = new EDate().plusDays(1);
    priceStore = session.getRelated(PriceSlot.class);
    today = new EDate();

    // 価格情報をすべて取得
    int kindCount = PriceKind.values().length;
    // One map per price kind, indexed by PriceKind.ordinal() like the slot arrays; each map comes
    // from one query covering all goods.
    Map<Long, Price> maps[] = new Map[kindCount];
    for (int i =0; i < kindCount; i++) {
      maps[i] = priceStore.valuesLatest(goodsIdSet, PriceKind.values()[i], today);
    }

    // それらを各スロットへ
    for (Row slot: goodsPrices) {
      // すべての価格種別について
      for (int i =0; i < kindCount; i++) {
        // GoodsIDに対応する価格
        slot.storedValues[i] = maps[i].get(slot.goodsId);
        
        
      }
    }
    
    // スロットのある商品IDを取得
    scheduledGoodsIds = priceStore.goodsWithSlots(goodsIdSet, null, today.plusDays(1));
  }

  /**
   * サイズ
   */
  public int getRowCount() {
    return goodsPrices.length;
  }

  public Row getRow(int index) {
    return goodsPrices[index];
  }

  /**
   * 価格改定予定日
   */
  public EDate getSalesDate() {
    return priceDate;
  }

  /**
   * 価格改定予定日を設定する。
   */
  public void setSalesDate(EDate date) {
    priceDate = date;
  }

  /**
   * 全スロットの価格をコピーする。
   */
  public void copyPrices(PriceKind srcKind, PriceKind dstKind) {
    for (Row slot: goodsPrices) slot.copyPrice(srcKind, dstKind);
  }
  
  /**
   * 全スロットについて、仕入価格と指定の率から売価を設定する。
   */
  public void setGrossProfitRate(int value) {
    for (Row slot: goodsPrices) slot.applyTaxRate(value);
  }
  
  /**
   * 指定の種別に何らかの値が変更されているか。
   */
  public boolean isModified(PriceKind kind) {
    // Returns true as soon as any slot has a change for the kind.
    for (Row slot: goodsPrices) if (slot.isPriceChanged(kind)) return true;
    return false;
  }
  
  /**
   * 売価が変更されているか
   */
  public boolean hasChanges() {
    for (Row slot: goodsPrices) if (slot.hasSellingChange()) return true;
    return false;
  }
  
  /**
   * 保存を行い、保存に失敗したスロットの数を返す
   */
  public int commitAll() {
    int errors = 0;
    for (Row slot: goodsPrices) {
      // Every slot is saved even after a failure, so one bad slot does not stop the rest; the
      // result counts the slots that failed.
      if (!slot.save()) errors++;
    }
    return errors;
  }
  
  public class Row {

    /** goodsId */
    private Long goodsId;

    /** 価格。保存されている値 */
    private Price[] storedValues;

    /** 価格。変更された値 */
    private Price[] modifiedValues;

    private Row(Long goodsId) {
      this.goodsId = goodsId;

      int kindCount = PriceKind.values().length;
      storedValues = new Price[kindCount];
      modifiedValues = new Price[kindCount];

    }

    /**
     * 商品本体を返す。
     */
    public Goods getGoods() {
      return session.getById(goodsId);
    }

    /**
     * 指定種別の価格の変化を調べる．
     */
    public boolean isPriceChanged(PriceKind kind) {
      if (log.isTraceEnabled()) log.trace("isPriceChanged " + kind.desc);
      // A kind counts as modified only while modifiedValues holds a value for it.
      if (modifiedValues[kind.ordinal()] != null) return true;
      return false;
    }
    
    /**
     * 売価区分の価格の変化を調べる
     */
    public boolean hasSellingChange() {
      for (PriceKind kind: PriceKind.values()) {
        if (kind.division != PriceDivision.SELLING) continue;
        if (isPriceChanged(kind)) return true;
      }
      return false;      
    }

    /**
     * 値を取得する。変更があった場合は変更された値。
     */
    public Price getPrice(PriceKind kind) {
      int index = kind.ordinal();
      Price value = modifiedValues[index];
      if (value == null) {
        value = storedValues[index];
        // Falls back to an empty Price, so callers never receive null.
        if (value == null) value = new Price();
      }
      return value;
    }

    /**
     * 変更された値を設定する。ゼロ円の場合はnullを設定する。
     */
    public void setPrice(PriceKind kind, Price value) {
      int index = kind.ordinal();
      
      // ゼロの場合はnullに変換する
      if (value.getTotal().isZero()) value = null;
      

      // 有効数字が保存値と同じなら変更を取り消す
      if (value != null && storedValues[index] != null
          && storedValues[index].getBody().hasSameSignificant(value.getBody())) value = null;
            
      modifiedValues[index] = value;
    }
    
    public boolean isAbnormal() {
      Price previous = null;
      // Expected order is maker ≥ display ≥ selling ≥ discount; a zero earlier price is skipped.
      // Example: display 1000 and selling 1200 counts as inverted.
      for (PriceKind kind: new PriceKind[] { PriceKind.Maker, PriceKind.Display, PriceKind.Selling, PriceKind.Discount } ) {
        Price thisPrice = getPrice(kind);
        if (previous != null) {
          // 前の価格が0でなく、かつ、前の価格がこの価格未満の場合は矛盾である
          if (previous.getBody().isNonZero() && previous.getBody().compareTo(thisPrice.getBody()) < 0) return true;
        }
        previous = thisPrice;
      }
      // 最後にある価格が非0であって、かつ、仕入価格未満の場合は矛盾である
      if (previous.getBody().isNonZero() && previous.getBody().compareTo(getCostPrice().getBody()) < 0) return true;
      return false;
    }

    /**
     * 仕入価格（旅費を含む）を返す
     */
    public Price getCostPrice() {
      // Cost is the standard purchase price plus the carfare kind.
      Price result = getPrice(PriceKind.StdPurchase);
      result = result.plus(getPrice(PriceKind.Carfare));
      return result;
    }

    public GsPrice getProfit() {
      return getPrice(PriceKind.Selling).getBody().subtract(getCostPrice().getBody());
    }

    public int getProfitRate() {
      // 売価(全) - 仕入れ-旅費 / 売価 * 100
      double selling = getPrice(PriceKind.Selling).getBody().toDouble();
      double cost = getCostPrice().getBody().toDouble();
      // Margin on selling price: selling 1000 and cost 700 give 0.3, returned as 30.
      double rate = (selling - cost) / selling;
      return (int) Math.round(rate * 100.0);
    }

    /**
     * 主計算値から系列値へ
     */
    public void copyPrice(PriceKind srcKind, PriceKind dstKind) {
      Price price = getPrice(srcKind);
      // A zero source leaves the destination unchanged.
      if (price.getBody().isZero()) return;
      setPrice(dstKind, price);
      return;
    }

    public void applyTaxRate(int rate) {
      // The rate is a margin on the selling price: cost 700 at rate 30 gives 700 × 100 / 70 = 1000
      // before consumption tax is applied with the goods' fraction setting.
      GsPrice price = getCostPrice().getBody().multiply(100.0 / (100.0-rate));
      Goods goods = getGoods();
      Price taxedPrice = GsConsumptionTax.goodsPriceOf(session, getGoods(), today, price, !goods.gds_frac_selling);
      setPrice(PriceKind.Selling, taxedPrice);
    }

    public boolean isScheduled() {
      return scheduledGoodsIds.contains(goodsId);
    }
    
    public boolean save() {
      Transaction savept = session.setSavePoint();
      try {
        PriceSlotDao priceStore = session.getRelated(PriceSlot.class);
        
        // すべての種別について
        for (PriceKind kind: PriceKind.values()) {
           
          // 変化していればそれを保存する
          if (isPriceChanged(kind)) {
            PriceHistory hist = priceStore.getHistory(goodsId, kind);
            // Each modified kind's history receives the edited amount effective at priceDate.
            hist.forcePrice(priceDate, getPrice(kind).getBody(), false);
          }
        }
        savept.commit();
      } catch (DbException de) {
        // A DbException is reported as false instead of propagating; the finally rollback runs on
        // both paths.
        return false;
      } finally {
        savept.rollback();
      }
      return true;
    }
  }

}
