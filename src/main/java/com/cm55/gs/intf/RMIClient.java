package com.cm55.gs.intf;

import com.cm55.gs.License;
import com.cm55.gs.db.util.CounterPack;
import com.cm55.util.RemoteApi;

import java.util.Set;

import lipermimod.IRemote;

/**
 * ログイン後、サーバーから取得されるRMIインターフェイス。
 * RMIServerのgetClientメソッドにより得られる。
 *
 */
@RemoteApi
public interface RMIClient extends IRemote {

  /**
   * 接続したデータベースが格納されているデータベースサーバーの情報を得る。
   */
  public String getServerDBInfo();
  
  /**
   * 内部端末インストーラーインターフェイスを得る。
   */
  public RMIIntInstaller getIntInstaller();

  /**
   * 外部端末インストーラーインターフェイスを得る。
   */
  public RMIExtInstaller getExtInstaller();
  
  /**
   * ログイン後に利用するRMI。
   */
  public RMISession getSession();
  
  /**
   * 複数端末間の同期制御リソースを提供する。
   * @param terminalId 端末ID
   * @return 該当リソース。
   */
  public RMIServerSynch getServerSynch(Long terminalId);
  
  /**
   * 端末の同期に利用するRMI。
   */
  public RMITerminalSynch getTerminalSynch();
  
  /**
   * カウンターパックを得る。
   * @return CounterPack
   */
  public CounterPack getCounterPack(String specialAuthName, int specialAuthValue);

  /**
   * サーバーに対する再カウント。
   */
  public RMIRecounter getRecounter();
  
  /**
   * 棚卸リアライザーを得る。
   */
  public RMIStocktakeRealizer getStocktakeRealizer();
  
  /**
   * ライセンス。
   * @return ライセンス
   */
  public License getLicense();
  
  /**
   * オンライン中の端末のリストを取得する
   */
  public Set<Long> aliveTerminalSet();

  /**
   * 端末を設定する。
   */
  public TermStartError setTerminalId(Long terminalId, long clientIdentKey);

  /**
   * サーバー通知コールバックを設定する。
   */
  public void setServerNotificationCallback(RMIServerNotification callback);
  
  /**
   * 管理者機能を得る。
   */
  public ServerAdmin getServerAdmin();

  /**
   * 端末をクローズする。
   */
  public void close();
  
}
