/*
 * DbException of type DUPLICATED for unique-constraint errors, carrying the database, the session
 * and the driver error.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * 一意性制約エラー
 */
public class DuplicateException extends DbException {

  /**
   * コンストラクタ
   * 
   * @param sex SQLException 
   */
  public DuplicateException(Database2 database, Session session, SQLException sex) {
    super(database, session, sex, ErrorType.DUPLICATED);
  }
}
