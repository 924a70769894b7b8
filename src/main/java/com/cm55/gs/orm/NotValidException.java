/*
 * Wraps a SQLException as a database error tagged NOTVALID.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

public class NotValidException extends DbException {
  public NotValidException(Database2 database, Session session, SQLException e) {
    super(database, session, e, ErrorType.NOTVALID);
  }
}
