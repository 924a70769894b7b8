/*
 * Record for table gs_lend_return, created when goods are returned, holding only a reference to
 * the Trace of that return, which getTrace resolves through the session.
 */
package com.cm55.gs.db.lending;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

/**
 * 商品返却時に作られる
 *
 */
@Table2(name="gs_lend_return",mapper=LendReturn.LendReturnMapper.class, alias="ldr")
public class LendReturn extends Record {

  @Column(references=Trace.class)
  public Long ldr_trace_id;
  
  public Trace getTrace() {
    return getSession().getById(ldr_trace_id);
  }
  
  /**
   * Store with no behaviour beyond the base class.
   */
  public static class LendReturnMapper extends Store<LendReturn> {
    public LendReturnMapper(Session session, TableMapping mapping) {
      super(session, mapping);
     }
   }
}
