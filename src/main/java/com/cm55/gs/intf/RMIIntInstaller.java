package com.cm55.gs.intf;

import com.cm55.util.RemoteApi;

import lipermimod.IRemote;

/**
 * 内部インストールのためのRMIインターフェイス。
 *
 */
@RemoteApi
public interface RMIIntInstaller extends IRemote {

  /**
   * 内部端末IDに対する端末に関する情報を取得する。
   * @param terminalId 端末ID
   */
  public TerminalState getTerminalState(Long terminalId);

  /**
   * 新たな内部端末を登録する。
   * @return 端末ID。
   */
  public Long register(long clientKey);
  
  /**
   * インストーラー作業後、クローズする。
   */
  public void close();
}
