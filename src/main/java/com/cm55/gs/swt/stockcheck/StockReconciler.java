/*
 * Compares stock-check lines stored in gs_pot_data with the database and adjusts depot inventory
 * to match. load() reads the records created from a fixed timestamp onward and parses each one as
 * a fixed-width PotLine. It keys each line by depot, location and JAN through GoodsLocKey. Keys
 * that do not resolve to exactly one goods go to unknownGoods; the rest have their quantities
 * summed, and keys seen more than once are marked duplicates. From the duplicate keys it collects
 * goods IDs and finds which of them appear in gs_cust_trade_goods. print() and applyAdjustments()
 * both read the collections that load() fills, so load() must run first.
 */
package com.cm55.gs.swt.stockcheck;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.pot.PotDataRecord;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ETimestamp;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ストックチェックファイルとデータベースをつき合わせるための作業場です。
 */
public class StockReconciler {
  private final static Log log = LogFactory.getLog(StockReconciler.class);

  protected Session session;

  protected Goods.GoodsStore goodsStore;

  protected InstoreJan instoreJan;

  /**
   * Keys whose JAN resolves to zero or several goods; these never reach quantityByGoods.
   */
  protected Set<GoodsLocKey> unknownGoods = new HashSet<>();

  /**
   * Summed quantity per key; two lines for the same key with 3 and 5 give 8.
   */
  protected Map<GoodsLocKey, Integer> quantityByGoods = new HashMap<>();

  protected Set<GoodsLocKey> duplicateGoods = new HashSet<>();

  /**
   * Goods IDs taken from the duplicate keys; applyAdjustments deletes and rebuilds inventory only
   * for these.
   */
  protected Set<Long> goodsIds = new HashSet<>();

  /**
   * Subset of goodsIds that has at least one row in gs_cust_trade_goods.
   */
  protected Set<Long> tradedGoodsIds = new HashSet<>();

  public StockReconciler(Session session) {
    this.session = session;
    goodsStore = session.getStore(Goods.class);
    instoreJan = InstoreJan.load(session);
  }

  public void load() {

    PotDataRecord.PotDataStore store = session.getStore(PotDataRecord.class);
    ETimestamp limit = new ETimestamp(2007, 2, 8, 0, 0, 0);

    // IDs come back ordered by f_id; each record is then fetched on its own with findById.
    Long ids[] = session.queryArray(Long.class, "select f_id from gs_pot_data where ptd_timestamp>=? order by f_id", limit);
    System.out.println("ids " + ids);
    int count = 0;
    for (Long id: ids) {

      if (log.isTraceEnabled()) {
        if (count % 100 == 0) {
          log.trace(count + "/" + ids.length);
        }
      }
      count++;

      PotDataRecord rec = store.findById(id);
      PotLine data = new PotLine(rec.ptd_data);

      GoodsLocKey locGoods = new GoodsLocKey(data.depotNumber, data.locationNumber, data.jan);
      Goods[] goods = locGoods.resolveGoods();
      // Exactly one match is required; keys with no match or several matches are set aside and
      // their quantity is not counted.
      if (goods.length != 1) {
        unknownGoods.add(locGoods);
        continue;
      }

      Integer quantity = quantityByGoods.get(locGoods);
      if (quantity == null) {
        quantityByGoods.put(locGoods, data.quantity);
      } else {
        // A second line for the same key adds to the stored sum and marks the key as a duplicate;
        // a third line adds again.
        quantityByGoods.put(locGoods, data.quantity + quantity);
        duplicateGoods.add(locGoods);
      }
    }

    for (GoodsLocKey locGoods: duplicateGoods) {
      if (unknownGoods.contains(locGoods)) {
        continue;
      }
      // Index 0 is the single match, since only keys resolving to one goods are put in
      // quantityByGoods and duplicateGoods.
      goodsIds.add(locGoods.resolveGoods()[0].f_id);
    }

    // The goods ID array is the one query parameter, used for the in-list; the callback records
    // every non-null ID it returns.
    session.queryAsync(null, "select ctg_goods_id from gs_cust_trade_goods where ctg_goods_id in ([)", new Object[] {goodsIds.toArray(new Long[0])}, new QueryResult.RowCallback() {
      @Override
      public void onRow(QueryResult qr) {
        Long goodsId = (Long) qr.getObject(0);

        if (goodsId == null) {
          return;
        }
        tradedGoodsIds.add(goodsId);
      }});

    if (log.isTraceEnabled()) {
      log.trace("unknowns:" + unknownGoods.size());
      log.trace("duplicated:" + duplicateGoods.size());
      log.trace("goodsIds:" + goodsIds.size());
      log.trace("traded:" + tradedGoodsIds.size());
    }
  }

