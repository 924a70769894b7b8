/*
 * The unchecked exception every database error leaves the ORM as. raise asks the database's
 * SqlAdapter to sort the driver's SQLException into an ErrorType and throws the subclass of that
 * type (DuplicateException for DUPLICATED, DatabaseException for LOCK, ...), so callers can catch
 * the kind of error they handle.
 */
package com.cm55.gs.orm;

import java.sql.SQLException;

public class DbException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** エラーの種類 */
  public static enum ErrorType {
    UNKNOWN, IOERROR, LOCK, NOTVALID, DUPLICATED, INTEG, LOGINFAILED, MISSING, REMOTE;
  }

  /** エラーの種類 */
  public final ErrorType type;

  /** エラーの起きたデータベース、セッション */
  public final transient Database2 database;
  public final transient Session session;

  public DbException(Database2 database, Session session, SQLException ex, ErrorType type) {
    super(ex == null ? type.toString() : ex.getMessage(), ex);
    this.database = database;
    this.session = session;
    this.type = type;
  }

  public DbException(Exception ex, ErrorType type) {
    super(ex == null ? type.toString() : ex.getMessage(), ex);
    this.database = null;
    this.session = null;
    this.type = type;
  }

  public DbException(Exception ex) {
    this(ex, ErrorType.UNKNOWN);
  }

  public ErrorType getType() {
    return type;
  }

  /** セッションのデータベースでエラーを変換して投げる */
  public static void raise(Session session, SQLException ex) {
    raise(session == null ? null : session.getMetadata(), session, ex);
  }

  /** データベースのアダプタでエラーを変換して投げる */
  public static void raise(Database2 database, SQLException ex) {
    raise(database, null, ex);
  }

  private static void raise(Database2 database, Session session, SQLException ex) {
    ErrorType type = ErrorType.UNKNOWN;
    if (database != null && database.getErrorTranslator() != null)
      type = database.getErrorTranslator().translateError(ex);
    switch (type) {
    case DUPLICATED: throw new DuplicateException(database, session, ex);
    case LOCK: throw new DatabaseException(database, session, ex);
    case NOTVALID: throw new NotValidException(database, session, ex);
    case INTEG: throw new OrmException(database, session, ex);
    case LOGINFAILED: throw new LoginFailedException(database, session, ex);
    case MISSING: throw new MissingException(database, session, ex);
    default: throw new DbException(database, session, ex, type);
    }
  }
}
