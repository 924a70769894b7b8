/*
 * Stores customer return reasons, each a text of up to 50 characters with a display order, and its
 * store lists them in that order and turns an optional reason id into text. A null id gives the
 * "未設定" text, and an id with no row gives "不明".
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import java.util.Arrays;
import java.util.Comparator;

/**
 * <pre>
 * 顧客返品理由
 * </pre>
 */
@SuppressWarnings("serial")
@Table2(tableName = "gs_cust_return_reason", entityType = ReturnReason.CustomerReturnReasonStore.class, schema = "顧客返品理由", sequence="crr")
public class ReturnReason extends Record {

  /**
   * The text shown for the reason; toString returns it, so list displays show it directly.
   */
  @Column(size = 50, description = "返品理由")
  public String crr_reason;

  @Column(description = "表示順序")
  public int crr_order;
  
  public static class CustomerReturnReasonStore extends Store<ReturnReason> {
    public CustomerReturnReasonStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * Sorts every row in place by ascending crr_order, for example orders 3, 1, 2 come back as 1,
     * 2, 3.
     */
    public ReturnReason[] findAllSorted() {
      ReturnReason[] recs = getAll(null);
      Arrays.sort(recs, new Comparator<ReturnReason>() {
        @Override
        public int compare(ReturnReason a, ReturnReason b) {
          // Subtraction gives the sign of the order difference; rows with equal crr_order compare
          // equal.
          return (a.crr_order - b.crr_order);
        }
      });
      return (recs);
    }
    
    public String getReasonText(Long crr_id) {
      // A null id gives the "未設定" text; an id with no matching row gives "不明".
      if (crr_id == null) return ("未設定");
      ReturnReason crr = this.findOne("f_id="+crr_id);
      if (crr == null) return ("不明");
      return (crr.crr_reason);
    }
  }

  @Override
  public String toString() {
    return (crr_reason);
  }

}
