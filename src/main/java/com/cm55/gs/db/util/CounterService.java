package com.cm55.gs.db.util;

import com.google.inject.ImplementedBy;

/**
 * カウンターサービスの抽象。
 * 外部モードか内部モードかで異なる実装を使用し、カウンター番号を提供する。
 *
 */
@ImplementedBy(DefaultCounterService.class)
public interface CounterService {

  /**
   * 名前で指定されたカウンターの次の番号を返す。
   * これは、一つの値のみを排他的に取得するもの。
   * @param name カウンター名
   * @return 次の番号を返す。
   */
  public int nextNumber(String name);

  /**
   * CounterPackを取得する。
   *
   * @param name カウンター名
   * @param count 取得する個数
   * @return 取得したパック
   */
  public CounterPack allocatePack(String name, int count);
}
