/*
 * Builds a zip archive from files under a base directory, recursing into subdirectories and naming
 * each entry by its path relative to that directory. Options can skip dot-named directories, turn
 * backslashes into forward slashes and put every entry under a root prefix. These options must be
 * set before files are added, since each entry is named when it is written. addAllFiles archives
 * the whole directory and then closes the archive, while the other add methods leave closing to
 * the caller.
 */
package com.cm55.gs.db.backup;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Zipファイルを操作するクラス。
 *
 */
public class ZipArchiver  extends ZipWriter {
  
  private static final Logger log = LoggerFactory.getLogger(ZipArchiver.class);
  
  protected File baseDir;
  protected boolean skipHidden;
  protected boolean normalizeSeparators = true;
  protected String rootPrefix = null;
  
  /**
   * Zipファイルを作成する。
   * 
   * @param inputBase 対象ファイルの存在するディレクトリ
   * @param output 出力Zipファイル
   * @throws IOException 出力エラー
   */
  public ZipArchiver(File inputBase, File output) throws IOException {
    super(new BufferedOutputStream(new FileOutputStream(output)));
    this.baseDir = inputBase;
    
    if (log.isTraceEnabled()) log.trace("Zip "+inputBase+","+output);
  }
  
  public void setRootPrefix(String rootPrefix) {
    this.rootPrefix = rootPrefix;
  }
  
  public void setNormalizeSeparators(boolean flag) {
    this.normalizeSeparators = flag;
  }
  
  public ZipArchiver setSkipHidden(boolean flag) {
    skipHidden = flag;
    return this;
  }
  
  public void addAllFiles() throws IOException {
    try {
      for (String filename: baseDir.list()) {
        addFile(filename);
      }
    }
    finally {
      // The archive is closed here, so no entries can be added after addAllFiles returns.
      close();
    }
  }

  
  public void addFiles(String[] filenames) throws IOException {
    for (String filename: filenames) addFile(filename);
  }
  
  public void addFile(String filename) throws IOException {
    if (log.isTraceEnabled()) log.trace("add "+filename);
    addFileOrDir(new File(baseDir, filename), filename);
  }

  public void addExistingFiles(String[] filenames) throws IOException {
    for (String filename: filenames) {
      addIfExists(filename);
    }
  }
  
  public void addIfExists(String filename) throws IOException {
    File f = new File(baseDir, filename);
    // A missing name is skipped silently, whereas addFile fails with FileNotFoundException when it
    // tries to open it.
    if (!f.exists()) return;
    addFileOrDir(f, filename);
  }
  
  /**
   * ファイルをzip登録する。
   * 
   * @param file 対象ファイル
   * @param filename zip登録名。これはzip登録に関するbaseDirからの相対パス
   * @throws IOException
   */
  protected void addFileOrDir(File file, String filename) throws IOException {
    if (log.isTraceEnabled()) log.trace("addFileOrDir "+filename+","+file);
    if (!file.isDirectory()) {
      addOneFile(file, filename);
      return;
    }
    if (skipHidden) {
      // Only directories are checked for a leading dot; plain files have already returned above,
      // so dot-named files are still archived.
      if (file.getName().charAt(0) == '.') return;
    }
    for (String fn: file.list()) {
      // Child names are joined with the platform separator, for example logs\a.txt on Windows,
      // which addOneFile later turns into logs/a.txt when normalizing.
      addFileOrDir(new File(file, fn), filename + File.separator + fn);
    }
  }
  
  /**
   * ファイルをzip登録する。
   * 
   * @param file 対象ファイル
   * @param filename zip登録名。これはzip登録に関するbaseDirからの相対パス
   * @throws IOException
   */
  public void addOneFile(File file, String filename) throws IOException {
    
    assert !file.isDirectory();
    
    if (log.isTraceEnabled()) log.trace("addOneFile "+filename+","+file);
    
    if (normalizeSeparators) {
      filename = filename.replace('\\','/');
    }
    
    if (rootPrefix != null) {
      // With prefix backup and name db/x.fdb, the entry becomes backup/db/x.fdb; the prefix is
      // added after separators are normalized.
      filename = rootPrefix + "/"+filename;
    }
    
    BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
    try {
      addStream(input, filename);
    }
    finally {
      try { input.close(); } catch (IOException e) { }
    }
  }
}
