/*
 * Incremental (nbackup) backup settings of the server: on or off, the nbackup program, the backup
 * folders and the interval; kept as one value in gs_preference, edited by IncBackupPanel.
 */
package com.cm55.gs.db.server;

import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 差分バックアップ設定
 */
@Persistent
public class IncBackupConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** バックアップするか */
  public boolean enabled;

  /** nbackupのパス */
  public String nbackupPath = "";

  /** バックアップ間隔 */
  public int backupInterval = 60;

  /** バックアップフォルダ */
  private ArrayList<String> backupDirs = new ArrayList<>();

  public List<String> getBackupDirs() {
    return backupDirs;
  }

  public void setBackupDirs(List<String> dirs) {
    backupDirs = new ArrayList<>(dirs);
  }
}
