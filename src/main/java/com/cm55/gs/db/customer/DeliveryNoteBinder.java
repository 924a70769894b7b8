/*
 * Maps a closing batch that binds the delivery or debit notes created for one closing run. Each
 * batch has an indexed closing number and a trace. It also keeps counts of customers with and
 * without receivables, the total billed and the closing date. The notes point to their batch
 * through cdn_binder_id. DeliveryNoteBinderStore reports the highest closing number used so far.
 * DeliveryNoteBinderLoader loads batches together with their trace and the records that the trace
 * refers to.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.util.EDate;

@Table2(entityType = DeliveryNoteBinder.DeliveryNoteBinderStore.class, tableName = "gs_cust_dn_binder", sequence = "cdb")
public class DeliveryNoteBinder extends Record {

  @Column(label = "トレース", refClass = Trace.class)
  public Long cdb_trace_id;

  @Column(label = "締め番号", indexed = true)
  public int cdb_close_number;

  @Column(label = "売掛のある顧客数")
  public int cdb_chargeables;

  @Column(label = "売掛のない顧客数")
  public int cdb_non_chargeables;

  /**
   * Stored as an Integer column but held as GsMoney.
   */
  @Column(label = "請求金額合計", type = Integer.class)
  public GsMoney cdb_charged_total;

  @Column(label = "締日")
  public EDate cdb_closed_date;

  public Trace getTrace() {
    Trace.TraceStore traceStore = (Trace.TraceStore) getSession().getRelated(Trace.class);
    // Fetches the trace through the session's related Trace store rather than through a generic
    // lookup.
    return traceStore.getRecord(cdb_trace_id);
  }

  public CustomerDebitNote[] getDeliveryNotes() {
    CustomerDebitNote.Store store = (CustomerDebitNote.Store) getSession().getRelated(CustomerDebitNote.class);
    // Finds the debit notes whose cdn_binder_id equals this batch's id. The null first argument is
    // passed through to findByWhere unchanged.
    return store.getWhere(null, "cdn_binder_id=" + f_id);
  }

  public static class DeliveryNoteBinderStore extends Store<DeliveryNoteBinder> {

    public DeliveryNoteBinderStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    public int getMaxCloseNumber() {
      // An aggregate with no group by always yields one row, so the result of next() is not
      // checked.
      QueryResult qr = session.queryResult("select max(cdb_close_number) from gs_cust_dn_binder");
      try {
        qr.next();
        Number n = qr.getNumber(0);
        // max over an empty table is SQL NULL, so 0 is returned when no batch exists yet.
        if (n == null) return 0;
        return n.intValue();
      } finally {
        qr.close();
      }
    }

  }

  /**
   * The chain runs binder to trace, and from the trace to both Terminal and Staff, and from Staff
   * to Person. Each node refers only to a node listed before it.
   */
  public static class DeliveryNoteBinderLoader extends SchemaBase<DeliveryNoteBinder> {
    public SchemaRef traceMapping;
    public SchemaRef serverMapping;
    public SchemaRef binderMapping;
    public SchemaRef binderTargetMapping;

    public DeliveryNoteBinderLoader(Session session) {
      super(session,DeliveryNoteBinder.class);
      list = new SchemaSet(session, new Stage[] { //
          query = new IdSource.SchemaEntry<>(DeliveryNoteBinder.class), //
          traceMapping = new SchemaRef<Trace>(Trace.class, query), //
          serverMapping = new SchemaRef<Terminal>(Terminal.class, traceMapping), //
          binderMapping = new SchemaRef<Staff>(Staff.class, traceMapping), //
          binderTargetMapping = new SchemaRef<Person>(Person.class, binderMapping) //
      });
    }
  }
}
