/*
 * Writes each given PhlFile into the shared temp directory and lists the written paths in a
 * DOWNLOAD.SIF file there. The constructor then starts the external download executable with that
 * SIF path and an optional /ICON flag, so the transfer begins as soon as the object exists. The
 * constructor sets tempDir and process, and end and waitForExit rely on both. end writes
 * ENDPRM.DAT into the same directory before it waits for the process to exit.
 */
package com.cm55.gs.swt.pot.phl;

import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Formatter;

/**
 * ハンディーターミナルへPHLファイルをダウンロードするクラス。
 * 
 * 簡単な使い方
 * dwn = new PhlDownloader(phlFiles,true);
 * dwn.waitForExit();  //ダウンロード完了まで待つ
 */
public class PhlDownloader {

  private static final Logger logger = LoggerFactory.getLogger(PhlDownloader.class);
  
  public static final String EXE_NAME = "HUDUTYD.EXE";  
  public static final String SIF_NAME = "DOWNLOAD.SIF";
  public static final String END_NAME = "ENDPRM.DAT";
  public static final String EXE_PATH = "c:\\Program Files\\HHTｱｯﾌﾟﾀﾞｳﾝﾛｰﾄﾞ2.0\\"+EXE_NAME;
  
  /** 一時ディレクトリ */
  protected File tempDir;
  
  /** プロセス */
  protected Process process;
  
  /**
   * コンストラクタ。
   * ここで直接ダウンロードが開始される。
   * @param phlFiles ダウンロードするマルタファイル
   * @param icon 進捗を表示する場合はtrue
   */
  public PhlDownloader(PhlFile phlFiles[], boolean icon) throws IOException {
    
    // createTempDir deletes the plain files already in the directory, so nothing left from an
    // earlier transfer is picked up; it returns null when the directory cannot be made or the path
    // is not a directory.
    tempDir = PhlFile.createTempDir();
    if (tempDir == null)
      throw new IOException("一時ディレクトリが作成できません："+tempDir);
    
    if (logger.isTraceEnabled()) logger.trace("tempDir:"+tempDir);
    
    // マルタファイルを展開し、ダウンロード対象ファイルとする
    File targetFiles[] = new File[phlFiles.length];
    for (int i = 0; i < phlFiles.length; i++) {
      // targetFiles keeps the order of phlFiles, and that order sets the DOWNFILE numbers; two
      // entries with the same filename write to one path, so the later bytes win while both are
      // listed.
      targetFiles[i] = phlFiles[i].extractTo(tempDir);
    }
    
    // SIFファイル名
    File sifPath = new File(tempDir, SIF_NAME);
    
    // 設定情報を作成し、ファイルへ書き出し
    DownloadSif sif = new DownloadSif();
    sif.files = targetFiles;
    sif.writeTo(sifPath);
    
    if (logger.isTraceEnabled()) logger.trace("sifPath:"+sifPath);
    
    // マルタファイルを展開
    for (PhlFile phlFile: phlFiles) {
      phlFile.extractTo(tempDir);
    }
    
    // ダウンロードに必要な情報を集める
    ArrayList<String> commands = new ArrayList<String>();
    
    //  ダウンロード実行ファイル
    commands.add(EXE_PATH);
    
    //  設定ファイル指定
    commands.add(sifPath.toString());
    
    // アイコン表示
    if (icon)
      commands.add("/ICON");
    
    // プロセス起動
    process = Runtime.getRuntime().exec(commands.toArray(new String[0]));
    if (logger.isTraceEnabled()) logger.trace("runnning exe:"+EXE_PATH+","+process);
  }
  
  /**
   * ENDPRM.DAT goes into the directory the running process was given before any waiting starts;
   * calling this before the constructor finishes is impossible, since tempDir is set there.
   */
  public void end() throws IOException {
    writeEndParam();
    waitForExit();
  }
  
  public void waitForExit() throws IOException {
    // waitFor is retried after every InterruptedException, so this returns only once the process
    // has exited, and the interrupt is swallowed.
    for (;;) {
      try {
        int status = process.waitFor();
        if (logger.isTraceEnabled()) logger.trace("status:"+status);
        break;
      } catch (InterruptedException ex) {
      }
    }
    // The three pipes opened by Runtime.exec are never read; closing them releases their handles.
    process.getOutputStream().close();
    process.getInputStream().close();
    process.getErrorStream().close();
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
   * DOWNLOAD.SIFの情報を設定する。
   */
  public static class DownloadSif {
    /**
     * Defaults written into the SIF unless a caller changes the fields before writeTo.
     */
    public String htId = "1-128";
    public int pollingInterval = 50;
    public File files[];
    public int logType = 2;
    public File logFile;
    
    public void writeTo(File sifPath) throws IOException {
      PrintStream ps = new PrintStream(sifPath, "Windows-31J");
      try {
        ps.println("[DOWNLOAD]");
        ps.println("HTID="+htId);
        ps.println("POLLING="+pollingInterval);
        ps.println("SKIP=0");
        ps.println("LOGTYPE="+logType);
        // LOGFILE is written only when logType is not 2, so logFile must be set for any other
        // logType or toString throws NullPointerException.
        if (logType != 2) {
          ps.println("LOGFILE="+logFile.toString());          
        }
        // Numbering starts at 1 with three digits, so two files give DOWNFILE001=… and
        // DOWNFILE002=…; files must be set beforehand.
        for (int i=0; i<files.length; i++) {
          Formatter formatter = new Formatter();
          formatter.format("DOWNFILE%03d=%s", i+1, files[i].toString());
          ps.println(formatter.toString());
        }
      } finally {
        ps.close();
      }
    }
  }
}
