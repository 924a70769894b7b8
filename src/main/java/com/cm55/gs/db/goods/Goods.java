/*
 * Goods defines the goods master record (one row per product) and its store, GoodsStore, which
 * holds all table-level queries and keeps a name/reading search index in step with every insert,
 * update and delete. JAN codes are stored as a long with a leading 1 so that leading zeros
 * survive. The string JAN accessors and the store's JAN lookups all add or strip that 1. System
 * goods are marked by a non-null gds_system, which holds a SystemType ordinal. They are kept out
 * of the search index, out of most id queries and out of deletion. Ids, counters and dependent
 * rows of other tables are reached through the session's stores, so records must be attached to a
 * session before those helpers are called.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.br.PersonView;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.misc.JanType;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.usercol.UserColumnDefLink;
import com.cm55.gs.db.util.CounterRecord;
import com.cm55.gs.db.util.CounterHandler;
import com.cm55.gs.db.util.KanaConverter;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.JanCode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 商品マスタ。
 */
@Table2(
    name = "gs_goods",
    storeClass = Goods.GoodsStore.class,
    index = "1:gds_jan_code",
    prefix = "gds"
)
public class Goods extends Record implements PersonView  {

  private static final long serialVersionUID = -5172430774945058295L;

  /**
   * 消費／賞味期限タイプ
   */
  public static enum LimitType {

    /**
     * Each constant's ordinal is what gds_limit_type stores, so reordering or inserting constants
     * changes the meaning of existing rows.
     */
    NONE("無し"), // 不適用
    DAYS("日単位"),
    MONTHS("月単位"),
    ;

    LimitType(String desc) {
      this.desc = desc;
    }

    public final String desc;

    /**
     * Holds the descriptions in ordinal order, so index i of this array matches values()[i] and
     * can back a choice list whose selected index is stored directly.
     */
    public static final String[] descriptions = new Converter<LimitType, String>(String.class) {
      public String convert(LimitType type) {
        return type.desc;
      }
    }.toTypedArray(values());
  }

  /**
   * テーブル
   */
  public static final class GoodsStore extends Store<Goods> implements NameIndex.NameYomiFields {

    public GoodsStore(Session session, TableMapping tm) {
      super(session,tm);
    }

    /**
     * The ids are concatenated into the condition as given, so both must be non-null for the
     * lookup to be meaningful.
     */
    public Goods findByMakerAndGroup(Long makerId, Long goodsGroupId) {
      return findOne("gds_maker_id="+makerId+" and gds_goods_group_id="+goodsGroupId);
    }

    /**
     * Loaded lazily on first use and then cached for the life of the store; transient keeps it out
     * of serialized state.
     */
    transient private InstoreJan instoreJan;
    private InstoreJan getInstoreJan() {
      if (instoreJan != null) {
        return instoreJan;
      }
      return instoreJan = InstoreJan.load(session);
    }

    /** 指定されたシステム商品を取得または作成します */
    public Goods ensureSystemGoods(SystemType systemType) {

      // 存在すればそれを返す
      Goods goods = findOne("gds_system="+systemType.ordinal());
      if (goods != null) {
        return goods;
      }

      // 存在しないので商品を生成
      goods = create();
      goods.gds_code = nextCode();
      goods.gds_name = systemType.desc;
      goods.gds_system = systemType.ordinal();
      goods.insert(null);
      return goods;
    }

    /** システム商品以外を検索 */
    public Set<Long> findNonSystemIds() {
      // Returns every id whose gds_system is null, which is the population the search index and
      // the class-tree handler work with.
      return idSetWhere("gds_system is null");
    }

    /**
     * The input is the printed JAN without the storage prefix; "4901234567894", for example, is
     * looked up as 14901234567894. An empty or non-numeric string yields an empty array instead of
     * an exception.
     */
    public Goods[] findByJan(String janCodeStr) {
      if (janCodeStr == null || janCodeStr.length() == 0)
        return new Goods[0];
      long janCode;
      try {
        janCode = Long.parseLong("1" + janCodeStr);
      } catch (Exception e) {
        return new Goods[0];
      }
      return getWhere(null, "gds_jan_code=" + janCode);
    }

    /**
     * Same prefixing and failure handling as findByJan, but only ids are fetched.
     */
    public Long[] findIdsByJan(String janCodeStr) {
      if (janCodeStr == null || janCodeStr.length() == 0)
        return new Long[0];
      long janCode;
      try {
        janCode = Long.parseLong("1" + janCodeStr);
      } catch (Exception e) {
        return new Long[0];
      }
      return findIdsWhere("gds_jan_code="+janCode);
    }

