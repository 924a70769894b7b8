/*
 * One line describing the database a session is connected to: the server product and version and
 * the JDBC driver, as its metadata reports them.
 */
package com.cm55.gs.orm.support.common;

import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DatabaseInfo {

  /** データベース製品・バージョン、ドライバの説明 */
  public static String describe(Session session) {
    DatabaseMetaData meta = session.getDbInfo().getMetaData();
    try {
      return meta.getDatabaseProductName() + " " + meta.getDatabaseProductVersion() + " ("
          + meta.getDriverName() + " " + meta.getDriverVersion() + ")";
    } catch (SQLException ex) {
      throw new DbException(ex);
    }
  }
}
