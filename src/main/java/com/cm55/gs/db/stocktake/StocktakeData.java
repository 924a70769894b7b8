/*
 * Stores one stocktake scan line: the input and action it came from, a timestamp, a JAN code and
 * optional goods id, depot and location numbers, a quantity, and a validity flag. The validity
 * flag is set to true by ActionReport for goods with no conflicting moves. The store lists an
 * action's invalid records in sorted order, collects its scanned goods ids, and finds a record by
 * action, JAN code, depot and location.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ETimestamp;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 棚卸データレコード.
 *
 */
@Table2(
  table="gs_stocktake_data",
  store=StocktakeData.StocktakeDataStore.class,
  abbr="std"
)
public class StocktakeData extends Record {

  /**
   * 本データの基本情報となる棚卸入力
   */
  @Column(references = StocktakeInput.class,label="\u68da\u5378\u5165\u529b\u3078\u306e\u53c2\u7167")
  public Long std_input_id;

  /**
   * 棚卸処理
   */
  @Column(references = StocktakeAction.class,label="\u68da\u5378\u51e6\u7406\u3078\u306e\u53c2\u7167")
  public Long std_action_id;
  /**
   * 棚卸日時
   */
  @Column(label="\u8abf\u67fb\u65e5\u6642")
  public ETimestamp std_timestamp;
  /**
   * JANコード
   */
  @Column(size=20,label="JAN\u30b3\u30fc\u30c9")
  public String std_jan_code;
  /**
   * 商品ＩＤ。空値の場合もある。
   */
  @Column(references = Goods.class,label="\u5546\u54c1\u53c2\u7167",optional=true)
  public Long std_goods_id;
  /**
   * デポ番号
   */
  @Column(label="\u30c7\u30dd\u756a\u53f7")
  public int std_depot_no;
  /**
   * ロケーション番号。０の場合はロケーション指定なし
   */
  @Column(label="\u30ed\u30b1\u756a\u53f7\u3002\u30ed\u30b1\u672a\u6307\u5b9a\u306e\u5834\u5408\u306f\uff10")
  public int std_loc_no;
  /**
   * 数量
   */
  @Column(label="\u6570\u91cf",type=Double.class)
  public GsQuantity std_quantity=GsQuantity.ZERO;
  /**
   * データが有効であるかどうかを示す。
   * これは棚卸アクションの最後において確定される
   */
  @Column(label="\u30c7\u30fc\u30bf\u6709\u52b9\u3002")
  public boolean std_valid;

  /**
   * Resolves std_input_id through the session, returning whatever type getById gives, cast to
   * StocktakeInput.
   */
  public StocktakeInput getInput() {
    return (StocktakeInput)getSession().getById(std_input_id);
  }
  
  /**
   * Goes through the input record, so the trace belongs to the input rather than to this line.
   */
  public Trace getTrace() {
    return getInput().getTrace();
  }
  
  public Goods getGoods() {
    // A record without a goods id has no goods, so null is returned without querying.
    if (std_goods_id == null) return null;
    return (Goods)getSession().getById(std_goods_id);
  }
  
  public StocktakeAction getAction() {
    return (StocktakeAction)getSession().getById(std_action_id);
  }
  
  @Override
  public String toString() {
    return "" + std_action_id
    +", time:"+std_timestamp
    +", goods:"+std_goods_id
    +", depot:"+std_depot_no
    +", loc:"+std_loc_no
    +", qty:"+std_quantity;
  }
  
  /**
   * ストア
   */
  public static class StocktakeDataStore extends Store<StocktakeData> {
    public StocktakeDataStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * 本処理の無効データのうち商品IDのあるレコードを、
     * デポ番号・ロケーション番号・棚卸日時の順にソートして得る
     */
    public StocktakeData[] findSortedByAction(Long actionId) {
      // Only invalid records that have a goods id are returned; valid records and records without
      // a goods id are excluded.
      StocktakeData[] recs = getWhere((ProgressInfo)null, 
        "std_action_id="+actionId
        +" and std_goods_id is not null"
        +" and std_valid=0");
      
      Arrays.sort(recs, new Comparator<StocktakeData>() {
        public int compare(StocktakeData left, StocktakeData right) {
          // まずはデポ番号で
          int result = left.std_depot_no - right.std_depot_no;
          if (result != 0) return result;
          // 次にロケーション番号
          result = left.std_loc_no - right.std_loc_no;
          if (result != 0) return result;
          // 次に棚卸日付
          return left.std_timestamp.compareTo(right.std_timestamp);
        }
      });
      return recs;
    }
    
    /**
     * 有効・無効を問わずデータより商品リストを作成する。
     */
    public Set<Long> findGoodsIdsByAction(Long actionId) {
      // Valid and invalid records are both included. The Set collapses repeated goods ids.
      QueryResult qr =
        session.queryResult("select std_goods_id"
        +" from gs_stocktake_data where std_action_id="+actionId
        +" and std_goods_id is not null");
      Set<Long> result = new HashSet<>();
      try {
        while (qr.next()) {
          Long id = (Long)qr.getObject(0);
          result.add(id);
        }
        return result;
      } finally {
        qr.close();
      }
    }

    /**
     * 指定の主キーを持つレコードを得る
     */
    public StocktakeData findByKey(
      Long actionId, String janCode, int depotNo, int locNo
    ) {
      // The JAN code is bound as a parameter while the numbers are concatenated. Only the first
      // matching row is used.
      QueryResult qr = session.queryResult(
        "select f_id from gs_stocktake_data"
        +" where std_action_id="+actionId
        +" and std_jan_code=?"
        +" and std_depot_no="+depotNo
        +" and std_loc_no="+locNo,
        janCode);
      try {
        // Returns null when no row matches.
        if (!qr.next()) return null;
        Long id = (Long)qr.getObject(0);
        return (StocktakeData)session.getById(id);
      } finally {
        qr.close();
      }
    }
  }
}