    /**
     * JANコード文字列の配列を与え、それに対応する商品idのセットの配列を得る
     */
    public Long[][] getIdsByJanCodes(final String[] janCodeStrings) {

      // The result array is parallel to the input: entry i holds the ids of goods whose JAN equals
      // janCodeStrings[i]. It is empty when that string is unparseable or matches nothing.
      if (log.isTraceEnabled()) log.trace("getByJanCode " + janCodeStrings.length);

      // JANコードlongの配列に変換する。変換できないものはnull
      Long[] janCodes = new Converter<String, Long>(Long.class){
        public Long convert(String janCodeStr) {
          try {
            return Long.parseLong("1" + janCodeStr);
          } catch (Exception e) {
            return null;
          } // catch
        } // convert()
      }.toTypedArray(janCodeStrings);

      // JANコード－商品Idマップ
      final Map<Long, Set<Long>> map = new HashMap<Long, Set<Long>>(janCodes.length);

      // nullでないJANコードをMapのキーに登録する。
      for (Long janCode: janCodes) {
        if (janCode == null)
          continue;
        // Callers must not pass the same JAN twice; with assertions enabled a duplicate fails
        // here.
        assert !map.containsKey(janCode);
        map.put(janCode, new HashSet<Long>());
      } // for

      if (log.isTraceEnabled()) log.trace("map.size " + map.size());

      // 一度に
      if (map.size() > 0) {
        // A single query covers all distinct codes at once; the key set is passed as one array
        // parameter for the in-list. Each returned row's JAN is one of the map keys, so the get in
        // the callback finds its set.
        session.queryAsync(
          null,
          "select gds_jan_code,f_id from gs_goods where gds_jan_code in ([)",
          new Object[] { map.keySet().toArray(new Long[0]) },
          new QueryResult.RowCallback() {
            public void onRow(QueryResult qr) {
              Long janCode = qr.getLong(0);
              Long goodsId = (Long)qr.getObject(1);
              if (log.isTraceEnabled()) log.trace(janCode + "," + goodsId);
              map.get(janCode).add(goodsId);
            }
          });
      } // if

      // 入力されたJANコードを入力順列で相応するセットを返す
      Long[][] ret = new Long[janCodes.length][];
      // Unparseable entries are null in janCodes, and map.get(null) returns null here, which is
      // how they end up with empty arrays.
      for (int i = 0; i < janCodes.length; ++i) {
        Set<Long> idSet = map.get(janCodes[i]);
        if (idSet == null) {
          ret[i] = new Long[0];
        } else {
          ret[i] = idSet.toArray(new Long[0]);
        }
      }
      return ret;
    }

    @Override
    public String getNameField() {
      return "gds_name";
    }

    @Override
    public String getYomiField() {
      return "gds_yomi";
    }

    /**
     * Created on first use. accepts limits the index to ordinary goods, and getTexts indexes both
     * name and reading, so a keyword matches either.
     */
    protected NameIndex.IndexUpdater<Goods> searchIndex;
    protected NameIndex.IndexUpdater<Goods> getSearchIndex() {
      if (searchIndex != null)
        return searchIndex;
      return searchIndex = new NameIndex.IndexUpdater<Goods>(this) {
        protected String[] getTexts(Goods rec) {
          return new String[] { rec.gds_name, rec.gds_yomi };
        }

        @Override
        protected boolean accepts(Goods t) {
          if (t.gds_system == null)
            return true;
          return false;
        }
      };
    }

    /**
     * Pausing only switches off index maintenance through setPaused; rebuildSearchIndex can be
     * used afterwards to bring the index up to date.
     */
    public void setSearchEnabled(boolean enabled) {
      getSearchIndex().setPaused(!enabled);
    }

    @Override
    public boolean insert(Object sender, Goods goods) {
      // The index is touched only after the row insert succeeds, so a failed insert leaves no
      // orphan index entry.
      if (!super.insert(sender, goods))
        return false;
      getSearchIndex().updateIndex(goods);
      return true;
    }

    @Override
    public int update(Object sender, Goods rec) {
      // isChanged is evaluated before super.update runs, so the comparison is made against the
      // record's state before this write. The reindex then happens only when that check reported a
      // change.
      boolean changed = getSearchIndex().isChanged(rec);
      int ret = super.update(sender, rec);
      if (changed)
        getSearchIndex().reindex(rec);
      return ret;
    }

    @Override
    public int delete(Object sender, Goods rec) {
      // システム商品は削除しない
      if (rec == null || rec.getSystem() != null) return 0;
      int ret = super.delete(sender, rec);
      getSearchIndex().deleteIndex(rec);
      return ret;
    }

    public int countByKeyword(String keyword) {
      return getSearchIndex().countMatches(keyword);
    }

    /** キーワードを含む商品のＩＤセットを返す */
    public Set<Long> findIdsByKeyword(String keyword) {
      return getSearchIndex().searchMatches(keyword);
    }

    public void rebuildSearchIndex() {
      getSearchIndex().reindexAll();
    }

    /** 商品コードを指定して、商品を取得する。無ければnullを返す */
    @Deprecated
    public Goods findByCode(Integer code) {
      Goods[] recs = getWhere(null, "gds_code="+code);
      if (recs.length == 0)
        return null;
      assert recs.length == 1;
      return recs[0];
    }

    /** 商品コードを指定して商品を取得する。無ければnullを返す
     * @param includeSystem システム商品を含む場合true */
    public Goods findByCodeFiltered(Integer code, boolean includeSystem) {
      String where = "gds_code="+code;
      if (!includeSystem)
        where += " and gds_system is null";
      Goods[] recs = getWhere(null, where);
      if (recs.length == 0)
        return null;
      assert recs.length == 1;
      return recs[0];
    }

