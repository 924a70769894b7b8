/*
 * The name the register report uses for the model of a day's register cash movements: it is
 * RegisterActivityModel, whose getReceiveMap and getDisbursedMap give the per-method totals.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.orm.Session;

public class ActivityRegisterModel extends RegisterActivityModel {

  public ActivityRegisterModel(Session session) {
    super(session);
  }
}
