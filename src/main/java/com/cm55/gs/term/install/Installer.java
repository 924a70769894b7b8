/*
 * Installs the terminal's local database by restoring it from a gzip-compressed backup, which is
 * either fetched from the server through rmiInstaller or read from a local backupFile. install
 * wraps runJobs: any exception becomes a returned message string, and the root progress is always
 * marked done. runJobs runs Job objects in order, each under its own named child progress node.
 * When downloading, PrepareJob asks the server to prepare the backup, DownloadJob streams it into
 * dataDir, and ExpandJob decompresses it and restores it over the database file. dataDir must be
 * set before install, rmiInstaller must also be set when backupFile is null, and dbUser and
 * dbPassword go to the restore.
 */
package com.cm55.gs.term.install;

import com.cm55.gs.db.backup.DatabaseBackup;
import com.cm55.gs.intf.RMIExtInstaller;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import lipermimod.util.PushStream;

/**
 * インストーラ
 * 
 */
public class Installer {
  private final static Logger log = LoggerFactory.getLogger(Installer.class);

  /** 必要:インストールに使用するRMIインスタンス */
  public RMIExtInstaller rmiInstaller;

  /** 必要:インストールするディレクトリ */
  public File dataDir;

  /** 一ユーザ名 */
  public String dbUser;

  /** パスワード */
  public String dbPassword;

  /** 終了後の端末ID */
  public Long terminalId;

      /** 終了後の認証キー */
  public long identKey;

  /**
   * バックアップファイル。これがnullでない場合、これが使用される。
   * (これがnullでない場合、データベースはダウンロードされない)
   */
  public File backupFile;

  /**
   * Working file names inside dataDir. The downloaded archive and the expanded backup are deleted
   * only after a successful restore.
   */
  private final static String DOWNLOADED_BACKUP_FILE_NAME="downloadedBackup.fbk.gz";
  private final static String EXPANDED_BACKUP_FILE_NAME="expandedBackup.fbk";
  private final static String DATABASE_FILE_NAME="gsdb.fdb";

  private final static int BUFFER_SIZE=100 * 1024;

  /**
   * Returns only the bare file name, not a path. TerminalStarter stores it in the terminal config.
   */
  public String getDatabaseName() {
    return DATABASE_FILE_NAME;
  }

  /**
   * インストーラを実行する。
   * 失敗した場合、メッセージを含むエラーが返される。
   * 
   * @param progRoot 進捗情報。nullの場合は新たに作成する
   */
  public String install(ProgressInfo progRoot) {

    if (log.isTraceEnabled()) {
      log.trace("Starting Installer");
    }

    // A fresh root is created here so the jobs can always add child nodes, even when the caller
    // passes no progress object.
    if (progRoot == null) {
      progRoot = new ProgressInfo(); 
    }

    // すべてのジョブを続けて実行する。その間に例外が出たら直ちに終了。
    try {
      // The first exception from any job stops the remaining jobs. The finally block still marks
      // the root done, so a progress display can end on failure too.
      runJobs(progRoot);
    } catch (Exception ex) {
      ex.printStackTrace();      
      // The message has the form "<prefix><SimpleClassName>,<message>", for example with
      // IOException as the class name. A null return means success.
      return "エラーが発生しました："+ex.getClass().getSimpleName()+","+ex.getMessage();
    } finally {
      progRoot.done();
    }
    return null;
  }

  /** バックアップファイルの指定があるかどうかにより処理が異なる */
  private void runJobs(ProgressInfo progRoot) throws Exception {
    
    // With no backup file, the jobs run in a fixed order: prepare, then download, then expand.
    // ExpandJob has no source set here, so it reads the file that DownloadJob wrote.
    if (backupFile == null) {

      Job[] jobs = new Job[] { new PrepareJob(), new DownloadJob(), new ExpandJob() };
      ProgressInfo progArray = progRoot.addChild(null, jobs.length);
      for (int i = 0; i < jobs.length; i++) {
        Job job = jobs[i];
        job.execute(progArray.addChild(job.name, 1));
      }

    } else {
      // With a given backup file only the expand step runs. That file is read in place and is not
      // deleted afterwards.
      ExpandJob expandBackup = new ExpandJob();
      expandBackup.setSourceFile(backupFile);
      ProgressInfo progArray = progRoot.addChild(null, 1);
      expandBackup.execute(progArray.addChild(expandBackup.name, 1));
    }

  }

