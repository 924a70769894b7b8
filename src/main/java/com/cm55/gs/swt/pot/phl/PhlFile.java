/*
 * Keeps a file name with its whole contents in memory, taken either from given bytes or by reading
 * a file, and writes them back into a directory on request. createTempDir prepares the "temp"
 * directory under AppContext.dataDir that both transfer classes write into.
 */
package com.cm55.gs.swt.pot.phl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.cm55.gs.config.AppContext;

/**
 * ファイルデータと名称を保持するクラス。
 */
public class PhlFile {
  
  private static final Log log = LogFactory.getLog(PhlFile.class);

  /**
   * ファイル名。
   */
  public String filename;
  
  /**
   * ファイルデータ。
   */
  public byte bytes[];
  
  public PhlFile(String filename, byte bytes[]) {
    if (log.isTraceEnabled()) log.trace("PHLFile "+filename+","+bytes.length);
    this.filename = filename;
    this.bytes = bytes;
  }
  
  public PhlFile(File file) throws IOException {
    // The name is lowercased, so extractTo later writes the lowercase name; the data is read in
    // 1024-byte chunks until read signals end of file.
    this.filename = file.getName().toLowerCase();
    FileInputStream fis = new FileInputStream(file);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      for (;;) {
        byte bytes[] = new byte[1024];
        int size = fis.read(bytes);
        if (size <= 0) break;
        baos.write(bytes, 0, size);
      }
      baos.close();
      bytes = baos.toByteArray();
    } finally {
      fis.close();
    }
  }
  
  /**
   * 指定のディレクトリ下にこのマルタファイルを出力する。
   */
  public File extractTo(File dir) throws IOException {
    // A file of the same name already in dir is overwritten.
    File file = new File(dir, filename);
    FileOutputStream fos = new FileOutputStream(file);
    try {
      fos.write(bytes);
    } finally {
      fos.close();
    }
    return file;
  }
  
  public String toString() {
    return "PHLFile "+filename+" "+bytes.length;
  }
  
  /**
   * PHL用一時ディレクトリを作成する。
   * ユーザーデータディレクトリ下のtempというディレクトリ。すでに存在したらクリーンアップされている。
   * @return 一時ディレクトリ。
   */
  static File createTempDir() {
    
    File tempDir = AppContext.dataDir;
    
    // 一時ディレクトリを作成
    tempDir = new File(tempDir, "temp");
    // A missing directory is created fresh; null is returned when mkdir fails or when the path
    // exists but is a plain file.
    if (!tempDir.exists()) {
      if (tempDir.mkdir()) return tempDir;
      return null;
    }
    if (!tempDir.isDirectory()) return null;
    
    // 存在したら内部をすべて消す
    for (File file: tempDir.listFiles()) {
      
      // とりあえず、ディレクトリは残す。
      if (file.isDirectory()) continue;     
      // Only plain files are removed; subdirectories and their contents stay, and failed deletes
      // are ignored.
      file.delete();
    }
    return tempDir;
  }
}
