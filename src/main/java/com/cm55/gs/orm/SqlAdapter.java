/*
 * Base class for database-specific access: subclasses open connections, translate SQLException
 * into an error type and insert records. It also holds the connection settings they read: host,
 * path, user name, password, isolation level and encoding.
 */
package com.cm55.gs.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * データベースアクセス用のアダプタ.
 */
public abstract class SqlAdapter {
	public abstract Connection openConnection() throws SQLException;

  protected String host;
  public String getHost() {
    return host;
  }

  public void setHost(String aHost) {
    this.host = aHost;
  }

  protected String path;
  public void setPath(String aPath) {
    this.path = aPath;
  }
  public String getPath() {
    return path;
  }
  public String getDatabasePath() {
    return path;
  }

  protected String userName;
  public String getUserName() { return userName; }
  public void setUserName(String v) { this.userName = v; }
  protected String password;
  public String getPassword() { return password; }
  public void setPassword(String v) { this.password = v; }

  protected int transactionIsolation;
  public int getTransactionIsolation() { return transactionIsolation; }
  public void setTransactionIsolation(int v) { this.transactionIsolation = v; }

  protected String encoding;
  public String getEncoding() { return encoding; }
  public void setEncoding(String encoding) { this.encoding = encoding; }

  public abstract DbException.ErrorType translateError(SQLException e);

  /**
   * By default no table name is derived for any class; this returns null unless a subclass
   * overrides it.
   */
  public String getTableName(Class<?> clazz) {
    return null;
  }

  /**
   * By default nothing is read and null is returned for every column.
   */
  public Object readValue(ResultSet rs, int valueIndex, int valueType) {
    return null;
  }

  /**
   * By default nothing is bound to the statement.
   */
  public void writeValue(PreparedStatement stm, int valueIndex, Object value) throws SQLException {

  }

  public abstract Long nextGeneratorValue(Session session) throws SQLException;
}
