/*
 * Remote recounting service. Its methods run every scheduled recount or recount a date span, each
 * reporting through a SimpleProgress and returning a boolean. It also lists the scheduled dates
 * and ends with close.
 */
package com.cm55.gs.intf;

import com.cm55.gs.prog.SimpleProgress;
import com.cm55.util.EDate;
import com.cm55.util.RemoteApi;

import lipermimod.IRemote;

@RemoteApi
public interface RMIRecounter extends IRemote {

  /**
   * スケジュールされたすべてのカウントを実行する
   * @param progress 進捗状況
   * @return 実行されたかどうか
   */
  public boolean recountScheduled(SimpleProgress progress);
  
  /**
   * 指定期間を再計算する。
   */
  public boolean recountSpan(EDate start, EDate end, SimpleProgress progress);
  
  /**
   * カウントスケジュールを返す。
   */
  public EDate[] getScheduledRecountDates();

  /**
   * 再カウントを終了する。
   */
  public void close();
}
