/*
 * DbException of type LOGINFAILED that carries the database, the session and the driver error.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * ログイン失敗エラー
 */
public class LoginFailedException extends DbException {

  /**
   * コンストラクタ
   * 
   * @param sex SQLException 
   */
  public LoginFailedException(Database2 database, Session session, SQLException sex) {
    super(database, session, sex, ErrorType.LOGINFAILED);
  }
}
