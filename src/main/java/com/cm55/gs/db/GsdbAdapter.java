/*
 * A Firebird adapter that takes every new record id from the one generator gen_general_id. It also
 * provides a way to reset that generator and a factory that opens the local database file named in
 * ServerConfig.
 */
package com.cm55.gs.db;

import com.cm55.gs.ServerConfig;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.firebird.FirebirdDatabase;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.firebirdsql.gds.ISCConstants;

/**
 * GS固有データベースアダプタ。
 *
 */
public class GsdbAdapter extends FirebirdDatabase  {

  private static final Log log = LogFactory.getLog(GsdbAdapter.class);




  /**
   * Each call advances gen_general_id by 1 and returns the new value. rdb$database holds one row,
   * so the query yields one value. The finally block closes the result even if reading fails.
   */
  @Override
  public Long nextGeneratorValue(Session session)  throws SQLException {
    // ジェネレータから次の値を取得
    QueryResult qr = session.queryResult("SELECT GEN_ID(gen_general_id,1) FROM rdb$database");
    try {
      qr.next();
      return qr.getLong(0);
    } finally {
      qr.close();
    }

  }


  /**
   * ジェネレータgen_general_idの値をvalueに設定する。
   * @param value
   * @throws SQLException
   */
  public void setGenerator(Session session, long value) throws SQLException {
    // The long is appended to the statement text. A later nextGeneratorValue returns value plus 1.
    session.queryInt(
      "SET GENERATOR gen_general_id TO " + value
    );
  }

  /**
   * Uses the same settings as DbConnector.createDatabase, except that the host is fixed to
   * localhost and the path comes from ServerConfig.
   */
  public static Database createAdapter(String userName, String password) {
    GsdbAdapter adapter = new GsdbAdapter();
    adapter.setHost("localhost");
    adapter.setPath(ServerConfig.getDatabaseFile().toString());
    adapter.setUserName(userName);
    adapter.setPassword(password);
    adapter.setEncoding("UNICODE_FSS");
    adapter.setTransactionParams(Connection.TRANSACTION_REPEATABLE_READ, new int[] {ISCConstants.isc_tpb_concurrency, ISCConstants.isc_tpb_nowait});
    adapter.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
    return new Database(adapter);
  }
}
