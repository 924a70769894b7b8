/*
 * Callback that runs work against an open Session and may throw SQLException.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.orm.Session;

import java.sql.SQLException;

public interface SessionAction {
  void execute(Session session) throws SQLException;
}
