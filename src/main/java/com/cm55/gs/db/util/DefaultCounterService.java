/*
 * Chooses the counter source by application mode. EXTERNAL uses the per-terminal CounterStock
 * cache refilled from the server. Any other mode reserves values directly in the CounterRecord
 * table.
 */
package com.cm55.gs.db.util;

import com.cm55.gs.config.AppContext;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * カウンターサービスのデフォルト実装
 */
public class DefaultCounterService implements CounterService, CounterHandler {
  static private final Logger LOG = LoggerFactory.getLogger(DefaultCounterService.class);

  @Override
  public int nextNumber(String name) {
    if (AppContext.mode == AppContext.AppMode.EXTERNAL) return CounterStock.nextNumber(name);
    return CounterRecord.nextValue(null, name);
  }

  @Override
  public int next(String name) {
    return nextNumber(name);
  }

  @Override
  public int nextValue(String name) {
    return nextNumber(name);
  }

  @Override
  public CounterPack allocatePack(String name, int count) {
    if (AppContext.mode == AppContext.AppMode.EXTERNAL) return CounterStock.allocatePack(name, count);
    return CounterRecord.allocatePackInSession(null, name, count);
  }
}
