/*
 * Edits a set of customer contacts of one contact kind in memory and writes the whole set back in
 * one transaction. An editor is built either from a stored ContactSet, whose contact rows are read
 * by a direct query into Contact entries holding contact and customer ids, or empty for a new set.
 * Adding, removing and clearing only change the in-memory lists, and stored entries are queued in
 * removedContacts. save deletes the queued entries, writes the set under a new Trace, writes each
 * remaining contact, deletes the previous trace and commits.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.Trace.TraceStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.customer.ContactSet.ContactSetStore;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactSetEditor {

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(ContactSetEditor.class);

  private Session session;

  private ContactSet contactSet;

  private CustomerContactKind contactKind;

  private String title;

  /**
   * Current rows in display order; an entry without a contactId has not been stored yet.
   */
  private List<Contact> contacts;

  /**
   * Entries to be deleted by save.
   */
  private List<Contact> removedContacts = new ArrayList<>();

  /** 更新レコード指定 */
  public ContactSetEditor(ContactSet set) {

    if (log.isTraceEnabled())
      log.trace("Create with set " + set);
    this.contactSet = set;

    session = set.getSession();

    // 顧客台帳連絡先リストを読み込む
    contacts = new ArrayList<>();

    // The numeric set id is concatenated into the query; column 0 is the contact id and column 1
    // is the customer id.
    QueryResult qr = session.queryResult("select f_id, cct_customer_id from gs_cust_contact where cct_contact_set_id=" + set.f_id);
    try {
      while (qr.next()) {
        Long contactId = qr.getObject(0);
        Long customerId = qr.getObject(1);
        contacts.add(new Contact(contactId, customerId));
      }
    } finally {
      // Closed in finally, even when reading fails.
      qr.close();
    }
    contactKind = set.getContactKind();
    title = set.ccs_title;
    if (log.isTraceEnabled())
      log.trace(contactKind + ", " + title + ", " + contacts.size());
  }

  /** 新規作成指定。作成までは保管されていない場合がある */
  public ContactSetEditor(Session session) {
    // contactKind and title stay null until set; save reads contactKind.f_id.
    this.session = session;
    contacts = new ArrayList<>();
  }

  public CustomerContactKind getContactKind() {
    return contactKind;
  }

  public void setContactKind(CustomerContactKind value) {
    this.contactKind = value;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String value) {
    this.title = value;
  }


  /** 連絡先一覧の項目を取得 */
  public int size() {
    return contacts.size();
  }

  public Contact getContact(int row) {
    return contacts.get(row);
  }

  /**
   * 指定顧客を末尾に追加する。既にある顧客は一旦取り除いてから追加する。
   * 
   * @return 追加件数、重複件数、新しい項目が入る先頭行番号
   */
  public AddResult addCustomers(Long ids[]) {
    // Null or empty input gives zero counts and a startRow of -1.
    if (ids == null || ids.length == 0)
      return new AddResult();
    Set<Long> idSet = new HashSet<>(Arrays.asList(ids));
    int duplicated = 0;
    // Backwards, so removing does not skip entries. With contacts [A,B,C] and ids {B,D}, B is
    // removed (duplicated 1), startRow is 2, the result is [A,C,B,D] and addCount is 2.
    for (int i = contacts.size() - 1; i >= 0; i--) {
      if (idSet.contains(contacts.get(i).customerId)) {
        // Every matching stored entry is queued for deletion and a new unstored entry is appended,
        // so the customer moves to the end.
        Contact slot = contacts.remove(i);
        if (slot.isPersisted())
          removedContacts.add(slot);
        duplicated++;
      }
    }
    int startRow = contacts.size();
    for (Long id : ids) {
      contacts.add(new Contact(id));
    }
    return new AddResult(ids.length, duplicated, startRow);
  }

  public static class AddResult {
    public final int addCount;
    public final int duplicatedCount;
    public final int startRow;

    private AddResult() {
      addCount = 0;
      duplicatedCount = 0;
      startRow = -1;
    }

    private AddResult(int addCount, int duplicated, int startRow) {
      this.addCount = addCount;
      this.duplicatedCount = duplicated;
      this.startRow = startRow;
    }
  }

  public Long[] getCustomerIds() {
    return new Converter<Contact, Long>(Long.class) {
      @Override
      public Long convert(Contact slot) {
        return slot.customerId;
      }
    }.convertArray(contacts);
  }

  public void remove(int row) {
    Contact slot = contacts.remove(row);
    // Unstored entries are simply dropped.
    if (slot.isPersisted())
      removedContacts.add(slot);
  }

  public void clear() {
    for (Contact slot : contacts) {
      if (slot.isPersisted())
        removedContacts.add(slot);
    }
    contacts = new ArrayList<>();
  }

  public ContactSet save(ProgressInfo progRoot, Terminal terminal, Staff staff) {
    if (progRoot == null)
      progRoot = new ProgressInfo();
    // commit runs only after every step succeeds; the rollback in finally covers an exception that
    // escapes earlier.
    Transaction savept = session.setSavePoint();
    try {

      // One progress counter covers the deletions and the writes together.
      ProgressInfo progCounter = progRoot.addChild(null, removedContacts.size() + contacts.size());
      // 削除項目を処理
      for (Contact slot : removedContacts) {
        progCounter.inc();
        slot.delete();
      }

      // The old trace is deleted only after the set points at the new one.
      Trace oldTrace = null;
      // 台帳セットの保存
      if (contactSet == null) {
        ContactSetStore store = session.getRelated(ContactSet.class);
        contactSet = store.newRecord();
      } else {
        oldTrace = contactSet.getTrace();
      }

      TraceStore traceStore = session.getRelated(Trace.class);
      // Each save creates a new trace stamped with the terminal and the staff member.
      Trace trace = traceStore.createTrace(terminal, staff);
      contactSet.ccs_trace_id = trace.f_id;
      contactSet.ccs_title = title;
      contactSet.ccs_contact_kind_id = contactKind.f_id;
      contactSet.write(null);

      // 連絡先の保存
      for (Contact slot : contacts) {
        progCounter.inc();
        // Each contact takes the set's kind and trace id.
        slot.writeTo(contactSet);
      }

      if (oldTrace != null)
        oldTrace.delete(null);

      savept.commit();
      progRoot.done();

      return contactSet;

    } finally {
      savept.rollback();
    }
  }

  public class Contact {

    private Long contactId;
    private Long customerId;

    private Contact(Long customerId) {
      this.customerId = customerId;
    }

    private Contact(Long contactId, Long customerId) {
      this.contactId = contactId;
      this.customerId = customerId;
    }

    public CustomerContact getContactRecord() {
      return session.getById(contactId);
    }

    public Customer getCustomer() {
      return session.getById(customerId);
    }

    public boolean isPersisted() {
      if (contactId == null)
        return false;
      return true;
    }

    public void writeTo(ContactSet contactSet) {

      // An entry with no stored record gets a new one tied to its customer and this set; a stored
      // record keeps its customer and set and only gets its kind and trace updated.
      CustomerContact record = getContactRecord();
      if (record == null) {
        CustomerContact.Store store = session.getRelated(CustomerContact.class);
        record = store.newRecord();
        record.cct_customer_id = customerId;
        record.cct_contact_set_id = contactSet.f_id;
      }
      record.cct_contact_kind_id = contactSet.ccs_contact_kind_id;
      record.cct_trace_id = contactSet.ccs_trace_id;
      record.write(null);
    }

    private void delete() {
      assert (isPersisted());
      getContactRecord().delete(null);
    }
  }
}
