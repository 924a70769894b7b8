/*
 * Records a fill-up move linked to a trace. Its goods lines are the gs_fill_up_move_goods rows
 * whose fmg_move_id equals this record's f_id, fetched through the session's related store.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Table2(tableName="gs_fill_up_move", entityType=FillUpMove.FillUpMoveStore.class, sequence="fum")
public class FillUpMove extends Record {

  private static final Log log = LogFactory.getLog(FillUpMove.class);

  @Column(references=Trace.class, comment="トレース")
  public Long fum_trace_id;

  public Trace getTrace() {
    return getSession().getById(fum_trace_id);
  }

  public FillUpMoveGoods[] getMoveGoods() {
    @SuppressWarnings("resource")
    FillUpMoveGoods.FillUpMoveGoodsDao store = (FillUpMoveGoods.FillUpMoveGoodsDao)getSession().getRelated(FillUpMoveGoods.class);
    // Selects only ids, ordered by f_id, and the store loads the records for them; the progress
    // argument is passed as null.
    return store.getRecordsBySql((ProgressInfo)null,
      "select f_id from gs_fill_up_move_goods "
      + " where fmg_move_id=" + this.f_id + " order by f_id");
  }

  public static class FillUpMoveStore extends Store<FillUpMove>{
    public FillUpMoveStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }
  }
}
