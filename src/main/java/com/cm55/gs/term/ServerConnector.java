package com.cm55.gs.term;

import com.cm55.gs.intf.RMIServer;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import lipermimod.Client;

/**
 *
 * サーバーへ接続する
 *
 */
public class ServerConnector {

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(ServerConnector.class);

  /**
   * 接続する
   * 
   * @param hostName
   *          ホスト名
   * @param hostPort
   *          ポート
   * @return if (接続できた){サーバクラス} else (接続できない) {null}
   */
  public static RMIServer connect2(String hostName, int hostPort, int heartBeatInterval) {
    try {

      // サーバに接続
      Client client = (new Client()).setHeartBeatInterval(heartBeatInterval).connect(hostName, hostPort);

      // サーバを取得
      RMIServer server = (RMIServer) client.getGlobal("GS_SERVER");

      return server;
    } catch (Exception ex) {
      ex.printStackTrace();
      log.error("Could not get RMIServer", ex);
      return null;
    }
  }

}
