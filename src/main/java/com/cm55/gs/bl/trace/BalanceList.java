/*
 * Loads every register-balance record of one terminal once, in the constructor, then serves the
 * count and records by row index from that fixed array. Later database changes are not seen by
 * this object.
 */
package com.cm55.gs.bl.trace;

import com.cm55.gs.db.register.RegisterBalance;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * レジ残高一覧
 * 
 *
 */
public class BalanceList {

  private static final Logger log = LoggerFactory.getLogger(BalanceList.class);

  // 詳細一覧
  private RegisterBalance[] records;
  
  public BalanceList(Session session, Long terminalId) {
    RegisterBalance.RegisterBalanceDao store =
        (RegisterBalance.RegisterBalanceDao) session.getRelated(RegisterBalance.class);
    records = store.getRecordsBySql((ProgressInfo)null, 
        "select f_id from gs_regi_balance where rgb_terminal_id=" + terminalId);
  }

  /** 詳細一覧の件数を返す。 */
  public int size() {
    return records.length;
  }
  
  /** 指定行のレコードを取得する。 */
  public RegisterBalance getRecord(int row) {
    // Row indexes follow the order in which the store returned the records.
    return records[row];
  }
  
}
