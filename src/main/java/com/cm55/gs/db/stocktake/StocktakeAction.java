/*
 * Represents one numbered pass of a stocktake; numbers run from 0 within each stocktake. The class
 * answers questions about this pass's data records: which goods are still invalid, which goods
 * were scanned, and which invalid goods from the previous pass were not rescanned. generateReport
 * hands the pass to ActionReport, and the store finds passes by stocktake and number.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * 棚卸や差異結果修正処理。
 *
 */
@Table2(
  table="gs_stocktake_action",
  store=StocktakeAction.StocktakeActionStore.class,
  indexes="0:sta_stocktake_id,sta_number",
  abbr="sta"
)
public class StocktakeAction extends Record {
  private static final Logger log = LoggerFactory.getLogger(StocktakeAction.class);
  
  /** 棚卸参照 */
  @Column(references = Stocktake.class,label="\u68da\u5378\u3078\u306e\u53c2\u7167")
  public Long sta_stocktake_id;

  /** 処理番号。０から開始 */
  @Column(label="\u51e6\u7406\u756a\u53f7\u3002\uff10\u304b\u3089\u958b\u59cb")
  public int sta_number;
  
  /**
   * Returns the Stocktake this pass belongs to, not another action.
   */
  public Stocktake getAction() {
    Stocktake.StocktakeStore stocktakeStore = (Stocktake.StocktakeStore) getSession().getStore(Stocktake.class);
    return stocktakeStore.findById(sta_stocktake_id);
  }
  
  public StocktakeAction getPrevious() {
    // Pass 0 has no predecessor. Otherwise the store asserts that the previous number exists.
    if (sta_number==0) return null;
    StocktakeActionStore store = (StocktakeActionStore)getSession().getStore(StocktakeAction.class);
    return store.findByStocktakeAndNumber(sta_stocktake_id, sta_number-1);
  }
  
  /**
   * 本処理における有効・無効データのうち、無効の商品IDのSetを得る。
   */
  public Set<Long> getInvalidGoodsIds() {
    // std_valid=0 selects records that were never marked valid. The Set collapses repeated goods
    // ids.
    QueryResult qr = getSession().queryResult(
      "select std_goods_id from gs_stocktake_data "
      +" where std_action_id="+f_id
      +" and std_valid=0"
      +" and std_goods_id is not null");
    Set<Long> set = new HashSet<>();
    try {
      while (qr.next()){
        Long id = (Long)qr.getObject(0);
        set.add(id);
      }
      return set;
    } finally {
      qr.close();
    }
  }

  /**
   * 本処理でスキャンされた商品のID
   */
  public Set<Long> getScannedGoodsIds() {
    StocktakeData.StocktakeDataStore dataStore = (StocktakeData.StocktakeDataStore)getSession().getStore(StocktakeData.class);
    return dataStore.findGoodsIdsByAction(f_id);
  }
  
  /**
   * 前履歴の無効データ商品から、スキャンされた商品を引き算した結果が欠損となる
   */
  public Set<Long> getMissingGoodsIds() {
    // Requires sta_number > 0. The invalid set is copied so that removeAll does not modify the set
    // returned by previous.
    StocktakeAction previous = getPrevious();
    assert previous!=null;    
    Set<Long> invalidSet = new HashSet<Long>(previous.getInvalidGoodsIds());
    // Example: if the previous pass has invalid goods {1,2,3} and this pass scanned {2,5}, the
    // missing goods are {1,3}.
    invalidSet.removeAll(getScannedGoodsIds());
    return invalidSet;
  }
  
  public StocktakeInput[] getInputs() {
    StocktakeInput.StocktakeInputStore inputStore = (StocktakeInput.StocktakeInputStore) 
        getSession().getStore(StocktakeInput.class);
    return inputStore.getWhere((ProgressInfo)null,"sti_action_id="+f_id);
  }
  
  public StocktakeSummary getSummary() {
    if (log.isTraceEnabled()) log.trace("getSummary");
    Session session = getSession();
    StocktakeData.StocktakeDataStore dataStore = (StocktakeData.StocktakeDataStore) session.getStore(StocktakeData.class);
    StocktakeData[] recs = dataStore.findSortedByAction(f_id);
    // Summarizes only this pass's invalid records that have a goods id, already sorted by the
    // store.
    return new StocktakeSummary(null, getSession(),recs);
  }
  
  public ActionReport generateReport(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    try {
      // The ActionReport constructor does all of the loading and validation.
      return new ActionReport(this, progRoot);
    } finally {
      // In finally, so progress is marked done even if building the report fails.
      progRoot.done();
    }
  }
  
  /**
   * ストア
   */
  public static class StocktakeActionStore extends Store<StocktakeAction> {
    public StocktakeActionStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    /**
     * 指定棚卸予定の、最終処理番号を持つ処理レコードを得る
     */
    public StocktakeAction findLastByStocktake(Long stocktakeId) {
      // The subquery picks the highest sta_number for the stocktake, and the outer query selects
      // the rows that have that number.
      StocktakeAction[] recs = getRecordsBySql((ProgressInfo)null,
        "select f_id from gs_stocktake_action where sta_stocktake_id="+stocktakeId
        +" and sta_number = ("
        + "select max(sta_number) from gs_stocktake_action "
        + "where sta_stocktake_id="+stocktakeId+")");
      return recs[0];
    }
    
    /**
     * 指定の処理番号を持つレコードを取得する
     */
    public StocktakeAction findByStocktakeAndNumber(Long stocktakeId, int number) {
      // Both conditions together form the unique index declared on the table.
      StocktakeAction rec = findOne(
        "sta_stocktake_id="+stocktakeId
        +" and sta_number="+number);
      // 該当するレコードが存在しない場合、システムエラーである。
      assert rec != null;
      return rec;
    }
  }
}
