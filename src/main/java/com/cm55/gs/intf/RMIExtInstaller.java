package com.cm55.gs.intf;

import com.cm55.util.RemoteApi;

import lipermimod.IRemote;
import lipermimod.util.PushStream;

/**
 * 外部インストールのためのRMIインターフェイス。
 *
 */
@RemoteApi
public interface RMIExtInstaller extends IRemote {

  /**
   * 外部端末に関する情報を取得する。
   * @param clientId クライアントID
   * @param clientAddress クライアントアドレス
   */
  public TerminalState getTerminalState(int clientId, String clientAddress);

  /**
   * 新たな外部端末を登録する。
   * @return 端末ID。
   */
  public Long register(long clientKey) throws Exception;
  
  /**
   * 端末登録後、バックアップを準備させる。
   */
  public void prepareBackup(PushStream out) throws Exception;
  
  /**
   * 端末登録後、バックアップをダウンロードさせる。
   */
  public void downloadBackup(PushStream out) throws Exception;
  
  /**
   * 完了通知。
   */
  public void finished();

}
