package com.cm55.gs.intf;

import com.cm55.gs.orm.synch.LockRequest;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.util.RemoteApi;

import java.util.Set;

import lipermimod.IRemote;

/**
 * サーバーとクライアント間で対応するインタフェース。
 */
@RemoteApi
public interface RMISession extends IRemote {

  /**
   * テーブルロックを設定する。
   * @param tableId テーブルID
   */
  public SessionErr lockTable(int tableId);
  
  /**
   * 単一レコードロックを設定する。
   */
  public SessionErr lockRecord(LockRequest lock);

  /**
   * 複数レコードロックを設定する。
   */
  public SessionErr lockRecords(Set<LockRequest> locks);

  /**
   * 指定名の設定をロックする。
   * @param name 設定名
   * @param prevValue 設定前値
   */
  public SessionErr lockPreference(String name, Integer prevValue);
  
  /**
   * リセットする。
   */
  public void reset();
  
  /**
   * セッションをクローズする。
   */
  public void close();
  
}
