/*
 * Holds rows that each wrap a CustomerOrder. The list is created on first use by size or getRow,
 * and getRow passes the index straight to the List, which rejects out-of-range values.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.CustomerOrder;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ReturnRowList {

  private static final Logger log = LoggerFactory.getLogger(ReturnRowList.class);

  private Session session;
  private List<ReturnRow> rows;


  /**
   * Inner class, so every row belongs to its list; only the list can construct one.
   */
  public class ReturnRow {
    public CustomerOrder order;
    private ReturnRow(CustomerOrder custOrder) {
      this.order = custOrder;
    }
  }

  public ReturnRowList(Session session) {
    this.session = session;
  }

  public int size() {
    ensureRows();
    return rows.size();
  }

  public ReturnRow getRow(int row) {
    ensureRows();
    return rows.get(row);
  }

  /**
   * Builds the list only on the first access; later calls reuse it.
   */
  private void ensureRows() {
    if (rows != null) return;
    rows = new ArrayList<>();
  }
}
