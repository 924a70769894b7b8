package com.cm55.gs.bl.inventory;

/**
 *
 *在庫の状態
 *
 */
public interface StockStatus
{
  /** 未納 */
  static final String UNDELIVERED = "未納";

  /** 予約 */
  static final String RESERVED = "予約";

  /** 予定 */
  static final String PLANNED = "予定";

  /** 仮想 */
  static final String VIRTUAL = "仮想";

  /** 引当 */
  static final String ALLOCATED = "引当";

  /** 実 */
  static final String ACTUAL = "実";
}
