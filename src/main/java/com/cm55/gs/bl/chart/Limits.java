package com.cm55.gs.bl.chart;

/**
 * チャートに関する各種制限値。
 *
 */
class Limits {
  
  // 各種データ行数の上限。これを超えるとチャートは満杯になり、以後のデータ設定は無視されるか例外となる。
  static final int MAX_ROWS = 100;
  
}
