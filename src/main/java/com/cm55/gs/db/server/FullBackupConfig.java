/*
 * Full backup settings of the server (on or off, the folder, how many files to keep), kept as one
 * value in gs_preference; FullBackupPage loads and saves it.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * フルバックアップ設定
 */
@Persistent
public class FullBackupConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** バックアップするか */
  public boolean enabled;

  /** バックアップフォルダ */
  public String backupDir = "";

  /** 保持するファイル数 */
  public int maxFiles = 7;

  /** 保存された設定を得る。なければ既定値 */
  public static FullBackupConfig load(Session session) {
    return DbUtil.getInstance(session, FullBackupConfig.class, true);
  }

  /** 設定を保存する */
  public static void save(Session session, FullBackupConfig config) {
    DbUtil.setInstance(session, config);
  }
}
