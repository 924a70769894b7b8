/*
 * Lists the bargains that use one goods as sorted slots, built lazily and cached until the goods
 * or the mode changes. In today-only mode the slots come from the refs of an aggregate built once
 * at construction. Otherwise every bargain row is read and decoded, and it is kept when its data
 * contains the goods. size and getSlot trigger the load.
 */
package com.cm55.gs.db.bargain;

import com.cm55.gs.db.bargain.BargainAggregate.GoodsInfo;
import com.cm55.gs.db.bargain.BargainAggregate.GoodsRef;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * 特定商品が使われている特売・バンドルを列挙する
 *
 *
 */
public class GoodsBargains {

  private static final Logger logger = LoggerFactory.getLogger(GoodsBargains.class);

  private Session session;
  private BargainAggregate aggregation;

  private Goods goods;
  private Slot [] slots;
  private boolean todayOnly = true;

  /**
   * コンストラクタ。
   */
  public GoodsBargains(Session session) {
    this.session = session;
    // Built once over the DateSpan of new EDate(), so today-only results keep that span for the
    // life of this object.
    aggregation = new BargainAggregate(session, new DateSpan(new EDate()));
  }

  public boolean isTodayOnly() {
    return this.todayOnly;
  }

  public void setTodayOnly(boolean todayOnly) {
    this.todayOnly = todayOnly;
    // Clearing slots forces the next size, getSlot or load call to rebuild them.
    slots = null;
  }

  public void setGoods(Goods goods) {
    this.goods = goods;
    slots = null;
  }

  public int size() {
    load(null);
    return slots.length;
  }

  public Slot getSlot(int row) {
    load(null);
    return slots[row];
  }

  /**
   * スロットを読み込む。当日のみの場合は集計結果から、そうでなければ全特売から取得する
   */
  public void load(ProgressInfo progRoot) {
    if (logger.isTraceEnabled()) logger.trace("ensure");
    if (progRoot == null) progRoot = new ProgressInfo();
    try {

      // Returning inside try still runs the finally block, so the progress is marked done on every
      // path, including the cached and empty ones.
      if (slots != null) return;

      if (goods == null) {
        slots = new Slot[0];
        return;
      }

      if (todayOnly) {
        if (logger.isTraceEnabled()) logger.trace("todayOnly");
        GoodsInfo goodsInfo = aggregation.getGoodsInfo(goods.f_id);
        GoodsRef [] refs;
        if (goodsInfo != null) refs = goodsInfo.getRefs();
        else refs = new GoodsRef[0];
        slots = new Converter<GoodsRef,Slot>(Slot.class) {
          @Override
          public Slot convert(GoodsRef goodsRef) {
            return new Slot(goodsRef);
          }
        }.toTypedArray(refs);
        sort();
        return;
      }

      if (logger.isTraceEnabled()) logger.trace("in all bargain");
      List<Slot> slotList = new ArrayList<>();
      Set<Long> bargainIds = session.querySet("select f_id from gs_bargain");

      ProgressInfo counter = progRoot.addChild(null, bargainIds.size());
      for (Long bargainId: bargainIds) {
        counter.inc();
        Bargain bargain = session.getById(bargainId);
        BargainData bargainData = bargain.getBargainData();
        int index = bargainData.indexOfGoods(goods.f_id);
        if (index < 0) continue;
        // Slots from this path carry no goods ref, and every gs_bargain row is read whatever its
        // valid flag.
        slotList.add(new Slot(bargain));
      }

      slots = slotList.toArray(new Slot [0]);
      sort();

    } finally {
      progRoot.done();
    }
  }

  /**
   * ソートする
   */
  private void sort() {
    Arrays.sort(slots, new Comparator<Slot>() {
      public int compare(Slot slotA, Slot slotB) {
        // Uses the sign of the id difference, e.g. ids 7 and 3 give 1, which avoids the overflow
        // that an int cast of a large difference could cause.
        return (int)Math.signum(slotA.bargain.f_id - slotB.bargain.f_id);
      }
    });
  }


  /**
   * 特売と、その商品参照を保持するスロット。
   */
  public class Slot {
    public final Bargain bargain;
    public final GoodsRef goodsRef;

    private Slot(Bargain bargain) {
      this.bargain = bargain;
      this.goodsRef = null;
    }

    private Slot(GoodsRef goodsRef) {
      this.goodsRef = goodsRef;
      // The bargain comes from the ref, so a goods referenced twice within one bargain yields two
      // slots for it.
      this.bargain = goodsRef.getBargain();
    }

    public BargainData getBargainData() {
      return bargain.getBargainData();
    }
  }

}
