/*
 * DbException of type REMOTE that wraps any exception from a remote database.
 */
package com.cm55.gs.orm;

/**
 * データベースが遠隔にある場合に、IOException等を包むDbException
 */
public class RemoteDatabaseException extends DbException {
  
  public RemoteDatabaseException(Exception sex) {
    super(sex, ErrorType.REMOTE);
  }
}
