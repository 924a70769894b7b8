/*
 * Remote callbacks the server uses for its shutdown notice and for stackTraceExit.
 */
package com.cm55.gs.intf;

import com.cm55.util.RemoteApi;

import lipermimod.IRemote;

@RemoteApi
public interface RMIServerNotification extends IRemote {

  /**
   * サーバーがシャットダウンする通知
   */
  public void serverShutdown();
  
  public void stackTraceExit();
}
