/*
 * DbException of type INTEG for integrity errors, built from a database, a session and an
 * SQLException.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

/**
 * 整合性エラー
 */
public class OrmException extends DbException {

  public OrmException(Database2 database, Session session, SQLException sex) {
    super(database, session, sex, ErrorType.INTEG);
  }
}
