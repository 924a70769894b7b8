/*
 * Caches one row per goods holding the selling, standard purchase and carfare prices in effect
 * today, plus the gross profit rate and the date after which the row goes stale. createFor reads
 * the price slots of the three predefined classes and lets SlotRowHandler sort them into one
 * SlotCollector per goods. It then inserts a row from each collector, or an empty row for goods
 * without slots. A single background Revalidator thread wakes at each change of date, deletes
 * expired rows and recreates rows for goods that have slots but no state, committing in its own
 * session.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record2;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 商品の現在の販売価格等を格納する
 *
 */
@Table2(tableName="gs_price_state", storeClass=PriceState.PriceStateStore.class, columns={
    "0:pst_gross_profit",
    "1:pst_exp_date",
    "2:pst_selling",
    "3:pst_purchase",
    "4:pst_carfare"
    
}, abbr="pst")
public class PriceState extends Record2 {

  private static final Logger logger = LoggerFactory.getLogger(PriceState.class);
  
  public PriceState() {
  }

  /**
   * 商品ID
   */
  @Column(refClass=Goods.class, comment="商品ID", key=true)
  public Long pst_goods_id;
  public Goods getGoods() {
    return findById(pst_goods_id);
  }

  /**
   * 粗利率%
   */
  @Column(comment="粗利率", nullable=true, type=Float.class)
  public Float pst_gross_profit;

  /**
   * 有効期限。この期限を過ぎたら（あるいは価格情報が変更されたら）再計算が必要。
   */
  @Column(comment="有効期限。この期限を過ぎたら（あるいは価格情報が変更されたら）再計算が必要", nullable=true)
  public EDate pst_exp_date;

  /**
   * 現在の販売価格
   */
  @Column(comment="現在の販売価格（別）", type=Double.class, nullable=true)
  public GsPrice pst_selling;

  /**
   * 現在の仕入価格
   */
  @Column(comment="現在の仕入価格（別）", type=Double.class, nullable=true)
  public GsPrice pst_purchase;

  /**
   * 現在の運賃
   */
  @Column(comment="現在の運賃（別）", type=Double.class, nullable=true)
  public GsPrice pst_carfare;

  public static class PriceStateStore extends RecordStore<PriceState> {

    public PriceStateStore(Session ds, TableMapping dbMeta) {
      super(ds, dbMeta);
    }

    public PriceState findByGoodsId(Long id) {
      return findOne("pst_goods_id=" + id);
    }
    
