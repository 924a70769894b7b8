/*
 * When the server's nightly processing runs (the hour) and whether it takes the same day's data
 * or the previous day's; kept as one value in gs_preference, edited by NightlyProcPanel.
 */
package com.cm55.gs.db.server;

import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 夜間処理設定
 */
@Persistent
public class NightlyProcConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 処理する時 */
  public int processingHour = 2;

  /** 当日分を対象とするか。falseなら前日分 */
  public boolean targetToday;
}
