/*
 * One row in gs_daily_work per counting date whose daily work (recount marks and the phases of
 * DailyWorker) is done; DailyWorker reads max(dyw_date) to find what is still to do.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

/**
 * 日次処理済み日付
 */
@Table2(tableName="gs_daily_work", entityType=DailyWork.DailyWorkStore.class, sequence="dyw",
  comment="日次処理を終えた集計日")
public class DailyWork extends Record {

  /** 処理済みの集計日 */
  @Column(comment="集計日")
  public EDate dyw_date;

  public static class DailyWorkStore extends Store<DailyWork> {
    public DailyWorkStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
