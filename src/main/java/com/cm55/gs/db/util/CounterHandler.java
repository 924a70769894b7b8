/*
 * Numbering by named counter, as the goods and supplier stores take it from the injector; the
 * same numbers as Counter, under the two names those stores call.
 */
package com.cm55.gs.db.util;

import com.google.inject.ImplementedBy;

/**
 * カウンタ採番のハンドラ
 */
@ImplementedBy(DefaultCounterService.class)
public interface CounterHandler extends Counter {

  /** 名前で指定されたカウンタの次の番号を得る */
  public int nextValue(String name);
}
