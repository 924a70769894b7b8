/*
 * Maps a row of gs_inv_underflow, linking a trace, a goods and a depot to two shortfall quantities
 * and a checked flag. Its store inserts such rows and lists the goods ids they mention, while the
 * getters resolve stored ids to records through the session's stores.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 在庫アンダーフローのレコード。
 */
@Table2(
  cacheMode=CacheMode.PRIMARY_ONLY,
  tableName="gs_inv_underflow",
  storeClass=InventoryUnderflow.InventoryUnderflowStore.class,
  prefix="iuf"
)
public class InventoryUnderflow extends Record {

  private static final Log log = LogFactory.getLog(InventoryUnderflow.class);

  /**
   * Trace, goods and depot are kept as ids and resolved on demand by getTrace, getGoods and
   * getDepot.
   */
  @Column(description="トレース", references=Trace.class)
  public Long iuf_trace_id;
  @Column(description="アンダーフローした商品のID", references=Goods.class)
  public Long iuf_goods_id;
  @Column(description="アンダーフローしたデポ", references=Depot.class)
  public Long iuf_depot_id;

  ////////////////////////// 数量
  @Column(description="デポからのアンダーフロー数量", type=Double.class)
  public GsQuantity iuf_depot_flow;

  @Column(description="総在庫数からのアンダーフロー数量", type=Double.class)
  public GsQuantity iuf_total_flow;

  @Column(description="チェック済みマーク")
  public boolean iuf_checked;

  /**
   * Depot shortfall minus total shortfall, e.g. 5 and 3 give 2.
   */
  public GsQuantity getCorrectableQuantity() {
    return iuf_depot_flow.subtract(iuf_total_flow);
  }

  public Goods getGoods() {
    GoodsStore gst = (GoodsStore)getSession().getStore(Goods.class);
    return gst.findById(iuf_goods_id);
  }

  public Depot getDepot() {
    DepotStore dst = (DepotStore)getSession().getStore(Depot.class);
    return dst.findById(iuf_depot_id);
  }

  public Trace getTrace() {
    TraceStore tst = (TraceStore)getSession().getStore(Trace.class);
    return tst.findById(iuf_trace_id);
  }

  public static class InventoryUnderflowStore extends Store<InventoryUnderflow>{

    public InventoryUnderflowStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * Inserts the row at once, leaving iuf_checked unset here; the trace logging loads all three
     * referenced records, so it runs only at trace level.
     */
    public void add(Long traceId, Long goodsId, Long depotId, GsQuantity depotFlow, GsQuantity totalFlow) {
      InventoryUnderflow rec = newRecord();
      rec.iuf_trace_id = traceId;
      rec.iuf_goods_id = goodsId;
      rec.iuf_depot_id = depotId;
      rec.iuf_depot_flow = depotFlow;
      rec.iuf_total_flow = totalFlow;
      rec.insert(null);
      if (log.isTraceEnabled()) {
        Trace trace = (Trace)session.getRecord(traceId);
        Goods goods = (Goods)session.getRecord(goodsId);
        Depot depot = (Depot)session.getRecord(depotId);
        log.trace("create "+trace.trc_date+","+trace.trc_time+","+goods.getFullName()+","+depot.dpt_name +","+
          depotFlow+","+totalFlow);
      }
    }

    /**
     * 現在、アンダーフローのリストであるすべてのgoodsIdを取得する。
     */
    public Set<Long> findGoodsIds() {
      // A Set, so a goods with several underflow rows appears once; every goods id in the table is
      // returned, whatever its checked flag.
      return session.querySet("select iuf_goods_id from gs_inv_underflow");
    }
  }
}