  /**
   * Writes three sections to tmp.txt in the working directory. The first is the unknown keys,
   * sorted by depot, location and JAN. The second is the count of goodsIds. The third lists each
   * traded goods as JAN, name and maker.
   */
  public void print() throws IOException {
    PrintWriter writer = new PrintWriter(new File("tmp.txt"));

    writer.println("\u5546\u54c1\u4e0d\u7279\u5b9a ---------------------------------------------------");
    GoodsLocKey unknownArray[] = unknownGoods.toArray(new GoodsLocKey[0]);
    Arrays.sort(unknownArray);

    for (GoodsLocKey locGoods: unknownArray) {
      writer.println(locGoods);
    }

    writer.println("\u6570\u91cf\u8abf\u6574\u5546\u54c1\u6570 -----------------------------------------------");
    writer.println(goodsIds.size());

    writer.println("\u65e2\u53d6\u5f15\u5546\u54c1 ---------------------------------------------------");

    for (Long goodsId: tradedGoodsIds) {
      Goods goods = (Goods) session.getRecord(goodsId);
      writer.println(goods.getJanString() + ":" + goods.getFullName() + ", " + goods.getMakerName());
    }

    writer.close();
  }

  /**
   * Works only on depot number 1. First it deletes the DepotInventory rows for every goodsId. Then
   * it rebuilds quantities from the duplicate keys and subtracts qualifying trade quantities.
   * Finally it resets the goods inventory summary and commits.
   */
  public void applyAdjustments() {
    Depot.DepotStore depotStore = session.getStore(Depot.class);
    GoodsLocation.GoodsLocationStore goodsLocStore = session.getStore(GoodsLocation.class);
    Depot depot = depotStore.getByNumber(1);

    // 数量調整商品数
    DepotInventory.DepotInventoryStore depotInvStore = session.getStore(DepotInventory.class);
    for (Long goodsId: goodsIds) {
      DepotInventory rec = depotInvStore.findOne("div_depot_id=" + depot.f_id + " and div_goods_id=" + goodsId);
      if (rec == null) {
        continue;
      }
      rec.delete(null);
    }

    for (GoodsLocKey locGoods: duplicateGoods) {
      Goods goods = locGoods.resolveGoods()[0];

      // 該当ロケーションを得る
      DepotLocation loc = depot.createLocation(locGoods.locNo, "");

      // 商品在庫レコードを得る
      DepotInventory rec = depotInvStore.findOne("div_depot_id=" + depot.f_id + " and div_goods_id=" + goods.f_id);
      if (rec == null) {
        rec = depotInvStore.create();
        rec.div_depot_id = depot.f_id;
        rec.div_goods_id = goods.f_id;
      }
      rec.div_quantity = rec.div_quantity.add(quantityByGoods.get(locGoods));
      rec.write(null);

      // gs_goods_loc
      GoodsLocation goodsLoc = goodsLocStore.create();
      goodsLoc.glc_depot_loc_id = loc.f_id;
      goodsLoc.glc_goods_id = goods.f_id;
      // Any DbException from writing the goods-location link is ignored, so the loop goes on to
      // the next key.
      try {
        goodsLoc.write(null);
      } catch (DbException dbe) {}
    }

    session.queryAsync(null, "select ctg_goods_id,ctg_method,ctg_quantity from gs_cust_trade_goods where ctg_goods_id in ([)", new Object[] {goodsIds.toArray(new Long[0])}, new QueryResult.RowCallback() {
      @Override
      public void onRow(QueryResult qr) {
        Long goodsId = (Long) qr.getObject(0);
        int method = qr.getInt(1);
        int quantity = qr.getInt(2);

        // Only rows with a non-null goods ID, method 0 and a positive quantity reduce stock.
        if (goodsId == null)
          return;
        if (method != 0)
          return;
        if (quantity <= 0)
          return;

        // この商品があれば既取引商品として、在庫引き算する
        DepotInventory rec = depotInvStore.findOne("div_depot_id=" + depot.f_id + " and div_goods_id=" + goodsId);
        if (rec == null)
          return;

        // The result is clamped at zero; stock 5 minus a trade of 8 gives -3, which is stored as
        // 0.
        rec.div_quantity = rec.div_quantity.subtract(quantity);
        if (rec.div_quantity.compareTo(GsQuantity.ZERO) < 0) {
          rec.div_quantity = GsQuantity.ZERO;
        }
        rec.write(null);
        if (log.isTraceEnabled()) {
          log.trace("adjust by trade " + rec.div_quantity);
        }

      }});

    // 商品在庫サマリをこの商品に関し更新する
    GoodsInventory.GoodsInventoryStore goodsInvStore = session.getStore(GoodsInventory.class);
    goodsInvStore.resetGoodsInventory(null, goodsIds);

    // アップデート指示
    session.commit(null);
  }

