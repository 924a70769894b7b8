/*
 * Placeholder SqlAdapter that never connects: every operation fails an assertion when assertions
 * are enabled and otherwise returns null.
 */
package com.cm55.gs.orm.stub;

import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SqlAdapter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * スタブ。接続しない。
 * 
 */

public class StubDatabase extends SqlAdapter {

  @Override
  public Connection openConnection() throws SQLException {
    assert false;
    return null;
  }

  @Override
  public Long nextGeneratorValue(Session session) throws SQLException {
    assert false;
    return null;
  }

  @Override
  public DbException.ErrorType translateError(SQLException ex) {
    assert false;
    return null;
  }

}
