/*
 * Where the standalone program keeps its data: the database file and its backup, both in the
 * application directory beside alone.jar (an update leaves the gsdb.* files there untouched).
 */
package com.cm55.gs;

import com.cm55.gs.alone.AloneFiles;
import com.cm55.gs.config.AppContext;

import java.io.File;

public class DataFiles {

  /** データの置かれるディレクトリ */
  public static File getUserDirectory() {
    return AppContext.appDir;
  }

  /** データベースファイル */
  public static File getDatabaseFile() {
    return new File(getUserDirectory(), AloneFiles.DB_FILE);
  }

  /** データベースのバックアップファイル */
  public static File getBackupFile() {
    return new File(getUserDirectory(), AloneFiles.DB_BACKUP_FILE);
  }
}
