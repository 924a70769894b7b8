/*
 * Loads every goods record flagged gds_interim=1 and wraps each in an InterimSlot carrying its
 * current net and gross selling price. Callers read slots by row and collect their IDs with
 * getGoodsIds. They can release a slot from interim status, which saves the record and drops the
 * slot from the list.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

/**
 * 仮登録商品リスト
 *
 */
public class InterimGoodsList {

  private static final Logger logger = LoggerFactory.getLogger(InterimGoodsList.class);

  /** セッション */
  protected Session session;

  /** 商品リスト */
  protected ArrayList<InterimSlot> slotList;

  /** 金額を取得するためのストア */
  protected PriceSlotDao priceStore;

  /**
   * コンストラクタ
   */
  public InterimGoodsList(Session session) {
    this.session = session;
    // The goods and price stores come from the same session, and priceStore must be set before the
    // conversion below, because each InterimSlot constructor reads it.
    GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
    priceStore =  (PriceSlotDao)session.getRelated(PriceSlot.class);
    slotList =new Converter<Goods,InterimSlot>(InterimSlot.class) {
      @Override
      public InterimSlot convert(Goods t) {
        return new InterimSlot(t);
      }
    }.toArrayList(goodsStore.getWhere(null, "gds_interim=1"));
  }

  public int size() {
    return slotList.size();
  }

  public InterimSlot get(int row) {
    return slotList.get(row);
  }

  /**
   * IDs come out in slot order, so index i matches get(i), and a released slot no longer
   * contributes an ID.
   */
  public Long[]getGoodsIds() {
    return new Converter<InterimSlot,Long>(Long.class){
      @Override protected Long convert(InterimSlot slot) {
        return slot.goods.f_id;
      }
    }.convertArray(slotList);
  }

  public class InterimSlot {
    public final Goods goods;

    protected GsPrice sellingPriceNet;
    protected GsPrice sellingPriceGross;

    /**
     * Both prices are fetched once at construction for the current date and are not refreshed
     * while the slot lives.
     */
    private InterimSlot(Goods goods) {
      this.goods = goods;
      this.sellingPriceNet = priceStore.valueOfKind(goods, PriceKind.Selling, new EDate()).getBody();
      this.sellingPriceGross = priceStore.valueOfKind(goods, PriceKind.Selling, new EDate()).getTotal();
    }

    public GsPrice getSellingPriceNet() {
      return sellingPriceNet;
    }

    public GsPrice getSellingPriceGross() {
      return sellingPriceGross;
    }

    /**
     * Removing the slot shifts later rows down by one and lowers size, so index-based loops must
     * not advance past the removed row.
     */
    public void releaseFromInterim() {
      goods.gds_interim = false;
      goods.write(null);
      slotList.remove(this);
    }

  }

}
