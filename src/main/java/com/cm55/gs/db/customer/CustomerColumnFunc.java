/*
 * Import column function for customer data: each nested subclass stands for one importable column
 * and passes its shift to the base class, with Code taking shift 0 under the customer code
 * heading.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportColumn;
import com.cm55.util.Persistent;

@Persistent
public class CustomerColumnFunc extends ColumnFunc {

  private static final long serialVersionUID = 1L;

  protected CustomerColumnFunc(int shift) { super(shift); }

  @Persistent
  @ImportColumn(name="顧客コード")
  public static class Code extends CustomerColumnFunc {

    private static final long serialVersionUID = 1L;
    public Code() { super(0); }

  }

}
