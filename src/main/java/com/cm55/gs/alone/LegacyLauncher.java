/*
 * Starts AloneMain through ClassPathLauncher, with the files of ServerConfig's lib directory added
 * to its classpath and the command-line arguments passed on. A missing lib directory exits with
 * status 1, and any launch failure only prints the stack trace.
 */
package com.cm55.gs.alone;

import com.cm55.gs.ServerConfig;
import com.cm55.util.ClassPathLauncher;

import java.io.File;

/**
 * 起動
 * 
 * ライブラリディレクトリ以下のファイルをクラスパスに加えてAloneMainを起動する。
 */
@Deprecated
public class LegacyLauncher {

  public static void main(String[] args){
    File libDir = ServerConfig.getLibDir();
    if (!libDir.exists()) {
      System.err.println("directory not found:" + libDir);
      System.exit(1);
    }
    try {
      ClassPathLauncher launcher = new ClassPathLauncher(LegacyLauncher.class, "com.cm55.gs.alone.AloneMain");
      launcher.setArgs(args);
      launcher.addFiles(libDir, true);
      launcher.start();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