    /**
     * Every id later passed to compare must belong to a record in goodsList, because the
     * comparator looks records up in this map.
     */
    public Record.IdComparator createComparator(Collection<Goods> goodsList) {
      Map<Long, Goods> goodsMap = new HashMap<Long, Goods>(goodsList.size());
      for (Goods goods: goodsList) {
        goodsMap.put(goods.f_id, goods);
      }
      return new Record.IdComparator() {
        @Override
        public int compare(Long id1, Long id2) {
          Goods g1 = goodsMap.get(id1);
          Goods g2 = goodsMap.get(id2);

          int y1 = g1.gds_yomi.length();
          int y2 = g2.gds_yomi.length();
          // Goods with a reading sort before goods without one. When both readings are non-empty
          // and equal, or both are empty, the order falls through to name and then spec. For
          // example, ("", "B") sorts after ("か", "Z").
          if (y1 > 0 && y2 > 0) {
            int r = g1.gds_yomi.compareTo(g2.gds_yomi);
            if (r != 0)
              return r;
          } else {
            if (y1 > 0)
              return -1;
            else if (y2 > 0)
              return 1;
          }
          int r = g1.gds_name.compareTo(g2.gds_name);
          if (r != 0)
            return r;
          return g1.gds_spec.compareTo(g2.gds_spec);
        }
      };
    }

    /**
     * メーカー商品IDリストのマップを得る。MAPキーはメーカーID
     */
    public Map<Long, ArrayList<Long>> mapIdsByMaker() {

      /** 商品のメーカーID－リストマップ */
      Map<Long, ArrayList<Long>> maker2Goods = new HashMap<Long, ArrayList<Long>>();

      // メーカーIDごとに、リストを形成する。システム商品は除外する
      QueryResult qr = session.queryResult("select gds_maker_id,f_id from gs_goods where gds_system is null");
      try {
        while (qr.next()) {
          Long maker_id = (Long) qr.getObject(0);
          ArrayList<Long> goodsList = maker2Goods.get(maker_id);
          if (goodsList == null) {
            goodsList = new ArrayList<Long>();
            maker2Goods.put(maker_id, goodsList);
          }
          goodsList.add((Long) qr.getObject(1));
        }
      } finally {
        qr.close();
      }
      return maker2Goods;
    }

    /**
     * 仕入先商品IDリストのマップを得る。MAPキーは仕入先ID
     */
    public Map<Long, ArrayList<Long>> mapIdsBySupplier() {

      /** 商品の仕入先ID－リストマップ */
      Map<Long, ArrayList<Long>> sup2Goods = new HashMap<Long, ArrayList<Long>>();

      // 仕入先IDごとに、リストを形成する。システム商品は除外する
      QueryResult qr = session.queryResult("select gds_main_supplier_id,f_id from gs_goods where gds_system is null");
      try {
        while (qr.next()) {
          Long maker_id = (Long) qr.getObject(0);
          ArrayList<Long> goodsList = sup2Goods.get(maker_id);
          if (goodsList == null) {
            goodsList = new ArrayList<Long>();
            sup2Goods.put(maker_id, goodsList);
          }
          goodsList.add((Long) qr.getObject(1));
        }
      } finally {
        qr.close();
      }
      return sup2Goods;
    }

    /**
     * 商品グループIDリストのマップを得る。MAPキーはグループID
     */
    public Map<Long, ArrayList<Long>> mapIdsByGroup() {

      /** 商品のグループID－リストマップ */
      Map<Long, ArrayList<Long>> group2Goods = new HashMap<Long, ArrayList<Long>>();

      // グループIDごとに、リストを形成する。システム商品は除外する
      QueryResult qr = session.queryResult("select gds_goods_group_id,f_id from gs_goods where gds_system is null");
      try {
        while (qr.next()) {
          Long groupId = (Long) qr.getObject(0);
          ArrayList<Long> goodsList = group2Goods.get(groupId);
          if (goodsList == null) {
            goodsList = new ArrayList<Long>();
            group2Goods.put(groupId, goodsList);
          }
          goodsList.add((Long) qr.getObject(1));
        }
      } finally {
        qr.close();
      }
      return group2Goods;
    }

    /** 商品Idの集合から、それらの商品の主仕入先Idを求めます */
    public Set<Long> findSupplierIds(Set<Long> goodsSet) {
      Set<Long> supplierSet = new HashSet<Long>();
      // The query groups by supplier so each id arrives once; a null main supplier shows up as a
      // null element in the set.
      session.queryAsync(
        null,
        "select gds_main_supplier_id from gs_goods where f_id in ([) group by gds_main_supplier_id",
        new Object[] { goodsSet.toArray(new Long[0]) }, new QueryResult.RowCallback() {
          public void onRow(QueryResult qr) {
            Long id = (Long) qr.getObject(0);
            supplierSet.add(id);
          }
        });
      return supplierSet;
    }

    /** 次の商品コードを得る */
    public int nextCode() {
      // The counter is named after the table, so every goods code issued here comes from one
      // shared sequence.
      CounterHandler counterHandler = InjectorHolder.get(CounterHandler.class);
      return counterHandler.next(this.getTableName());
    }

    /** 商品コードカウンターを同期する */
    public int syncCounter(int code) {
      // Moves the table-named counter so codes already used up to the given value are not issued
      // again.
      return CounterRecord.advanceTo(session, this.getTableName(), code);
    }

