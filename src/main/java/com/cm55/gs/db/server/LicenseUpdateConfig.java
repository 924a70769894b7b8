/*
 * Where the licence update requests go (the site, whether to update automatically, the time
 * limit), kept as one value in gs_preference through DbUtil. LicenseUpdatePanel edits it,
 * HttpRequestProcessor sends its requests to getRequestUrl.
 */
package com.cm55.gs.db.server;

import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * ライセンス更新設定
 */
@Persistent
public class LicenseUpdateConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 更新サイト。LicenseUpdatePanelの「デフォルトに戻す」と同じ値 */
  public String licenseSite = "license.vendor.example";

  /** 自動更新するか */
  public boolean autoUpdate = true;

  /** 接続・読込のタイムアウト(ミリ秒) */
  public int timeout = 30000;

  public boolean isAutoUpdate() {
    return autoUpdate;
  }

  /** リクエストを送るURL。パラメータはこの後に付く */
  public String getRequestUrl() {
    return "http://" + licenseSite + "/";
  }

  @Override
  public String toString() {
    return "更新サイト：" + licenseSite + "　自動更新：" + (autoUpdate ? "する" : "しない");
  }
}
