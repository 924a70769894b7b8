/*
 * Starts the external upload executable on construction, with an UPLOAD.SIF that names the freshly
 * cleared temp directory as upload target. collectUploaded finishes the job: it writes ENDPRM.DAT,
 * waits for the process to exit, deletes ENDPRM.DAT and reads every .dat file left in the
 * directory into PhlFile objects. The constructor sets tempDir and process, and collectUploaded
 * relies on both, so it can only run after the constructor has started the process.
 */
package com.cm55.gs.swt.pot.phl;

import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ハンディーターミナルからPHLファイルをアップロードするクラス。
 * 
 * 簡単な使い方
 * up = new PhlUploader();
 * 何かのタイミングでup.collectUploaded()する。
 */
public class PhlUploader {

  private static final Logger logger = LoggerFactory.getLogger(PhlUploader.class);
  
  public static final String EXE_NAME = "HUDUTYU.EXE";
  public static final String SIF_NAME = "UPLOAD.SIF";
  public static final String END_NAME = "ENDPRM.DAT";
  public static final String EXE_PATH = "c:\\Program Files\\HHTｱｯﾌﾟﾀﾞｳﾝﾛｰﾄﾞ2.0\\"+EXE_NAME;
  
  /** 一時ディレクトリ */
  protected File tempDir;
  
  /** プロセス */
  protected Process process;
  
  
  /**
   * コンストラクタ。
   * ここで直接アップロードが開始される。
   */
  public PhlUploader() throws IOException {
    if (logger.isTraceEnabled()) logger.trace("PHLUpload ...");
    // Clearing the directory matters here: old .dat files left behind would otherwise come back
    // from collectUploaded as if just uploaded.
    tempDir = PhlFile.createTempDir();
    if (tempDir == null)
      throw new IOException("一時ディレクトリが作成できません："+tempDir);
    
    if (logger.isTraceEnabled()) logger.trace("tempDir:"+tempDir);
    
    // SIFファイル名
    File sifPath = new File(tempDir, SIF_NAME);
    
    // 設定情報を作成し、ファイルへ書き出し
    UploadSif sif = new UploadSif();
    // The upload target is the same directory that holds the SIF and later ENDPRM.DAT, which is
    // why collectUploaded filters by extension.
    sif.uploadDir = tempDir;
    sif.writeTo(sifPath);
    
    if (logger.isTraceEnabled()) {
      logger.trace("UploadSif ...");
      // Logging uses toLines, the same source writeTo prints, so the trace matches the file
      // contents.
      for (String s: sif.toLines()) {
        logger.trace(" "+s);
      }
    }
    
    // アップロードに必要な情報を集める
    ArrayList<String> commands = new ArrayList<String>();
    
    //  アップロード実行ファイル
    commands.add(EXE_PATH);
    
    //  設定ファイル指定
    commands.add(sifPath.toString());
    
    // アイコン表示
    commands.add("/ICON");
    
    // プロセス起動
    process = Runtime.getRuntime().exec(commands.toArray(new String[0]));
    if (logger.isTraceEnabled()) logger.trace("runnning exe:"+EXE_PATH+","+process);
  }
  
  /**
   * アップロード完了を待ち、アップされたファイルを集める
   */
  public PhlFile[] collectUploaded() throws IOException {
    if (logger.isTraceEnabled()) logger.trace("end...");
    
    // ENDPRM.DATを出力し、アップロードを終了させる
    writeEndParam();
    
    // アップロードプロセスが終了するのを待つ
    for (;;) {
      // waitFor is retried after every InterruptedException, so the files are only collected after
      // the process has exited.
      try {
        int status = process.waitFor();
        if (logger.isTraceEnabled()) logger.trace("status:"+status);
        break;
      } catch (InterruptedException ex) {
      }
    }
    process.getOutputStream().close();
    process.getInputStream().close();
    process.getErrorStream().close();
    
    // EndParamファイルは不要なので削除
    deleteEndParam();
    
    // 一応.datファイルを拾い出す
    File files[] = tempDir.listFiles(new FileFilter(){

      @Override
      public boolean accept(File pathname) {
        // Directories are skipped, and names ending in .dat are matched case-insensitively;
        // ENDPRM.DAT would match too, which is why it is deleted first, while UPLOAD.SIF is
        // excluded.
        if (pathname.isDirectory()) return false;
        return pathname.toString().toLowerCase().endsWith(".dat");
      }});
    
    // マルタファイル化して返す
    PhlFile targets[] = new PhlFile[files.length];
    // Results follow the order listFiles gives, which is not sorted; an empty directory yields an
    // empty array.
    for (int i = 0; i < files.length; i++) {
      // Each file is read fully into memory under its lowercased name.
      targets[i] = new PhlFile(files[i]);
      if (logger.isTraceEnabled()) logger.trace("uploaded "+i+","+targets[i]);
    }
    return targets;
  }
  
  /**
   * ENDPRM.DATファイルを出力する。
   */
  private void writeEndParam() throws IOException {
    File endprmFile = new File(tempDir, END_NAME);
    PrintStream ps = new PrintStream(endprmFile, "Windows-31J");
    try {
      ps.println("2");
    } finally {
      ps.close();
    }
  }

  /**
   * ENDPRM.DATファイルを削除する。
   */
  private void deleteEndParam() {
    File endprmFile = new File(tempDir, END_NAME);
    // The result of delete is ignored; a leftover ENDPRM.DAT is removed anyway by the next
    // createTempDir.
    endprmFile.delete();
  }
  
  /**
   * UploadSif情報をファイルに出力するためのクラス。
   */
  public static class UploadSif {
    public String htId = "1-128";
    public int pollingInterval = 50;
    public File uploadDir;
    public int saveMode = 0;
    public int logType = 2;
    public File logFile;
    
    /**
     * Shared by writeTo and the constructor's trace; uploadDir must be set, and logFile too
     * whenever logType is not 2, or toString throws NullPointerException.
     */
    public String[] toLines() {
      List<String> list = new ArrayList<String>();
      list.add("[UPLOAD]");
      list.add("HTID="+htId);
      list.add("POLLING="+pollingInterval);
      list.add("UPLOAD="+uploadDir.toString());
      list.add("SAVE="+saveMode);
      list.add("LOGTYPE="+logType);
      if (logType != 2) {
        list.add("LOGFILE="+logFile.toString());          
      }
      return list.toArray(new String[0]);
    }
    
    public void writeTo(File sifPath) throws IOException {
      PrintStream ps = new PrintStream(sifPath, "Windows-31J");
      try {
        for (String line: toLines()) {
          ps.println(line);
        }
      } finally {
        ps.close();
      }
    }
    
  }
}