    /** 指定コード以上のなるべく小さいコードを割り当てる */
    public int allocateCode(int _nextCode) {
      // Codes start at 1; zero or negative requests are rejected before any database work.
      if (_nextCode < 1)
        throw new IllegalArgumentException();

      // カウンター名はテーブル名
      final String cntName = this.getTableName();

      int nextCode = _nextCode;

      // 例外が発生した場合は繰り返す
      for (;;) {
        try {
          // トランザクションを開始する
          final Session session = getSession().getDatabase().openSession(null);
          try {
            // 使用済みの最大コードを得る
            Integer maxCode = (Integer) getSession().queryOne("select max(gds_code) from gs_goods");
            if (maxCode != null)
              nextCode = Math.max(maxCode + 1, nextCode);
            
            CounterRecord.CounterRecordStore cntStore = (CounterRecord.CounterRecordStore) session.getStore(CounterRecord.class);
            CounterRecord cnt = cntStore.findOne("cnt_name=?",
              new Object[] { cntName});

            // カウンタが無ければ作成
            if (cnt == null) {
              cnt = cntStore.create();
              cnt.cnt_name = cntName;
            } // if

            // nextCodeと同じなら終了
            if (nextCode == cnt.cnt_value)
              return nextCode;

            // 次のカウンタを設定する。カウンタ最大値を超えるなら１に戻す
            cnt.cnt_value = nextCode;
            // A positive cnt_maximum caps the counter: when the chosen code is above it, the
            // counter is reset to 1 and 1 is the returned value.
            if (cnt.cnt_maximum > 0 && cnt.cnt_value > cnt.cnt_maximum)
              cnt.cnt_value = 1;

            // 新しいカウンタを書き込む
            cnt.write(null);

            // コミット
            session.commit(null);
            return cnt.cnt_value;
          } finally {
            session.close();
          } // finally
        } catch (DbException ignored) {
          continue; // 再試行する
        } // catch
      } // for
    } // allocateCode

    /** 商品をコピーします。コピー先には新しい商品コードが割り当てられます。 */
    public Goods copyGoods(Goods from) {

      // Copies attributes only. The JAN code, system flag, alternate goods, remarks, expense,
      // service and interim flags keep the new record's defaults. A fresh code comes from
      // nextCode, and the registration date is set to now.
      Goods to = create();

      // 複数の値をコピー
      to.gds_name = from.gds_name;
      to.gds_yomi = from.gds_yomi;
      to.gds_maker_id = from.gds_maker_id;
      to.gds_main_supplier_id = from.gds_main_supplier_id;
      to.gds_spec = from.gds_spec;
      to.gds_measure = from.gds_measure;
      to.gds_qty_per_case = from.gds_qty_per_case;
      to.gds_qty_per_board = from.gds_qty_per_board;
      to.gds_staple_id = from.gds_staple_id;
      to.gds_frac_quantity = from.gds_frac_quantity;
      to.gds_frac_selling = from.gds_frac_selling;
      to.gds_goods_group_id = from.gds_goods_group_id;
      to.gds_has_extra_name = from.gds_has_extra_name;
      to.gds_var_purchase_price = from.gds_var_purchase_price;
      to.gds_var_sales_price = from.gds_var_sales_price;
      to.gds_limit_type = from.gds_limit_type;
      to.gds_window_time = from.gds_window_time;
      to.gds_unit = from.gds_unit;
      to.gds_code = nextCode();
      to.gds_nontaxable = from.gds_nontaxable;
      to.gds_no_taxed = from.gds_no_taxed;
      to.gds_instore_barcode = from.gds_instore_barcode;
      to.gds_registered_date = new EDate(); // 現在日付
      to.gds_height = from.gds_height;
      to.gds_width = from.gds_width;
      to.gds_depth = from.gds_depth;

      // The record is written before the dependent rows are copied, since those copies are keyed
      // by to.f_id.
      to.write(null);

      // 価格をコピー
      PriceSlot.PriceSlotDao priceSlotStore = (PriceSlot.PriceSlotDao) session.getStore(PriceSlot.class);
      priceSlotStore.copyPrices(from.f_id, to.f_id);

      // 発注方針をコピー
      OrderPolicy.OrderPolicyStore policyStore = (OrderPolicy.OrderPolicyStore) session.getStore(OrderPolicy.class);
      policyStore.copyPolicy(from.f_id, to.f_id);

      // 在庫補充をコピー
      DepotFill.DepotFillStore fillUpStore = (DepotFill.DepotFillStore) session.getStore(DepotFill.class);
      fillUpStore.copyForGoods(from.f_id, to.f_id);

      // 在庫ロケーションをコピー
      GoodsLocation.GoodsLocationStore goodsLocStore = (GoodsLocation.GoodsLocationStore) session.getStore(GoodsLocation.class);
      goodsLocStore.copyForGoods(from.f_id, to.f_id);

      return to;
    } // copyGoods

    public void removeIds(Object sender, Set<Long> ids) {
      // Works on a copy, so the caller's set is not changed, and drops system goods up front;
      // delete would also skip them.
      ids = new HashSet<Long>(ids);
      ids.removeAll(idSetWhere("gds_system is not null"));
      for (Goods goods: getRecordsByIds(null, ids)) delete(sender, goods);
    }

