/*
 * Wraps an SQLException as a DbException tagged with ErrorType.LOCK.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * ロックエラー
 */
public class DatabaseException extends DbException{

  public DatabaseException(Database2 database, Session session, SQLException ex) {
    super(database, session, ex, ErrorType.LOCK);
  }
  
}
