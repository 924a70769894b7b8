/*
 * Builds a Database on a GsdbAdapter from the given host, path and credentials, with fixed
 * encoding and transaction settings.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.Database;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.firebirdsql.gds.ISCConstants;

/**
 * データベースコネクタ
 *
 */
public class DbConnector {

  private static final Log log = LogFactory.getLog(DbConnector.class);

  /**
   * データベースを開く
   */
  public static Database createDatabase(
    String host, String path, String user, String pass) {
    // The password is masked in the trace; host, path and user are logged as given.
    if (log.isTraceEnabled()) {
      log.trace(
        "host:" + host
        + ", path:" + path
        + ", user:" + user
        + ", pass:" + "****");
    }
    GsdbAdapter adapter = new GsdbAdapter();
    adapter.setHost(host);
    adapter.setPath(path);
    adapter.setUserName(user);
    adapter.setPassword(pass);
    // These settings match GsdbAdapter.createAdapter, so both routes open the database the same
    // way.
    adapter.setEncoding("UNICODE_FSS");
    adapter.setTransactionParams(Connection.TRANSACTION_REPEATABLE_READ, new int[]{ISCConstants.isc_tpb_concurrency, ISCConstants.isc_tpb_nowait});
    adapter.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
    return new Database(adapter);
  }
}
