/*
 * DbException of type MISSING, for updates whose target record is no longer in the database.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * 更新を行う段階でレコードがデータベースに存在しなかった
 */
public class MissingException extends DbException {
  
  public MissingException(Database2 database, Session session, SQLException sex) {
    super(database, session, sex, ErrorType.MISSING);
  }
}
