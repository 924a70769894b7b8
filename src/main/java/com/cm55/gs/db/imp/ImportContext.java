/*
 * Carries the ORM session that import steps share; the constructor asserts it is non-null.
 */
package com.cm55.gs.db.imp;

import com.cm55.gs.orm.Session;

/**
 * インポート時のセッションを保持する。
 */
public class ImportContext {
  public ImportContext(Session session) {
    assert(session != null);
    this.session = session;
  }
  
  public final Session session;
}
