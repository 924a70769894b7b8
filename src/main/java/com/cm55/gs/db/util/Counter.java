/*
 * Numbering by named counter, as the stores of repair trusts and lendings take it from the
 * injector. DefaultCounterService implements it over the gs_counter table (CounterRecord).
 */
package com.cm55.gs.db.util;

import com.google.inject.ImplementedBy;

/**
 * 名前付きカウンタの採番
 */
@ImplementedBy(DefaultCounterService.class)
public interface Counter {

  /** 名前で指定されたカウンタの次の番号を得る */
  public int next(String name);
}
