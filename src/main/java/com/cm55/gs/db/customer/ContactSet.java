/*
 * Maps a named group of customer contacts that owns a trace record and may have a contact kind.
 * Contacts point back to the set through their cct_contact_set_id column, and the two query
 * methods read ids over that link. deleteWithProgress removes the contacts, then the set, then its
 * trace, inside one transaction scope while advancing a progress counter.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ProgressInfo;

import java.util.Set;

@Table2(label = "顧客コンタクト集合", tableName = "gs_cust_contact_set", sequence = "ccs", entityType = ContactSet.ContactSetStore.class)
public class ContactSet extends Record {

  @Column(label = "トレース", refClass = Trace.class, notNull = true)
  public Long ccs_trace_id;

  @Column(label = "顧客コンタクト区分", refClass=CustomerContactKind.class)
  public Long ccs_contact_kind_id;

  @Column(label = "顧客コンタクト集合タイトル", size = 160)
  public String ccs_title;

  public Trace getTrace() {
    return (Trace) findById(ccs_trace_id);
  }

  public CustomerContactKind getContactKind() {
    return (CustomerContactKind) findById(ccs_contact_kind_id);
  }
  
  public Set<Long> getContactIds() {
    // Reads the ids of contacts whose cct_contact_set_id equals this set's id.
    return getSession().querySet(
      "select CCT.f_id from gs_cust_contact CCT where cct_contact_set_id="+f_id
    );
  }

  public Set<Long> getCustomerIds() {
    // Reads customer ids from this set's contacts. It returns a Set, so a customer who appears in
    // several contacts is listed once.
    return getSession().querySet("select cct_customer_id from gs_cust_contact CCT where cct_contact_set_id="+f_id
    );
  }

  public void deleteWithProgress(ProgressInfo progRoot, Object sender) {
    if (progRoot == null) progRoot = new ProgressInfo();
    // Every delete below runs under this transaction. Rollback in the finally is reached on every
    // exit, including when a delete throws.
    Transaction savept = getSession().setSavePoint();
    try {
      Set<Long> idSet = getContactIds();
      // The child counter takes one step per contact.
      ProgressInfo progCounter = progRoot.addChild(null,idSet.size());
      
      for (Long contactId:idSet) {        
        progCounter.inc();
        Record contact = findById(contactId);
        contact.delete(null);
      }
      // The trace is reached after the set is deleted, through the ccs_trace_id value still held
      // in this object.
      delete(null);
      getTrace().delete(null);
      savept.commit();
    } finally {
      savept.rollback();
    }
    // Reached only when no exception escaped.
    progRoot.done();
  }

  public static class ContactSetStore extends Store<ContactSet> {

    public ContactSetStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }


}