  /**
   * A single named install step. Its name becomes the label of its progress node.
   */
  private abstract class Job {
    String name;
    protected Job(String name) {
      this.name = name;
    }

    protected abstract void execute(ProgressInfo progInfo) throws Exception;
  }

  /**
   * Adapts the PushStream callbacks to an OutputStream: each pushed chunk is written straight to
   * the target. close records closed so DownloadJob can check that the transfer finished. percent
   * is left to the subclass.
   */
  private abstract class PushOutputStream implements PushStream {

    private OutputStream target;

    private boolean closed;

    private PushOutputStream(OutputStream output) {
      target=output;
    }
    public void output(byte[] bytes) throws IOException {
      target.write(bytes);
    }

    public void close() throws IOException {
      target.close();
      closed=true;
    }
  }


  /** 準備ジョブ */
  private class PrepareJob extends Job {
    private PrepareJob() {
      super("データベース準備中（進捗表示不可）");
    }

    @Override
    protected void execute(ProgressInfo info) throws Exception {      
      // The server-side preparation gets no progress object, so this step only reports done once
      // the call returns.
      rmiInstaller.prepareBackup(null);
      info.done();
    }
  }

  /** ダウンロードジョブ */
  private class DownloadJob extends Job {

    private DownloadJob() {
      super("データベースダウンロード中");        
    }

    @Override
    protected void execute(ProgressInfo info) throws Exception {
      // Percent values from the download callback are forwarded to this external progress node.
      ProgressInfo.ExternalProgress perInfo = info.addExternalChild();

      File file = new File(dataDir, DOWNLOADED_BACKUP_FILE_NAME);

      // Any earlier downloaded file with the same name is overwritten.
      FileOutputStream output = new FileOutputStream(file);
      PushOutputStream callback = new PushOutputStream(output) {
        public void percent(int value) {
          perInfo.set("", value);
        }
      };

      // The server pushes the backup through the callback. With assertions enabled, the following
      // assert checks that the stream was closed through the callback's close.
      try {
        rmiInstaller.downloadBackup(callback);
      } finally {
        if (!callback.closed) output.close();
      }

      // ファイルを閉じていなければならない
      assert callback.closed;

      info.done();
    }
  }

  /** 解凍ジョブ */      
  private class ExpandJob extends Job {

    private File sourceFile;

    private ExpandJob() {
      super("データベース展開中（進捗表示不可）");
    }

    public void setSourceFile(File file) {
      this.sourceFile = file;
    }

    @Override
    protected void execute(ProgressInfo info) throws Exception {
      // An explicit source file wins. Otherwise the file written by DownloadJob is read.
      File gzFile = this.sourceFile;
      if (gzFile == null) gzFile = new File(dataDir, DOWNLOADED_BACKUP_FILE_NAME);

      // 展開ファイルのアウトプットストリーム
      File fbkFile = new File(dataDir, EXPANDED_BACKUP_FILE_NAME);

      // GZIP解凍入力ストリーム
      try (FileInputStream fileIn = new FileInputStream(gzFile);
          GZIPInputStream in = new GZIPInputStream(fileIn);
          FileOutputStream out = new FileOutputStream(fbkFile)) {

        // 解凍
        for (;;) {
          // Reads in 4096-byte chunks and copies until read reports end of stream (-1).
          byte[] buffer = new byte[4096];
          int size = in.read(buffer);
          if (size <= 0) break;
          out.write(buffer, 0, size);
        }
        // Both streams are closed before the restore, so the expanded file is fully written when it
        // is read.
        in.close();
        out.close();
      }

      // 現在のデータベースファイルを削除
      File fdbFile = new File(dataDir, DATABASE_FILE_NAME);
      // Any existing database file is removed first so the restore writes a new one.
      if (fdbFile.exists()) fdbFile.delete();

      // Restores the expanded backup into the database file, using the credentials held in this
      // installer.
      new DatabaseBackup().setUserName(dbUser).setPassword(dbPassword).restoreFile(fbkFile, fdbFile);

      // Reached only when restoreFile returns normally. If it throws, both temporary files stay on
      // disk.
      if (sourceFile == null) {
        // 展開の入力ファイルがダウンロードファイルの場合は、ダウンロードファイルを削除
        gzFile.delete(); // 復元に成功したので削除
      }
      // 復元ファイルを削除
      fbkFile.delete();

      info.done();
    }
  }  
}
