package com.cm55.gs.orm;

/**
 * Sessionのキャッシュモード。
 */

public enum CacheMode {

  /**
   * キャッシュしなくても良い場合、および、secondaryがcacheを扱える場合
   */
  NONE,

  /**
   * secondaryがcacheを扱えない場合
   */
  SECONDARY_IS_CACHE,

  /**
   * primaryのみ
   */
  PRIMARY_ONLY;
  
}
