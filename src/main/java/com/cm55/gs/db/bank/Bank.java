/*
 * Defines the financial-institution record, holding a name and a display order, plus a store that
 * returns every bank sorted by that order.
 */
package com.cm55.gs.db.bank;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 金融機関
 */
@Table2(cascade = true, tableName = "gs_bank", schema="金融機関", entityType = Bank.BankStore.class, sequence = "bnk")
public class Bank extends Record{
  
  /**
   * 名前
   */
  @Column(size=50, comment="金融機関名")
  public String bnk_name;

  /**
   * 表示順序
   */
  @Column(comment="表示順序")
  public int bnk_order;
   
  public static class BankStore extends Store<Bank> {

    public BankStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }   
    
    /**
     * Loads every row with getAll(null) and sorts ascending by bnk_order, so orders 3, 1, 2 come
     * back as 1, 2, 3. Arrays.sort is stable on objects, so banks with equal orders keep the order
     * getAll returned.
     */
    public Bank[] listSorted() {
      Bank[] recs = getAll(null);
      Arrays.sort(recs, new Comparator<Bank>() {
        @Override
        public int compare(Bank a1, Bank o) {
          return a1.bnk_order - o.bnk_order;
        }});
      return recs;
    }
  }
}
