/*
 * Remote administrator interface. It inspects and controls terminals, reads and sets per-terminal
 * log settings, and lists and fetches server files. It also receives client log entries, gives
 * class trees for server and terminal, and hands out backup, update and configuration objects.
 * Further methods deal with the product ID and dynamic licenses.
 */
package com.cm55.gs.intf;

import com.cm55.gs.log.ClientLogEntry;
import com.cm55.gs.log.LogSetting;
import com.cm55.util.JavaClassTree;
import com.cm55.util.RemoteApi;

import java.util.Map;

import lipermimod.IUnreferenced;

@RemoteApi
public interface ServerAdmin extends IUnreferenced {

  /**
   * Terminal states keyed by terminal ID.
   */
  public Map<Long,TerminalState> getTerminalStateMap();
  
  public boolean logExitTerminal(Long terminal);
  
  public boolean killTerminal(Long terminalId);
  
  /**
   * 登録済端末を削除する。
   * @param terminalId 端末ID
   * @return 成功したか
   */
  public boolean deleteTerminal(Long terminalId);
  
  /**
   * Read and write pair for the log setting of one terminal, identified by its ID.
   */
  public LogSetting getLogSetting(Long terminalId);
  public void setLogSetting(Long terminalId, LogSetting logSetting);
  
  /**
   * 即時バックアップ機能を得る。
   */
  public ImmediateBackupper getImmediateBackupper();

  public ServerFile[] getServerFiles(String all);
  
  public ServerFile getServerFile(String fileId);

  public void clientLog(ClientLogEntry entry);
  
  /**
   * One class tree is for the server side and the other for terminals.
   */
  public JavaClassTree serverClassTree();
  public JavaClassTree terminalClassTree();

  public ServerUpdater getUpdater();
  
  public ServerConfiguration getServerConfiguration();

  public void injectProductId(String productId, String injectKey);
  
  public void updateDynLicense();

  /**
   * 動的ライセンスを設定する。
   */
  public void setDynLicense(String[] strings);
}