    /**
     * Finds goods whose JAN starts with the given digits by turning the prefix into a half-open
     * numeric range over the stored, 1-prefixed codes.
     */
    public Set<Long> findIdsByJanHead(JanType janType, String janHead) {

      // An empty prefix returns every id, system goods included. A prefix longer than the JAN
      // type's length can match nothing.
      if (janHead.length()==0) return allIds();

      if (janHead.length() > janType.size) { return Collections.emptySet(); }

      int surplus = janType.size-janHead.length();
      assert surplus >= 0;

      // 指定された先頭数字とのbetweenに該当する商品idの集合を求めます。
      long janMin;
      long janMax;

      try {
        janMin = Long.parseLong("1" + janHead);
        janMax = janMin + 1;
      } catch (Exception e) {
        // 数値に変換できなければ該当なし
        return Collections.emptySet();
      }

      // Each missing digit multiplies both bounds by ten. With a 13-digit type and head "49",
      // surplus is 11, so the range runs from 149×10^11 to 150×10^11 (exclusive), which covers
      // every stored 13-digit code beginning with 49.
      while (surplus>0) {
        janMin = janMin * 10;
        janMax = janMax * 10;
        --surplus;
      }

      String p = janMin+" <= gds_jan_code and gds_jan_code < "+janMax;
      if (log.isTraceEnabled()) log.trace("getIdsByJanHead "+p);
      return idSetWhere(p);
    }
  } // TableClass

  /**
   * システム商品定義
   */
  public static enum SystemType {
    /**
     * The ordinal of each constant is what gds_system stores, and getSystem maps it back with
     * values(), so the order of these constants must stay fixed.
     */
    SET_DISCOUNT("（セット販売商品値引き）"),
    MIXMATCH_DISCOUNT("（ミックス＆マッチ値引）"),
    ;

    SystemType(String desc) {
      this.desc = desc;
    }

    public final String desc;
  }

  private static final Log log = LogFactory.getLog(Goods.class);

  /** 課税／非課税 */
  @Column(comment = "0:課税、1:非課税")
  public boolean gds_nontaxable;

  /** 商品単位の文字列（"個"など）。指定しなければ"ｹ"が適用される */
  @Column(comment = "単位文字列", size = 5, nullable = true)
  public String gds_unit;

  /** 商品追加名を持つ */
  @Column(comment = "商品追加名を持つ。あらかじめ決められた商品名だけでは不十分")
  public boolean gds_has_extra_name;

  /** 商品追加名をくるむ括弧、開く側 */
  public static final String EXTRA_NAME_OPEN = "≪";

  /** 商品追加名をくるむ括弧。閉じる側 */
  public static final String EXTRA_NAME_CLOSE = "≫";

  /** 可変税込売価 */
  @Column(comment = "可変税込売価")
  public boolean gds_var_sales_price;

  /** 可変税別仕入額 */
  @Column(comment = "可変税別仕入額")
  public boolean gds_var_purchase_price;

  /** 商品単価の小数点を有効にするか */
  @Column(comment = "販売価格に小数点可能")
  public boolean gds_frac_selling;

  @Column(comment = "数量に小数点可能")
  public boolean gds_frac_quantity;

  /**
   * Null for ordinary goods; a SystemType ordinal for goods created by ensureSystemGoods.
   */
  @Column(comment = "システム使用", nullable = true, indexed = true)
  public Integer gds_system; // システムで使用する商品

  @Column(comment="旧特殊商品。現在は使用されていないが、旧特殊商品であることを示すために残してある", nullable=true)
  public Integer gds_special;
  
  @Column(comment= "簡易登録フラグ")
  public boolean gds_interim;
  
  /** PersonViewのよみ */
  public String getName2() {
    return getYomi();
  }

  public String getYomi() {
    return gds_yomi;
  }

  /**
   * Rows with no unit string read as "ｹ".
   */
  public String getUnit() {
    if (gds_unit == null) {
      return "ｹ";
    }
    return gds_unit;
  }

  public static String getDisplayName(Goods goods, String extraName) {
    return appendExtraName(goods.getFullName(), extraName);
  }

  /**
   * With a null extraName the name is returned unchanged; otherwise, for example, "Cola 500ml" and
   * "red" give "Cola 500ml≪red≫".
   */
  public static String appendExtraName(String nameSpec, String extraName) {
    if (extraName == null) {
      return nameSpec;
    }
    return nameSpec + EXTRA_NAME_OPEN + extraName + EXTRA_NAME_CLOSE;
  }

  /**
   * Returns null for ordinary goods; a stored value outside the enum's range throws
   * ArrayIndexOutOfBoundsException.
   */
  public SystemType getSystem() {
    if (gds_system == null)
      return null;
    return SystemType.values()[gds_system];
  }

  /** 商品名 */
  @Column(size = 80)
  public String gds_name = "";

  /** 読み */
  @Column(size = 40)
  public String gds_yomi = "";

  /** メーカーID */
  @Column(refers = Maker.class, nullable = true)
  public Long gds_maker_id;

  /** 主仕入先ID */
  @Column(refers = Supplier.class, nullable = true)
  public Long gds_main_supplier_id;

  /**
   * The reading is normalised through KanaConverter on this path only; assigning gds_yomi directly
   * skips the conversion.
   */
  public void setYomi(String yomi) {
    gds_yomi = KanaConverter.convert(yomi);
  }

  /** 商品規格 */
  @Column(size = 20)
  public String gds_spec = "";

  @Column
  private int gds_measure = 0;

  /** ケース入数 */
  @Column(comment = "ケース入数")
  public int gds_qty_per_case;

  /** ボール入数 */
  @Column(comment = "ボール入数")
  public int gds_qty_per_board;

  /** 消費・賞味期限タイプ（無し、日単位、月単位） */
  @Column(comment = "消費・賞味期限タイプ")
  public int gds_limit_type;

  /** 猶予期間 */
  @Column
  public int gds_window_time;

  /** 商品コード */
  @Column(comment = "コード", indexed = true)
  public int gds_code;

  /** 無税商品フラグ。 */
  @Column(comment = "無税商品")
  public boolean gds_no_taxed;

