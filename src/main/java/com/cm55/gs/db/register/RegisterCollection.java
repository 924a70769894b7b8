/*
 * One collection of a register drawer's money (回収), stored in gs_regi_collection with the trace
 * of when and where it was done; its RegisterCollectSlot rows hold the amounts per payment method.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * レジ回収
 */
@Table2(tableName="gs_regi_collection", entityType=RegisterCollection.RegisterCollectionStore.class, sequence="rcl", comment="レジ回収")
public class RegisterCollection extends Record {

  @Column(ref=Trace.class, comment="トレース")
  public Long rcl_trace_id;

  public static class RegisterCollectionStore extends Store<RegisterCollection> {
    public RegisterCollectionStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
