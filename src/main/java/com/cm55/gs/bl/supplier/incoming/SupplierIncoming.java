/*
 * The incoming entry for one supplier as the incoming list and the buying register name it: the
 * one-supplier incoming model, its undelivered lines and its slots.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;

public class SupplierIncoming extends IncomingModelOne {

  public SupplierIncoming(Session session, Supplier supplier) {
    super(session, supplier);
  }

  public SupplierIncoming(Session session, Supplier supplier, IncomingSetting setting) {
    super(session, supplier, setting);
  }
}
