/*
 * Takes a full backup of the system on the server and saves it as a zip file in a folder the user
 * picks on this terminal. The chosen folder is stored in a persistent Setting so the next run
 * starts there. The target file is opened before the user confirms, so a folder that cannot be
 * written is reported before any server work starts. The server is then asked to build the backup
 * through an ImmediateBackupper. The finished file is pulled down through a push stream that
 * writes each chunk into the local file and reports percentages to a progress dialog.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.Invoker;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.intf.ImmediateBackupper;
import com.cm55.gs.intf.RMIClient;
import com.cm55.gs.intf.ServerAdmin;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;

import lipermimod.util.PushStream;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 全体バックアップ
 */
public class SystemBackup {
  private static final Logger LOG = LoggerFactory.getLogger(SystemBackup.class);
  
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Last folder picked in the directory dialog; while it is null, the dialog opens with no start
     * path set.
     */
    public String parentFolder;

  }
  public static void backupToLocalFile(Shell shell, Session session) {
    final RMIClient rmiClient = AppContext.rmiClient;
    
    SystemBackup.Setting setting = SettingsStore.getByClass(session, SystemBackup.Setting.class);
    
    Database2 database = AppContext.database;
    DirectoryDialog dlg = new DirectoryDialog(shell);
    if (setting.parentFolder!=null) dlg.setFilterPath(setting.parentFolder);
    dlg.setMessage("バックアップの保存先フォルダを指定してください");
    
    String localDestFolder = dlg.open();
    // Cancelling the directory dialog returns null and ends the backup before the setting is saved
    // or any file is created.
    if (localDestFolder == null) return;
    setting.parentFolder = localDestFolder;
    SettingsStore.putObject(session, setting);
    
    ETimestamp timestamp = new ETimestamp();
    // The name is the current time in yyyy-MM-dd-HH-mm-ss form plus .zip, so backups taken in
    // different seconds get distinct names in the same folder.
    String backupFilename = timestamp.format(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"))+".zip";
    
    final File localDestFile = new File(new File(localDestFolder), backupFilename);
    
    // バックアップファイルをオープンする
    final OutputStream localDestOutput;
    try {
       localDestOutput = new FileOutputStream(localDestFile);
    } catch (IOException ex) {
      MessageDialogs.showWarning(shell, localDestFile + " に書き込めません");
      return;
    }
    
    // 確認
    boolean yes = MessageDialogs.askConfirm(shell,
      "サーバマシン内の本システムのバックアップを取得し、\n"+
      "この端末の「" + localDestFile.toString() + "」として格納します。\n"+
      "\n"+
      "この操作には少々時間がかかります。実行しますか？");
    
    // On refusal, the file that was already opened and is still empty is closed and deleted, so no
    // zero-length zip is left behind.
    if (!yes) {
      try {
        localDestOutput.close();
      } catch (Exception ex2) {}
      localDestFile.delete();
      return;
    }
    
    // バックアップを依頼する
    RMIClient client = AppContext.rmiClient;
    ServerAdmin serverAdmin = client.getServerAdmin();
    final ImmediateBackupper backupper = serverAdmin.getImmediateBackupper();
    
    // サーバ内でのバックアップ動作中
    try {
      ProgressDialog progressDialog = new ProgressDialog(shell, "サーバ内バックアップ中(進捗表示不可)");
      progressDialog.run(new Invoker.Callback<String>() {
        @Override
        public String execute(ProgressInfo info) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("call backupSystem");
          }
          
          // 引数のファイル名は拡張子を除いたものでサーバへ指示する
          String pathPrefix = localDestFile.getName();
          if (pathPrefix.endsWith(".zip")) {
            pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 4);
          }
          
          backupper.backup(pathPrefix);
          
          return null;
        }
      });
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      MessageDialogs.showWarning(shell, "バックアップ中に通信エラーが発生しました");
      // If the server-side step fails, the backupper is closed here and the method returns, so
      // neither the download step nor its finally block runs.
      backupper.close();
      try {
        localDestOutput.close();
      } catch (Exception ex2) {}
      localDestFile.delete();
      return;
    }
    
    // バックアップ完成したファイルを、端末に移送する
    try {
      ProgressDialog progressDialog = new ProgressDialog(shell, "バックアップファイル取得中");
      progressDialog.run(new Invoker.Callback<Object>() {

        public Object execute(ProgressInfo info) {
          ProgressInfo.ExternalProgress perInfo = info.addExternalChild();
          // Declared abstract so that the anonymous subclass below only has to supply percent;
          // output and close go straight to the local file stream.
          abstract class OutputPushStream implements PushStream {
            private OutputStream outputStream;
            private boolean closed;
            OutputPushStream(OutputStream output) {
              outputStream = output;
            }
            public void output(byte[] bytes) throws IOException {
              outputStream.write(bytes);
            }
            public void close() throws IOException {
              outputStream.close(); 
              closed = true;
            }
          };
          
          // Each percentage reported during the download is shown on the external child progress
          // with an empty label.
          OutputPushStream callback = new OutputPushStream(localDestOutput) {
            @Override public void percent(int p) {
              perInfo.set("", p);
            }
          };
          
          backupper.download(callback);
          
          return null;
        }
        
      });
     
    } catch (RuntimeException ex) {
      // A failed transfer deletes the partly written zip.
      try {
        localDestOutput.close();
      } catch (Exception ex2) {}
      localDestFile.delete();
      MessageDialogs.showWarning(shell, "バックアップファイル転送中にエラーが発生しました");
      return;
    } finally {
      // Runs after both a finished and a failed download, so the backupper is released in either
      // case.
      backupper.close();
    }
  }
}
