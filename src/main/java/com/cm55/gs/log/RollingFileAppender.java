/*
 * Rolling file appender whose file is always gs.log in ServerConfig's log directory, which is
 * created there if missing.
 */
package com.cm55.gs.log;

import com.cm55.gs.ServerConfig;

import java.io.File;

public class RollingFileAppender extends org.apache.log4j.RollingFileAppender {
  
  public RollingFileAppender() {
    // ログディレクトリがない場合には作成する
    File logDir = ServerConfig.getLogDir();
    if (!logDir.exists()) logDir.mkdir();
    File logFile = new File(logDir, "gs.log");
    
    initializing = true;
    try {
      // Calling super bypasses the override below, which always throws.
      super.setFile(logFile.toString());
    } finally {
      initializing = false;
    }
  }

  // 初期化中かどうかのフラグ
  private boolean initializing;
  
  // ログファイルは固定のため、外部からの指定は受け付けない
  @Override
  public void setFile(String path) {
    throw new UnsupportedOperationException();
  }

}
