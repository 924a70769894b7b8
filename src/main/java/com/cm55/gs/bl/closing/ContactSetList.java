/*
 * Loads the ids of all contact sets once, when the list is built. Each id is wrapped in an entry
 * that fetches its record through the session only when asked. addContactSet appends an entry.
 * removeAt deletes the stored record and then drops its entry, so the entries after it move up one
 * index.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.List;

public class ContactSetList {

  private static final Logger log = LoggerFactory.getLogger(ContactSetList.class);
  
  private Session session;

  public ContactSetList(Session session) {
    this.session = session;
    // The left outer join also keeps contact sets that have no matching trace row. Only the
    // contact-set id is read.
    Long[] ids = session.queryArray(Long.class, String.join(" ",
      "select CCS.f_id from gs_cust_contact_set CCS",
      "left outer join gs_trace TRC on TRC.f_id=ccs_trace_id"
    ));
    list = new Converter<Long,ContactSetEntry>(ContactSetEntry.class) {
      @Override
      public ContactSetEntry convert(Long id) {
        return new ContactSetEntry(id);
      }
    }.toArrayList(ids);
  }

  private List<ContactSetEntry> list;
  
  public int size() {
    return list.size();
  }
  
  public ContactSetEntry entryAt(int row) {
    return list.get(row);
  }
  
  /**
   * 連絡セットを一覧に追加する
   */
  public void addContactSet(ContactSet rec) {
    // Only the id is kept, and the record is fetched again each time it is read.
    list.add(new ContactSetEntry(rec.f_id));
  }
  
  public void removeAt(ProgressInfo progRoot, int row) {
    ContactSet contactSet = entryAt(row).getContactSet();
    // The delete runs before list.remove, so if deleteWithProgress throws, the entry stays in the
    // list.
    contactSet.deleteWithProgress(progRoot, (Object) null);
    list.remove(row);
  }
  
  public class ContactSetEntry {
    Long setId;
    private ContactSetEntry(Long setId) {
     this.setId= setId;
    }
    public ContactSet getContactSet() {
      // Nothing is cached, so each call asks the session again and casts the result.
      return (ContactSet) session.getById(setId);
    }

  }
}