  /** インストアバーコード作成 */
  @Column(comment = "インストアバーコード作成")
  public boolean gds_instore_barcode;

  /** 消費期限タイプを得る（日単位、月単位） */
  public LimitType getLimitType() {
    // Indexes the enum by the stored ordinal, so a value outside 0 to 2 throws
    // ArrayIndexOutOfBoundsException.
    return LimitType.values()[gds_limit_type];
  }

  /** 消費期限タイプを設定する（日単位、月単位） */
  public void setLimitType(LimitType limitType) {
    this.gds_limit_type = limitType.ordinal();
  }

  /** 期限の説明文字列を生成する */
  public String describeLimit() {
    // The result looks like "日単位 猶予：3", with the grace period added only when a limit type is set.
    // For NONE it is "無し " with a trailing space.
    StringBuilder buf = new StringBuilder();
    LimitType limitType = getLimitType();
    buf.append(limitType.desc + " ");
    if (limitType != LimitType.NONE) {
      buf.append("猶予：" + gds_window_time);
    }
    return buf.toString();
  }

  /** 商品登録日 */
  @Column(comment = "商品登録日", nullable = true)
  public EDate gds_registered_date = new EDate();

  /** JANコード */
  @Column(comment = "JANコード")
  public long gds_jan_code;

  /** 商品グループID */
  @Column(comment = "商品グループID", refers = GoodsGroup.class, nullable = true)
  public Long gds_goods_group_id;

  /**
   * 経費フラグ。
   */
  @Column(comment = "経費")
  public boolean gds_biz_expense;

  /** 定番区分ＩＤ */
  @Column(refers = Staple.class, comment = "定番区分", nullable = true)
  public Long gds_staple_id;

  /** サービス商品フラグ。実物がなく、在庫もない。 */
  @Column(comment = "サービス：実態がなく、在庫もなし")
  public boolean gds_is_service;

  /** 商品の高さmm */
  @Column(comment = "商品の高さ(mm)")
  public int gds_height;

  /** 商品の幅mm */
  @Column(comment = "商品の幅(mm)")
  public int gds_width;

  /** 商品の奥行きmm */
  @Column(comment = "商品の奥行き(mm)")
  public int gds_depth;
  
  /** 代替商品Id。商品Aの代替に商品Bが使用される */
  @Column(comment = "代替商品", refers = Goods.class, nullable = true)
  public Long gds_alt_goods_id;
  
  /**
   * 商品備考
   */
  @Column(comment = "備考", size = 0, nullable = true)
  public String gds_remarks;

  /** 
   * 商品グループを得る。無ければnull
   */
  public GoodsGroup getGoodsGroup() {
    return (GoodsGroup)getSession().getById(gds_goods_group_id);
  }

  /**
   * 商品の発注方針を得る
   */
  public OrderPolicy getPolicy() {
    OrderPolicy.OrderPolicyStore store = (OrderPolicy.OrderPolicyStore) getSession().getStore(OrderPolicy.class);
    return store.findByGoodsId(f_id);
  }

  /** JANコードの値を得る */
  public JanCode getJanValue() {
    return new JanCode(getJanString());
  }

  /**
   * JANコードの文字列表現を得る。実際のJANコードは頭に１がついている。文字列表現ではそれを省く。
   */
  public String getJanString() {
    // Zero is the "no JAN" value and maps to the empty string. Otherwise the leading storage digit
    // is dropped, so 14901234567894 prints as "4901234567894".
    if (gds_jan_code == 0L)
      return "";
    String s = "" + gds_jan_code;
    return s.substring(1);
  }

  /** JANコードの文字列表現を与えて、設定する */
  public void setJanString(String janCodeFull) {
    // Null or empty clears the code to 0. A non-numeric string leaves the previous value in place,
    // because the exception is swallowed before any assignment.
    try {
      if (janCodeFull == null || janCodeFull.equals("")) {
        gds_jan_code = 0;
      } else {
        gds_jan_code = Long.parseLong("1" + janCodeFull);
      } // if
    } catch (Exception e) {
      // 例外の場合は数値変換不能。無視する。
    } // catch
  } // setJanString

  /**
   * JANコードがない時はインストアのコードを返す。displayがtrueの場合表示用の文字列として
   * 先頭に*をつけます。
   */
  public String getJanOrInstoreCode(boolean display) {
    // A real JAN wins. Without one, the goods code is formatted as an in-store barcode, with "*"
    // in front only when display is true.
    String janStr = this.getJanString();
    if (janStr.length() > 0)
      return janStr;
    GoodsStore goodsStore = (GoodsStore) getStore();
    String prefix = "";
    if (display) {
      prefix += "*";
    }
    return prefix + goodsStore.getInstoreJan().getGoodsHeadAccessor().formatJan(gds_code);
  }

  /**
   * 商品コードのインストアバーコードを得る。
   */
  public String getInstoreCode() {
    // Unlike getJanOrInstoreCode, this ignores the JAN entirely and passes on whatever
    // formatJanOrNull returns for the goods code.
    GoodsStore goodsStore = (GoodsStore) getStore();
    return goodsStore.getInstoreJan().getGoodsHeadAccessor().formatJanOrNull(gds_code);
  }

  /** 定番区分を得る */
  public Staple getStaple() {
    return (Staple)getSession().getById(gds_staple_id);
  }