    /**
     * Scans the whole table and keeps only goods that are in existingIds and have a selling price.
     * The query result is closed in finally even if a row fails to convert.
     */
    public Map<Long, GsPrice> loadPrices(Set<Long> existingIds) {
      Map<Long, GsPrice> results = new HashMap<>();
      QueryResult qr = session.queryResult("select pst_goods_id, pst_selling from gs_price_state");
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          Number number = (Number)qr.getObject(1);
          if (number == null) continue;
          if (!existingIds.contains(id)) continue;
          results.put(id, new GsPrice(number));
        }
        return results;
      } finally {
        qr.close();
      }
    }

    /**
     * Deleting first keeps the goods to a single row, because createFor inserts without checking
     * for an existing one.
     */
    void rebuild(Long goodsId) {
      deleteFor(goodsId);
      Set<Long> goodsIds = new HashSet<>();
      goodsIds.add(goodsId);
      createFor(goodsIds);
    }

    public void deleteFor(Long goodsId) {
      session.execute("delete from gs_price_state where pst_goods_id=" + goodsId);
    }

    public void resetAll() {
      session.execute("delete from gs_price_state");
      Goods.GoodsStore ss = session.getStore(Goods.class);
      createFor(ss.allIds());
    }

    /**
     * PriceStateを再検証する。対象は以下の通り
     * <ul>
     * <li> 有効期限切れ</li>
     * <li> 存在しないのに作成されるべき</li>
     * </ul>
     * @return 再計算されたのか？
     */
    private boolean revalidateAll() {

      // Expired rows are deleted before the second query runs, so their goods, which still have
      // slots, are picked up by it and rebuilt in the same pass.
      boolean rebuilt = false;

      // 有効期限切れをすべて削除
      int cnt = session.executeUpdate("delete from gs_price_state where pst_exp_date is not null and pst_exp_date < ?", new EDate());
      if (cnt > 0) {
        rebuilt = true;
      }

      // 存在しないが作成されるべきPriceStateを作成
      Set<Long> newIds = session.querySet("select GDS.f_id from gs_goods GDS where " +
          "exists(select * from gs_price_slot PRS where prs_goods_id=GDS.f_id) and not " +
          "exists(select * from gs_price_state PST where pst_goods_id=GDS.f_id)");

      if (newIds.size() > 0) {
        createFor(newIds);
        rebuilt = true;
      }

      // 再計算が行われたかを返す
      return rebuilt;
    }

    /**
     * For a non-empty set, the class list is expected to contain classes for Selling, StdPurchase
     * and Carfare, because their IDs form the in-list of the query.
     */
    private void createFor(Set<Long> goodsIds) {
      if (logger.isTraceEnabled()) logger.trace("createFor " + goodsIds.size());
      if (goodsIds.size() == 0) return;

      PriceClass.AList classList = PriceClass.loadAList(session);

      // The caller's set is copied because IDs are removed from it below, leaving only the goods
      // that had no slots.
      goodsIds = new HashSet<>(goodsIds);
      EDate today = new EDate();
      Map<Long, SlotCollector> slotMap = new HashMap<>();
      String idList = "(" + classList.findByPredef(PriceKind.Selling).id +
          "," + classList.findByPredef(PriceKind.StdPurchase).id +
          "," + classList.findByPredef(PriceKind.Carfare).id +
          ")";
      // Rows arrive ordered by goods, class and valid date, so for each class the handler's last
      // assignment is the slot with the latest date not after today.
      String qs = "select prs_goods_id, prs_class_id, prs_valid_date, prs_price, PRS.f_id from gs_price_slot PRS " +
          "where prs_goods_id in ([) and prs_class_id in "+ idList + " " +
          "order by prs_goods_id, prs_class_id, prs_valid_date, prs_price";
      SlotRowHandler handler = new SlotRowHandler(this, slotMap, today, classList);
      session.queryAsync(null, qs, new Object[] {goodsIds.toArray(new Long[0])}, handler);

      if (logger.isTraceEnabled()) logger.trace("starting insertion " + slotMap.size());
      int i = 0;
      for (Long goodsId: slotMap.keySet()) {
        SlotCollector slot = slotMap.get(goodsId);
        slot.create();
        goodsIds.remove(goodsId);
        if (logger.isTraceEnabled()) {
          if (i % 100 == 0) logger.trace(" " + i + "/" + slotMap.size());
          i++;
        }
      }

      // Goods that matched no slot still get a row, with every price, the rate and the expiry left
      // null.
      if (logger.isTraceEnabled()) logger.trace("starting empties " + goodsIds.size());
      // 一つも価格が無い場合
      for (Long goodsId: goodsIds) {
        PriceState rec = PriceStateStore.this.newRecord();
        rec.pst_goods_id = goodsId;
        rec.insert(null);
      }
    }

    /**
     * 一商品分の価格スロットを集めてPriceStateを作成する
     */
    class SlotCollector {

      SlotCollector(Long goodsId) {
        this.goodsId = goodsId;
      }

      Long goodsId;

      /**
       * Earliest day before any future slot takes effect. It stays null when the goods has no
       * future slots, which leaves the row without an expiry.
       */
      EDate validDate;

      void mergeValidDate(EDate other) {
        if (this.validDate == null) {
          this.validDate = other;
        } else {
          this.validDate.keepEarlier(other);
        }
      }

      Long sellingSlotId;

      GsPrice purchasePrice;

      GsPrice carfare;


      Float computeGrossProfit() {
        // 売値か仕入値が未設定なら粗利率は未設定
        if (sellingSlotId == null || purchasePrice == null) return null;
        float result = 0;

        GsPrice purchase = purchasePrice;
        if (carfare != null) purchase = purchase.add(carfare);
        if (purchase.isZero()) return null;
        PriceSlot selling = session.getById(sellingSlotId);
        // The rate is the margin over the selling price, in percent. For example, selling 1000,
        // purchase 700 and carfare 50 give (1000 - 750) * 100 / 1000 = 25.0.
        result = selling.prs_price.subtract(purchase).toFloat() * 100 / selling.prs_price.toFloat();
        return result;
      }

      void create() {
        PriceState rec = PriceStateStore.this.newRecord();
        rec.pst_goods_id = goodsId;
        rec.pst_gross_profit = computeGrossProfit();
        rec.pst_exp_date = validDate;
        
        if (sellingSlotId != null) {
          PriceSlot selling = session.getById(sellingSlotId);
          rec.pst_selling = selling.prs_price;
        }
        if (purchasePrice != null) {
          rec.pst_purchase = purchasePrice;
        }
        if (carfare != null) {
          rec.pst_carfare = carfare;
        }
        rec.insert(null);
      }

    }


  }

  // 再検証専用のスレッドを起動する
  public synchronized static void startRevalidator() {
    // Only the first call starts a thread; later calls return because the field is already set.
    // The method is synchronized so two callers cannot both start one.
    if (revalidator != null) return;
    revalidator = new Revalidator();
    revalidator.start();
  }
  private static Revalidator revalidator;

  private static class Revalidator extends Thread {

    private EDate lastDate = null;

    @Override
    public void run() {

      logger.info("PriceState Revalidator start");
      // The first pass waits one second before revalidating.
      long waitMs = 1000;
      while (true) {

        if (logger.isTraceEnabled()) logger.trace("Revalidator waiting " + waitMs / 1000 + " seconds");

        // 指定ミリ秒待機
        try {
          Thread.sleep(waitMs);
        } catch (InterruptedException ignored) {}

        // 日付が変わっていなければ1秒後に再確認
        EDate today = new EDate();
        // lastDate begins null, so the first pass after startup runs revalidation. After that, a
        // run happens only on a new date, and an early wake-up on the same date falls back to
        // polling every second.
        if (today.equals(lastDate)) {
          waitMs = 1000;
          continue;
        }
        lastDate = today;

        // 再検証実行
        revalidate();

        // 翌日の0:00になるまで待ってから再度実行
        ETime time = new ETime();
        // For example, at 23:00, which is 82800 seconds into the day, this waits 3600 * 1000 =
        // 3,600,000 ms and so reaches midnight.
        waitMs = (86400 - time.getSeconds()) * 1000L;
      }
    }

    /**
     * Opens its own session and commits only when rows changed. Any exception is logged so the
     * loop keeps running, and the session is closed in every case.
     */
    private void revalidate() {
      if (logger.isTraceEnabled()) logger.trace("Revalidator.revalidate");
      // 再検証を実行する
      Session s = AppContext.database.openSession();
      try {
        PriceStateStore pss = s.getStore(PriceState.class);
        if (pss.revalidateAll()) {
          s.commit(null);
          if (logger.isTraceEnabled()) logger.trace("  changed");
        } else {
          if (logger.isTraceEnabled()) logger.trace("  not changed");
        }
      } catch (Exception e) {
        logger.error("Could not revalidate", e);
      } finally {
        s.close();
      }
    }

  }

}
