/*
 * The contact records of one customer, as the individual contact list shows them; loading,
 * adding and deleting are CustomerContactList's.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.orm.Session;

/**
 * 顧客の連絡記録（CustomerContactList）
 */
public class ContactRecords extends CustomerContactList {

  public ContactRecords(Session session) {
    super(session);
  }

  public CustomerContact getRecord(int row) {
    return getContact(row);
  }

  /** 記録を末尾に加え、その行を返す */
  public int addRecord(CustomerContact record) {
    return addContact(record);
  }

  /** 記録を削除し、次に選択する行を返す */
  public int deleteRecord(int row) {
    return removeContact(row);
  }
}
