/*
 * Runs a query and passes each row to a callback while reporting progress. A single array
 * parameter, marked by '[' in the SQL, is split into batches of at most BATCH_SIZE elements. Each
 * batch runs as its own query, with the other parameters left unchanged.
 */
package com.cm55.gs.orm;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

public abstract class BaseSession implements Session  {

  private static final Logger log = LoggerFactory.getLogger(BaseSession.class);
  
  /** 1回の問い合わせで渡す配列パラメータの最大要素数 */
  private static final int BATCH_SIZE = 300;
  
  /**
   * Reports the batch size as the update count.
   */
  public int getUpdateCount() {return BATCH_SIZE;}

  
  public synchronized void queryAsync(ProgressInfo progRoot, String sql, Object[] params, QueryResult.RowCallback processor) {
    
    if (log.isTraceEnabled()) log.trace("executeQueryWhereIn " + sql);
    
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // パラメータの中から、配列型のものを検索
    char[] chars = sql.toCharArray();
    // Counts the '?' marks before the '[', so "a = ? AND b IN [?]" gives arrayIndex 1; the
    // assertion allows only one '['.
    int index = 0;
    int arrayIndex = -1;
    char[] cs = chars;
    for (char c1: cs) {
      if (c1 == '?') {
        index++;
      } else if (c1 == '[') {
        assert arrayIndex < 0;
        arrayIndex = index;
      }
    }
    // 通常SQL
    if (arrayIndex < 0) {
      QueryResult result = queryResult(sql, params);
      try {
        while (result.next()) {
          processor.onRow(result);
          progRoot.activity();
        }
      } finally {
        result.close();
      }
      progRoot.done();
      return;
    }
    
    // WHERE IN句のSQL
    Object[] replacedParams = new Object[params.length];
    // Works on a copy, so the caller's params array is never modified.
    System.arraycopy(params, 0, replacedParams, 0, params.length);
    Object[] array = (Object[])params[arrayIndex];
    if (log.isTraceEnabled()) log.trace("array param size " +array.length);

    // Executes a sql statement by dividing the array into smaller units.
    int processed = 0;
    // Sizes the child progress by the ceiling of the batch count: 650 elements give (650 + 299) /
    // 300 = 3 batches, of 300, 300 and 50.
    ProgressInfo divisionProgress = progRoot.addChild(null, (array.length + BATCH_SIZE - 1) / BATCH_SIZE);
    while (processed < array.length) {
      int procSize = Math.min(BATCH_SIZE, array.length - processed);
      Object[] subArray = new Object[procSize];
      System.arraycopy(array, processed, subArray, 0, procSize);
      replacedParams[arrayIndex] = subArray;
      if (log.isTraceEnabled()) log.trace("executing " + procSize);
      QueryResult result = queryResult(sql, replacedParams);
      try {
        while (result.next()) {
          processor.onRow(result);
          divisionProgress.activity();
        }
      } finally {
        result.close();
      }

      if (log.isTraceEnabled()) log.trace("end of exec");
      processed += procSize;
      divisionProgress.inc();
    }
    progRoot.done();
  }

}
