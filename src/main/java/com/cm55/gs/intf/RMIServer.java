/*
 * Remote entry point of the server. It can be shut down, reports data and protocol version numbers
 * and an ident key, and hands out an RMIClient for a name through getClient.
 */
package com.cm55.gs.intf;

import com.cm55.util.RemoteApi;

import lipermimod.IRemote;

/**
 * サーバーのRMIインターフェイス
 *
 */
@RemoteApi
public interface RMIServer extends IRemote {

  String SERVER_NAME = "GS_SERVER";

  /**
   * サーバーを終了する。
   */
  void shutdown();
  
  /**
   * データベースバージョン。
   */
  int getDataVersion();
  
  /**
   * プロトコルバージョン。
   */
  int getProtocolVersion();

  /**
   * IDENTKEYを得る
   * @return IDENTKEY
   */
  int getIdentKey();

  /**
   * ログイン処理を行い、クライアント側RMIインターフェイスを取得する。
   */
  RMIClient getClient(String name);
  
}