  /** 定番区分を設定する */
  public void setStaple(Staple staple) {
    if (staple == null)
      gds_staple_id = null;
    else
      gds_staple_id = staple.f_id;
  }

  /**
   * 商品名を得る。
   */
  public String getName() {
    return gds_name;
  }

  /**
   * 商品名を設定する。
   */
  public void setName(String name) {
    gds_name = name;
  }

  /**
   * 読みを得る。
   */
  public String getYomiText() {
    return gds_yomi;
  }

  /**
   * メーカーIDを得る。
   */
  public Long getMakerId() {
    return gds_maker_id;
  }

  /**
   * メーカーを設定する。
   * 
   * @param makerId
   *  メーカーID
   */
  public void setMakerId(Long makerId) {
    gds_maker_id = makerId;
  }

  /**
   * 商品規格を得る。
   * 
   * @return
   *  商品規格文字列
   */
  public String getSpec() {
    return gds_spec;
  }

  /**
   * 商品規格を設定する。
   * 
   * @param spec
   *  商品規格文字列
   */
  public void setSpec(String spec) {
    gds_spec = spec;
  }

  /**
   * ケース入数を取得する
   * 
   * @return
   *  ケース入数
   */
  public int getQtyPerCase() {
    return gds_qty_per_case;
  }

  /**
   * ケース入数を設定する。
   * 
   * @param qtyPerCase
   *  ケース入数
   */
  public void setQtyPerCase(int qtyPerCase) {
    this.gds_qty_per_case = qtyPerCase;
  }

  /**
   * メーカーを得る。メーカーが無ければnullを返す
   */
  public Maker getMaker() {
    if (gds_maker_id == null)
      return null;
    Maker.MakerStore makerStore = (Maker.MakerStore) getSession().getStore(Maker.class);
    return makerStore.getRecord(gds_maker_id);
  }

  /**
   * メーカー名を得る。メーカーが無ければ空文字列を返す
   */
  public String getMakerName() {
    if (gds_maker_id == null)
      return "";
    Maker.MakerStore makerStore = (Maker.MakerStore) getSession().getStore(Maker.class);
    return makerStore.getRecord(gds_maker_id).getName();
  }

  /**
   * 主仕入先を得る
   */
  public Supplier getMainSupplier() {
    if (gds_main_supplier_id == null)
      return null;
    Supplier.SupplierStore supplierStore = (Supplier.SupplierStore) getSession().getStore(Supplier.class);
    return supplierStore.getRecord(gds_main_supplier_id);
  }

  /**
   * 主仕入先の名前を得る
   */
  public String getMainSupplierName() {
    Supplier supplier = getMainSupplier();
    if (supplier == null)
      return "";
    return supplier.getName();
  }

  /*
   * 文字列表現
   */
  public String toString() {
    StringBuffer prefix = new StringBuffer();

    String result = gds_name;
    if (prefix.length() > 0) {
      result = "[" + prefix.toString() + "] " + gds_name;
    }
    // Unlike getFullName, the separating space is appended even when the spec is empty.
    result += " " + gds_spec;
    return result;
  }

  /** 商品名と規格から完全名を得る */
  public String getFullName() {
    // Name and spec joined by one space, e.g. "Cola" and "500ml" give "Cola 500ml". With an empty
    // spec only the name is returned.
    String result = gds_name;
    if (gds_spec.length() > 0) {
      result = result + " " + gds_spec;
    }
    return result;
  }

  /**
   * メーカー情報つきの商品フルネームを取得...
   */
  public String getDisplayNameWithMaker() {
    StringBuilder buf=new StringBuilder();
    buf.append(getFullName());
    // With a maker set, the maker's name is fetched through the maker store and appended in
    // full-width parentheses; otherwise a fixed "maker not set" suffix is appended.
    if (gds_maker_id!=null) {
      Maker.MakerStore makerStore=(Maker.MakerStore)getSession().getStore(Maker.class);
      Maker maker=makerStore.getRecord(gds_maker_id);
      buf.append("（メーカー："+maker.getName()+"）");
    }
    else {
      buf.append("（メーカー未設定）");
    }
    return buf.toString();
  }
  
  /**
   * Selling prices are read as the total of the slot value, while getBuyingPrice reads the body.
   * The asserts check that the kind belongs to the matching division.
   */
  public GsPrice getSellingPrice(EDate date, PriceKind priceKind) {
    assert priceKind.division == PriceDivision.SELLING;
    PriceSlot.PriceSlotDao store = (PriceSlot.PriceSlotDao)getSession().getStore(PriceSlot.class);
    return store.valueOfKind(this, priceKind, date).getTotal();
  }

  public GsPrice getBuyingPrice(EDate date, PriceKind priceKind) {
    assert priceKind.division == PriceDivision.BUYING;
    PriceSlot.PriceSlotDao store = (PriceSlot.PriceSlotDao)getSession().getStore(PriceSlot.class);
    return store.valueOfKind(this, priceKind, date).getBody();
  }
 
  /**
   * この商品の代替商品を得る
   */
  public Goods getAltGoods() {
    return (Goods)findById(gds_alt_goods_id);
  }
  
  /**
   * この商品を代替商品として使用している商品を取得する
   */
  public Goods[] findAltGoods() {
    // Reverse lookup of gds_alt_goods_id: returns every goods that names this one as its
    // alternate.
    GoodsStore goodsStore = (GoodsStore)getStore();
    return goodsStore.getWhere(null,"gds_alt_goods_id="+f_id);
  }
  
