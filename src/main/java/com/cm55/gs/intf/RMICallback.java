package com.cm55.gs.intf;

import com.cm55.util.RemoteApi;

import lipermimod.IRemote;

/**
 * サーバーからクライアントの機能を呼び出すことが必要な場合に利用するコールバック。
 *
 */
@RemoteApi
public interface RMICallback extends IRemote {

  /**
   * Helloする。
   */
  public void hello();
  
  /**
   * タスクイベント
   */
  public void taskEvent(long taskId, Object event);
  
  /**
   * サーバーがシャットダウンする。
   */
  public void serverShutdown();
  
}
