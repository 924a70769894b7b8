/*
 * Maps temporary price overrides of goods made at terminals; each row links a goods id, a
 * tax-included price and a trace record. The store creates a row by first creating a trace for the
 * terminal and staff. It queries rows by joining the trace table for date and terminal. Old rows
 * are found by trace date and deleted one by one inside a transaction.
 */
package com.cm55.gs.db.tempprice;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * 一時的商品単価変更
 */
@Table2(
  tableName = "gs_temp_price",
  entityType = PriceStore.PriceStoreImpl.class,
  schema = "端末において一時的に商品単価を変更した記録。",
  uniqueKeys = "0:tpr_goods_id",
  sequence = "tpr"
  )
public class PriceStore extends Record {

  @Column(referenceClass = Trace.class, description = "トレースID")
  public Long tpr_trace_id;

  @Column(referenceClass=Goods.class, description = "商品ID")
  public Long tpr_goods_id;

  @Column(description="税込単価")
  public int tpr_price;

  public Trace getTrace() {
    Trace.TraceStore store = (Trace.TraceStore)getSession().getRelated(Trace.class);
    return store.getRecord(tpr_trace_id);
  }

  public Goods getGoods() {
    Goods.GoodsStore store = (Goods.GoodsStore)getSession().getRelated(Goods.class);
    return store.getRecord(tpr_goods_id);
  }

  public static class PriceStoreImpl extends Store<PriceStore> {

    public PriceStoreImpl(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    public void addRecord(Long terminal_id, Long goods_id, int value, Long staff_id) {
      Trace.TraceStore traceStore = (Trace.TraceStore)session.getRelated(Trace.class);
      // The trace must exist first, because its f_id becomes this row's reference.
      Trace trace = traceStore.createByIds(terminal_id, staff_id);

      PriceStore rec = newRecord();
      rec.tpr_trace_id = trace.f_id;
      rec.tpr_goods_id = goods_id;
      rec.tpr_price = value;
      rec.write(null);
    }

    public Set<Long> listGoodsIds() {
      Set<Long> idSet = new HashSet<Long>();
      // group by returns each goods id once, even when that goods was overridden many times.
      QueryResult qr = session.queryResult("select tpr_goods_id from gs_temp_price group by tpr_goods_id");
      try {
        while (qr.next()) idSet.add((Long)qr.getObject(0));
        return idSet;
      } finally {
        // Closed in finally, so the cursor is released even if reading a row throws.
        qr.close();
      }
    }

    public PriceStore[] findByDate(EDate date, Terminal terminal) {
      StringBuilder sql = new StringBuilder();
      sql.append("select P.f_id from gs_temp_price P left outer join gs_trace T on T.f_id=P.tpr_trace_id");
      Session.Where where = new Session.Where();
      if (date != null) where.andWhere("T.trc_date=?");
      // The terminal id is written into the SQL text, while the date goes through the ?
      // placeholder bound from the parameter array.
      if (terminal != null) where.andWhere("T.trc_terminal_id=" + terminal.f_id);
      sql.append(where.toString());
      sql.append(" order by T.trc_date,T.trc_time");
      return getRecordsByQuery(null, sql.toString(), new Object[] { date });
    }

    public Long[] findIdsOlderThan(int days) {
      // With days=30 the cutoff is 30 days before the current EDate; rows whose trace date is
      // strictly before it qualify.
      EDate date = new EDate().plusDays(-days);
      return session.queryArray(Long.class,
        "select TPR.f_id from gs_temp_price TPR left outer join gs_trace TRC on TRC.f_id=tpr_trace_id where trc_date < ?",
        date
      );
    }

    public void purgeOlderThan(ProgressInfo progRoot, int days) {
      if (progRoot == null) progRoot = new ProgressInfo();
      Transaction savept = session.setSavePoint();
      try {
        Long[] ids = findIdsOlderThan(days);
        // One progress tick per deleted row, sized to the id count fetched up front.
        ProgressInfo counter = progRoot.addChild(null, ids.length);
        for (Long id: ids) {
          counter.inc();
          PriceStore rec = this.getRecord(id);
          rec.delete(null);
        }
        savept.commit();
        progRoot.done();
      } finally {
        // Runs in finally, so a failing delete leaves the deletions rolled back.
        savept.rollback();
      }
    }
  }

}