  /**
   * 備考を設定する
   */
  public void setRemarks(String remarks) {
    gds_remarks = StringUtil.normalizeWhitespace(remarks);
  }
  
  /**
   * 備考を得る
   */
  public String getRemarks() {
    return gds_remarks;
  }
  
  public String checkReferences() {
    // Every class in this set has its rows removed by deleteCascade. Excluding them means the
    // description lists only referrers outside that set.
    Set<Class<? extends Record>>except=new HashSet<>();
    except.add(PriceSlot.class);
    except.add(OrderPolicy.class);
    except.add(DepotFill.class);
    except.add(PurchasePrice.class);
    except.add(DepotInventory.class);
    except.add(GoodsInventory.class);
    except.add(GoodsRecord.class);
    except.add(GoodsLocation.class);
    except.add(UserColumnDefLink.class);
    return describeReferrers(except);
  }
  
  public void deleteCascade(Object sender) {
    
    Session session=getSession();
    // All dependent deletes and the goods delete run under one savepoint. If any step throws,
    // commit is skipped and the finally block rolls the savepoint back.
    Transaction savept=session.setSavePoint();
    try {
      // Dependent rows are cleared first, and the goods row itself is deleted only at the end,
      // after all of them.
      PriceSlot.PriceSlotDao priceSlotStore=(PriceSlot.PriceSlotDao)session.getStore(PriceSlot.class);
      priceSlotStore.onGoodsDeleted(sender, f_id);
  
      PriceState.PriceStateStore store=(PriceState.PriceStateStore)session.getStore(PriceState.class);
      store.deleteFor(f_id);
      
      OrderPolicy.OrderPolicyStore policyStore=(OrderPolicy.OrderPolicyStore)session.getStore(OrderPolicy.class);
      policyStore.onGoodsChanged(sender, f_id);
  
      DepotFill.DepotFillStore fillUpStore=(DepotFill.DepotFillStore)session.getStore(DepotFill.class);
      fillUpStore.deleteForGoods(sender, f_id);
  
      PurchasePrice.PurchasePriceStore suppStore=(PurchasePrice.PurchasePriceStore)session.getStore(PurchasePrice.class);
      suppStore.deleteByGoods(sender, f_id);
  
      DepotInventory.DepotInventoryStore depotInvStore=(DepotInventory.DepotInventoryStore)session.getStore(DepotInventory.class);
      depotInvStore.deleteByGoods(sender, f_id);
  
      GoodsInventory.GoodsInventoryStore goodsInvStore=(GoodsInventory.GoodsInventoryStore)session.getStore(GoodsInventory.class);
      goodsInvStore.deleteByGoodsId(sender, f_id);
      
      GoodsRecord.GoodsImageDao imageStore=(GoodsRecord.GoodsImageDao)session.getStore(GoodsRecord.class);
      imageStore.deleteByGoodsId(sender, f_id);
      
      GoodsLocation.GoodsLocationStore locStore=(GoodsLocation.GoodsLocationStore)session.getStore(GoodsLocation.class);
      locStore.removeGoods(sender, f_id);
  
      UserColumnDefLink.UserColStringStore strStore=(UserColumnDefLink.UserColStringStore)session.getStore(UserColumnDefLink.class);
      strStore.deleteByTarget(f_id);
    
      delete(sender);
      savept.commit();
    }
    finally {
      savept.rollback();
    }
  }
  
  /**
   * Same ordering as the comparator built by createComparator (reading first, goods with a reading
   * ahead of those without, then name, then spec), but applied directly to records instead of ids.
   */
  public static final Comparator<Goods> YOMI_NAME_COMPARATOR=new Comparator<Goods>() {
    public int compare(Goods g1, Goods g2) {

      int y1 = g1.gds_yomi.length();
      int y2 = g2.gds_yomi.length();
      if (y1 > 0 && y2 > 0) {
        int r = g1.gds_yomi.compareTo(g2.gds_yomi);
        if (r != 0)
          return r;
      } else {
        if (y1 > 0)
          return -1;
        else if (y2 > 0)
          return 1;
      }
      int r = g1.gds_name.compareTo(g2.gds_name);
      if (r != 0)
        return r;
      return g1.gds_spec.compareTo(g2.gds_spec);
    }
  };

  /** 商品をターゲットとするクラスツリーのハンドラ。 */
  public static class GoodsTargetHandler extends ClassTree.ClassTreeHandler {
    public GoodsTargetHandler(ClassTree classTree) {
      super(classTree);
    }

    @Override
    protected Set<Long> loadRealIds() {
      GoodsStore goodsStore = (GoodsStore)store.getStore(Goods.class);
      long start=0;
      if (log.isTraceEnabled()) {
        start=System.currentTimeMillis();
        log.trace("CTHandler.getAllTargetIds start:s"+start);
      }
      Set<Long> set = goodsStore.findNonSystemIds();
      if (log.isTraceEnabled()) {
        long end = System.currentTimeMillis();
        log.trace("end:"+end);
        log.trace("passed:"+(end-start)/1000);
      }
      return set;
    }
  }

  /** システム商品を初期化します。 */
  public static void initSystemGoods(Session session) {

    GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
    // Safe to run repeatedly, because ensureSystemGoods returns an existing row for each type and
    // creates only those that are missing.
    for (SystemType systemType : SystemType.values()) {
      goodsStore.ensureSystemGoods(systemType);
    }
  }
}
