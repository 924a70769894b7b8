/*
 * Lazily loads the contacts of one customer, or of all customers when none is set, limited to
 * contacts with no contact set and ordered by contact number. setCustomer discards the cached
 * list, and count or getContact reload it on their next use. The returned row numbers follow that
 * cached order.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomerContactList {

  private static final Logger log = LoggerFactory.getLogger(CustomerContactList.class);

  private Session session;
  
  public Customer customer;
  
  private List<CustomerContact> list;
  
  public CustomerContactList(Session session) {
    this.session = session;
  }
  
  public void setCustomer(Customer cst) {
    this.customer = cst;
    list = null;
  }

  public Customer getCustomer() {
    return customer;
  }
  
  public int count() {
    loadContacts();
    return list.size();
  }
  
  public CustomerContact getContact(int row) {
    loadContacts();
    return list.get(row);
  }
  
  public int addContact(CustomerContact record) {
    loadContacts();
    list.add(record);
    // Appends to the cached list without writing the record and returns its new row. With 3
    // contacts loaded, it returns 3.
    return list.size() - 1;
  }
  
  public int removeContact(int row) {
    CustomerContact record = getContact(row);
    record.deleteCascade(null);
    list.remove(row);
    // Returns the row to select next. Removing row 2 of 3 leaves 2 rows and gives 1; removing the
    // only row gives -1.
    if (row >= list.size()) row--;
    return row;
  }
  
  private void loadContacts()  {

    if (list != null) return;
    
    Session.Where where = new Session.Where();
    where.andWhere("cct_contact_set_id is null");
    // Without a customer, only the null contact-set filter applies, so contacts of every customer
    // are listed.
    if (customer != null) where.andWhere("cct_customer_id=" + customer.f_id);

    // 連絡番号順に並べる
    CustomerContact.Store store = session.getRelated(CustomerContact.class);
    CustomerContact [] recs = store.getRecordsBySql(
      (ProgressInfo) null, 
      "select CCT.f_id from gs_cust_contact CCT"
      + " left outer join gs_trace TRC on TRC.f_id=cct_trace_id"
      + where + " order by cct_number"
    );
    list = new ArrayList(Arrays.asList(recs));
  }
}
