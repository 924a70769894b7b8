/*
 * Scans the id column of every Record table in the local database and returns the largest
 * generated id among ids whose table code equals the given terminal number. The injected
 * EntityRegistry splits each id into a table code and a generated part. Progress advances once per
 * class in RootIds.allTables, and the session is closed and progress marked done whether the scan
 * returns or throws.
 */
package com.cm55.gs.term.install;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.orm.EntityRegistry;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Set;

public class TerminalIdFinder {
  
  private static final Logger log = LoggerFactory.getLogger(TerminalIdFinder.class);

  /**
   * 指定端末によるテーブルの全IDをチェックし、その最大値を返す
   * 
   * @param progRoot 進捗情報
   * @param terminalNumber 指定端末番号
   * @return 最大値、まったくIDが存在しない場合はnull
   */
  public static Long findMaxTerminalId(ProgressInfo progRoot, int terminalNumber) {
    if (progRoot == null) progRoot = new ProgressInfo();

    final EntityRegistry idHandler = InjectorHolder.get(EntityRegistry.class);
    int tableCode;
    Long maxValue = null;
    Session session = AppContext.database.openSession();
    try {
      ProgressInfo counter = progRoot.addChild(null, RootIds.allTables.length);

      for (Class<?> clazz : RootIds.allTables) {
        counter.inc();
        // Classes that are not Record subclasses still advance the counter but are not queried.
        if (!(Record.class.isAssignableFrom(clazz))) continue;
        TableMapping m = TableMapping.getMapping(clazz.asSubclass(Record.class));

        Set<Long> idSet = session.querySet("select f_id from " + m.getTableName());
        if (log.isTraceEnabled()) log.trace(m.getTableName() + ", " + idSet.size());
        for (Long id: idSet) {
          tableCode = idHandler.getTableCode(id);
          if (terminalNumber != tableCode) continue;
          // The first matching id seeds maxValue, so null is returned only when no table holds an
          // id with this table code.
          if (maxValue == null) {
            maxValue = idHandler.getGeneratedId(id);
          } else {
            maxValue = Math.max(maxValue, idHandler.getGeneratedId(id));
          }
        }
      }
      return maxValue;
    } finally {
      session.close();
      progRoot.done();
    }
  }
}
