/*
 * Record for one goods-and-depot pair holding the earliest limit date. keepEarlierDate lowers the
 * stored date in memory only. setLimit writes a date for a pair in its own session, creating the
 * record when none exists. The nested store looks records up by both ids.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.DuplicateException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * 商品ごとの最早期限データ。
 */
@Table2(tableName = "gs_earliest_limit", entityType = EarliestLimit.EarliestLimitStore.class, primaryKey = "0:etl_goods_id,etl_depot_id", sequence = "etl")
public class EarliestLimit extends Record {

  /** 商品 */
  @Column(refClass = Goods.class, description = "対象商品")
  public Long etl_goods_id;
  
  /** 倉庫 */
  @Column(refClass = Depot.class, description = "対象デポ")
  public Long etl_depot_id;
  
  /** 最早期限(同値） */
  @Column(description = "最早期限日付。期限タイプが「月」の場合は月の１日")
  public EDate etl_date;
  
  
  public EDate keepEarlierDate(EDate date) {
    // Replaces etl_date only when the argument is strictly earlier, and returns the date that
    // results; an equal or later argument leaves the stored date as it is. Nothing is written
    // here.
    if (date.compareTo(etl_date) < 0) {
      etl_date = date;
    }
    return etl_date;
  }
  
  public static class EarliestLimitStore extends Store<EarliestLimit> {
    public EarliestLimitStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  
    public EarliestLimit findByGoodsAndDepot(Long goodsId, Long depotId) {
      return findOne("etl_goods_id=" + goodsId + " and etl_depot_id=" + depotId);
    }
  }

  public static void setLimit(Database2 database, Long goodsId, Long depotId, EDate date) {
    assert goodsId != null && depotId != null && date != null;
    // Opens its own session, which the finally block always closes, so no session of the caller is
    // involved.
    Session session = database.openSession(null);
    EarliestLimitStore store = (EarliestLimitStore) session.getRelated(EarliestLimit.class);
    try {
      EarliestLimit rec = store.findByGoodsAndDepot(goodsId, depotId);
      if (rec == null) {
        if (date == null) return;
        // A new record gets both key ids; an existing record is overwritten with the given date
        // even if that date is later.
        rec = store.newRecord();
        rec.etl_goods_id = goodsId;
        rec.etl_depot_id = depotId;
      } else {
        if (date == null) {rec.delete(null); return;}
      }
      rec.etl_date = date;
      rec.write(null);
      session.commit(null);
    } catch (DuplicateException | DatabaseException q) {
      // 無視する
    } finally {
      session.close();
    }
  }







}