  /**
   * ストックチェックファイルの1行
   */
  private class PotLine {

    int depotNumber;

    int locationNumber;

    String jan;

    int quantity;

    /**
     * Fixed-width layout: 13 characters of JAN from offset 19, then 4 of quantity, 1 of depot
     * number and 3 of location number, ending at offset 40. The depot digit is not trimmed, so it
     * must be a digit; a shorter line throws from substring.
     */
    private PotLine(String s) {
      int pos = 19;
      jan = s.substring(pos, pos + 13).trim();
      pos += 13;
      quantity = Integer.parseInt(s.substring(pos, pos + 4).trim());
      pos += 4;
      depotNumber = Integer.parseInt(s.substring(pos, pos + 1));
      pos += 1;
      locationNumber = Integer.parseInt(s.substring(pos, pos + 3).trim());
    }
  }

  /**
   * Key for one depot, location and JAN. Equality, hashing and ordering all use those three
   * fields, and the goods lookup result is cached on the instance.
   */
  public class GoodsLocKey implements Comparable<GoodsLocKey> {
    public int depotNo, locNo;

    public String janCode;

    protected Goods[] cachedGoods;

    private GoodsLocKey(int depotNo, int locNo, String janCode) {
      this.depotNo = depotNo;
      this.locNo = locNo;
      this.janCode = janCode;
    }

    @Override
    public int compareTo(GoodsLocKey that) {
      // Orders by depot number, then location number, then JAN text; print relies on this to sort
      // the unknown keys.
      int r = depotNo - that.depotNo;
      if (r != 0)
        return r;
      r = locNo - that.locNo;
      if (r != 0)
        return r;
      return janCode.compareTo(that.janCode);
    }

    /**
     * If parseCode extracts a code from the JAN, the lookup goes by that code and gives zero or
     * one goods. Otherwise findByJan may return several goods. The result is cached, including an
     * empty array, so each key object looks up only once.
     */
    public Goods[] resolveGoods() {
      if (cachedGoods != null)
        return cachedGoods;

      // codedjancodeによるテーブルを検索
      Integer code = instoreJan.getGoodsHeadAccessor().parseCode(janCode);
      if (code != null) {
        // contains code, search goods
        Goods goods = goodsStore.findByCodeFiltered(code, false);
        if (goods != null) {
          return cachedGoods = new Goods[] {goods};
        } else {
          return cachedGoods = new Goods[0];
        }
      }
      return cachedGoods = goodsStore.findByJan(janCode);
    }

    @Override
    public int hashCode() {
      return depotNo + locNo + janCode.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof GoodsLocKey))
        return false;
      GoodsLocKey that = (GoodsLocKey) o;
      if (depotNo != that.depotNo)
        return false;
      if (locNo != that.locNo)
        return false;
      if (!janCode.equals(that.janCode))
        return false;
      return true;
    }

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append(depotNo + "-" + locNo + " " + janCode + " ... ");
      Goods[] goods = resolveGoods();
      if (goods.length == 0) {
        s.append("\u5546\u54c1\u4e0d\u660e");
      } else {
        for (Goods aGoods: goods) {
          s.append(aGoods.getFullName() + " ");
        }
      }
      return s.toString();
    }
  }
}
