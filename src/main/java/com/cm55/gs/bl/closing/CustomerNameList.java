/*
 * Keeps an in-memory list of all customer contact kinds, loaded once in the constructor and kept
 * in step with the database. add, rename and delete write to the record first and then update the
 * list, so row numbers match the list order until the object is rebuilt.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 顧客連絡種別リスト
 */
public class CustomerNameList {

  private static final Logger log = LoggerFactory.getLogger(CustomerNameList.class);

  private Session session;
  
  private List<CustomerContactKind> list;
  
  public CustomerNameList(Session session) {
    this.session = session;
    CustomerContactKind.Store store = session.getRelated(CustomerContactKind.class);
    list = new ArrayList(Arrays.asList(store.getAll(null)));
  }
  
  public int count() {
    return list.size();
  }
  
  public CustomerContactKind getEntry(int row) {
    return list.get(row);
  }
  
  public void add(String name) {
    CustomerContactKind.Store store = session.getRelated(CustomerContactKind.class);
    CustomerContactKind rec = store.newRecord();
    rec.cck_name = name;
    rec.write(null);
    list.add(rec);
  }
  
  public void rename(int row, String name) {
    CustomerContactKind rec = getEntry(row);
    rec.cck_name = name;
    rec.write(null);
  }
  
  public void delete(int row) {
    CustomerContactKind rec = getEntry(row);
    rec.delete(null);
    // Removing a row shifts every later row down by one, so callers must lower any index they hold
    // above the removed row.
    list.remove(row);
  }
}
