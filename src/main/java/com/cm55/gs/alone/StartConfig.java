/*
 * Holds the launcher settings, stores them as a Java-serialized file and turns them into the java
 * command line for the standalone main class. load and save use AloneFiles.CONFIG_FILE relative to
 * the working directory. load falls back to a fresh default object on any failure, and save
 * ignores write errors. buildCommand builds the classpath by scanning the relative lib directory,
 * so it depends on the working directory being the installation folder.
 */
package com.cm55.gs.alone;

import com.cm55.util.ByteCodec;
import com.cm55.util.FileUtils;
import com.cm55.util.Persistent;
import com.cm55.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 起動設定
 * 
 * シリアライズしてファイルに保管される。
 */
@Persistent public class StartConfig implements Serializable {

  /**
   * Kept fixed so saved files keep deserializing; after an incompatible class change, load quietly
   * returns defaults.
   */
  private static final long serialVersionUID = 1L;

  public String dbUser = "sysdba";
  public String dbPass = "masterkey";
  public int maxHeap = 0;
  public String otherVMArgs = "";
  public String otherCmdArgs = "";
  public boolean continueLogging;

  /**
   * hidePass changes only the password: with true, a six-character password shows as six
   * asterisks. With maxHeap 512 the command gets -Xmx512M. A value of 64 or less, including the
   * default 0, adds no -Xmx option.
   */
  public String buildCommand(boolean hidePass) {
    StringBuilder buf = new StringBuilder();
    buf.append("java");
    
    if (maxHeap > 64) {
      buf.append(" -Xmx" + maxHeap + "M");
    }

    if (StringUtil.blankToNull(otherVMArgs) != null) {
      buf.append(" " + otherVMArgs);
    }

    buf.append(" -Djava.library.path=lib" + File.separator + "win32_x86");
    buf.append(" -cp " + buildClasspath() + "alone.jar com.cm55.gs.alone.AloneMain");
    buf.append(" -dbUser " + dbUser);
    if (hidePass) {
      buf.append(" -dbPass " + StringUtil.repeat('*', dbPass.length()));
    } else {
      buf.append(" -dbPass " + dbPass);
    }
    
    if (StringUtil.blankToNull(otherCmdArgs) != null) {
      buf.append(" " + otherCmdArgs);
    }
    
    return buf.toString();
  }

  /**
   * Recursively lists lib and skips names that start with a dot. Each file is emitted relative to
   * lib and followed by the platform's path separator, e.g. lib/a.jar:lib/sub/b.jar: (on Windows
   * lib\a.jar;lib\sub\b.jar;) so alone.jar can be appended directly.
   */
  private String buildClasspath() {
    File origin = new File("lib");
    final String originPath = origin.getAbsolutePath();
    final StringBuilder jarList = new StringBuilder();
    new Object() {
      private void collect(File dir) {
        for (String name: dir.list()) {
          if (name.startsWith(".")) continue;
          File file = new File(dir, name);
          if (file.isDirectory()) {
            collect(file);
          } else {
            String pathUnderLib = file.getAbsolutePath().substring(originPath.length() + 1);
            jarList.append("lib" + File.separator + pathUnderLib + File.pathSeparator);
          }
        }
      }
    }.collect(new File("lib"));
    return jarList.toString();
  }

  public static StartConfig load() {
    StartConfig config = null;
    try {
      byte[] bytes = FileUtils.readFileBytes(new File(AloneFiles.CONFIG_FILE), 50000);
      if (bytes != null) {
        config = (StartConfig) ByteCodec.deserialize(bytes);
      }
    } catch (Exception ex) {
    }
    if (config == null) config = new StartConfig();
    
    return config;
  }

  public static void save(StartConfig setting) {
    saveTo(setting, new File(AloneFiles.CONFIG_FILE));
  }

  public static void saveTo(StartConfig setting, File file) {
    byte[] bytes = ByteCodec.serialize(setting);
    try {
      FileOutputStream out = new FileOutputStream(file);
      try {
        out.write(bytes);
      } finally {
        out.close();
      }
    } catch (IOException ex) {
    }
  }
}
