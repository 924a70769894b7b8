/*
 * Offers three kinds of backup: a ZIP of the application folder with a fresh database backup, a
 * duplicate of the running system in a new folder, and a database-only backup file. Each button
 * handler asks for a folder through chooseDestination, which builds a timestamped name and
 * remembers the folder in the persisted Setting. The handler then asks the user to confirm and
 * runs one task inside a ProgressDialog, showing any exception's message as a warning. The ZIP and
 * duplicate tasks both start by writing a temporary database backup through DatabaseBackupTask.
 * initialize loads the Setting, which the handlers read, and BackupDialog writes it back through
 * save before it closes.
 */
package com.cm55.gs.swt.standalone;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.alone.AloneFiles;
import com.cm55.gs.alone.StartConfig;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.backup.DatabaseBackup;
import com.cm55.gs.db.backup.ZipArchiver;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.FileUtils;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ETimestamp;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * バックアップを実行するパネル
 */
public class BackupPanel extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(BackupPanel.class);

  /**
   * Loaded in initialize and written back by save; chooseDestination reads and updates its
   * parentFolder, so every handler depends on initialize having run.
   */
  private Setting setting;

  /**
   * Carries the id "testRunCheck" given to the ButtonItem2 in the constructor; its state decides
   * whether the duplicate's start configuration gets -testrun.
   */
  @Bound public Button testRunCheck;

  /**
   * Name of the temporary database backup kept under the application's temp folder; both the ZIP
   * task and the duplicate task write it there.
   */
  private static final String BACKUP_FILE_NAME = "backup.fbk";

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/standAlone/AloneBackup.html");
  }

  /**
   * Three labelled rows, each with a button whose last argument matches one of the handler methods
   * below: executeZip, executeDup or executeDB.
   */
  public BackupPanel() {
    Item zipCreator = new LabeledItem(null, "ZIP形式バックアップ", new CompositeItemBuilder(null, null,
      new ButtonItem(null, "実行", "executeZip")
    ));
    Item dupCreator = new LabeledItem(null, "複製バックアップ", new CompositeItemBuilder(null,
      new ButtonItem2("testRunCheck", "-testrunフラグを立てる", null),
      new ButtonItem(null, "実行", "executeDup")
    ));
    Item dbCreator = new LabeledItem(null, "データベースバックアップ", new CompositeItemBuilder(null, null,
      new ButtonItem(null, "実行", "executeDB")
    ));
    panelItem = new FormItem(
      this,
      new ColumnLayout(null, new ItemList(new Item[] { zipCreator, dupCreator, dbCreator }), null)
    );
  }

  @Override
  protected void initialize() {
    setting = SettingsStore.getByClass(session, Setting.class);
    // The check box starts from the stored flag, and save copies its state back.
    testRunCheck.setSelection(setting.testRunOn);
  }

  @EventHandler
  public void executeZip(SelectionEvent e) {
    // Returns a path named after the current time with .zip inside the chosen folder, or null when
    // the dialog is cancelled.
    File destFile = chooseDestination("バックアップの保存先フォルダを指定してください", ".zip");
    if (destFile == null) return;
    boolean yes = MessageDialogs.askConfirm(getShell(),
      "プログラム及びデータベースをバックアップし、\n" +
      "「" + destFile.toString() + "」として格納します。\n"
    );
    if (!yes) return;

    try {
      // An exception that reaches this call from the task is shown as a warning with its message.
      new ProgressDialog(getShell(), "バックアップ中（進捗表示不可）").run(new Callback<Object>() {

        @Override
        public Object execute(ProgressInfo prog) {
          String prefix = destFile.getName();
          // The ZIP's root folder is the file name without .zip, so "backupA.zip" puts every entry
          // under "backupA".
          if (prefix.endsWith(".zip")) prefix = prefix.substring(0, prefix.length() - 4);
          new ZipBackupTask(prefix, destFile).run(prog);
          return null;
        }

      });
    } catch (Exception ex) {
      MessageDialogs.showWarning(getShell(), ex.getMessage());
    }
  }

  @EventHandler
  public void executeDup(SelectionEvent e) {
    // With an empty extension, the returned path is a timestamp-named folder that does not exist
    // yet.
    File destFolder = chooseDestination("複製を作成するフォルダを指定してください", "");
    if (destFolder == null) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), "フォルダ「" + destFolder + "」を新規作成し、そこに稼動中のシステムを複製します。");
    if (!yes) return;

    // mkdir returns false when the folder already exists or its parent is missing, so a duplicate
    // is never written into an existing folder.
    if (!destFolder.mkdir()) {
      MessageDialogs.showWarning(getShell(), "フォルダを作成できません");
      return;
    }
    // The database server restores gsdb.fdb here, even when it runs as another user.
    destFolder.setWritable(true, false);

    // Copied into a final local so the anonymous callback can use the value without reading the
    // widget.
    final boolean testRun = testRunCheck.getSelection();
    try {
      new ProgressDialog(getShell(), "複製中（進捗表示不可）").run(new Callback<Object>() {

        @Override
        public Object execute(ProgressInfo prog) {
          new DuplicateBackupTask(destFolder, testRun).run(prog);
          return null;
        }

      });
    } catch (Exception ex) {
      MessageDialogs.showWarning(getShell(), ex.getMessage());
    }
  }

  @EventHandler
  public void executeDB(SelectionEvent e) {
    File destFile = chooseDestination("バックアップ先のフォルダを指定してください", ".fbk");
    if (destFile == null) return;
    boolean yes = MessageDialogs.askConfirm(getShell(),
      "データベースをバックアップし、「" + destFile + "」として保存します。");
    if (!yes) return;

    try {
      new ProgressDialog(getShell(), "バックアップ中（進捗表示不可）").run(new Callback<Object>() {

        @Override
        public Object execute(ProgressInfo prog) {
          new DatabaseBackupTask(destFile).run(prog);
          return null;
        }

      });
    } catch (Exception ex) {
      MessageDialogs.showWarning(getShell(), ex.getMessage());
    }
  }

  /**
   * Opens a folder chooser at the last folder used and stores the new choice in
   * setting.parentFolder, which is persisted only when save runs. It returns a file in that folder
   * named by the current time as yyyy-MM-dd-HH-mm-ss followed by extension. On cancel it returns
   * null and leaves the setting unchanged.
   */
  private File chooseDestination(String msg, String extension) {
    DirectoryDialog dlg = new DirectoryDialog(getShell());
    if (setting.parentFolder != null) {
      dlg.setFilterPath(setting.parentFolder);
    }
    dlg.setMessage(msg);
    String dir = dlg.open();
    if (dir == null) return null;
    setting.parentFolder = dir;
    ETimestamp ts = new ETimestamp();
    String fn = ts.format(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")) + extension;
    return new File(dir, fn);
  }

  /**
   * BackupDialog calls this before closing, so the last folder and the check box state are kept
   * for the next time the dialog opens.
   */
  public void save() {
    setting.testRunOn = testRunCheck.getSelection();
    SettingsStore.putObject(session, setting);
  }

  /**
   * Stored and loaded by its class through SettingsStore; parentFolder stays null until a folder
   * is first chosen.
   */
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;

    public String parentFolder;

    public boolean testRunOn;

  }

  /**
   * Builds destFile as a ZIP of the required application files plus a fresh database backup, with
   * every entry placed under the pathPrefix folder.
   */
  private static class ZipBackupTask {
    String pathPrefix;
    File destFile;
    ZipBackupTask(String pathPrefix, File destFile) {
      this.pathPrefix = pathPrefix;
      this.destFile = destFile;
    }
    public void run(ProgressInfo prog) {
      if (prog == null) prog = new ProgressInfo();
      // Two steps are counted: the temporary database backup and the writing of the archive.
      ProgressInfo progChild = prog.addChild(null, 2);

      // 一時的データベースバックアップ
      File backupFile = new File(AppContext.appDir, "temp" + File.separator + BACKUP_FILE_NAME);
      // Passing null gives the inner task its own ProgressInfo, so its steps are not added to this
      // task's count.
      new DatabaseBackupTask(backupFile).run(null);
      progChild.inc();

      // 元フォルダとしてアプリケーションフォルダを指定
      File srcFolder = AppContext.appDir;

      ZipArchiver zipper = null;
      try {

        // ZIPファイルを構成
        zipper = new ZipArchiver(srcFolder, destFile);
        zipper.setRootPrefix(pathPrefix);
        zipper.setNormalizeSeparators(true);
        // 一時的バックアップ
        zipper.addOneFile(backupFile, "gsdb.fbk");

        // alone.config and readme.txt are added only when present; every other required file goes
        // through addFile.
        zipper.addIfExists("alone.config");
        for (String srcFile: AloneFiles.REQUIRED_FILES) {
          if (srcFile.equals("readme.txt")) {
            zipper.addIfExists(srcFile);
          } else {
            zipper.addFile(srcFile);
          }
        }
      } catch (IOException ex) {
        // Rewrapped as an unchecked exception so it can leave the callback; executeZip shows the
        // message.
        throw new RuntimeException("バックアップできません：" + ex.getMessage());
      } finally {
        // Runs even when adding a file fails, so the archive is closed and the temporary backup is
        // deleted in either case.
        if (zipper != null) zipper.close();
        backupFile.delete();
      }
      progChild.inc();
      prog.done();
    }
  }

  /**
   * 複製バックアップタスク
   */
  private static class DuplicateBackupTask {
    File dstFolder;
    boolean testRun;
    DuplicateBackupTask(File dstFolder, boolean testRun) {
      this.dstFolder = dstFolder;
      this.testRun = testRun;
    }
    /**
     * Four steps: take a temporary database backup, restore it as gsdb.fdb in the new folder, copy
     * the required files except readme.txt, and write alone.config.
     */
    public void run(ProgressInfo prog) {
      if (prog == null) prog = new ProgressInfo();
      ProgressInfo progChild = prog.addChild(null, 4);

      // 一時的データベースバックアップ
      File backupFile = new File(AppContext.appDir, "temp" + File.separator + BACKUP_FILE_NAME);
      new DatabaseBackupTask(backupFile).run(null);
      progChild.inc();

      // データベースファイル復元
      File database = new File(dstFolder, "gsdb.fdb");
      DatabaseBackup dbManager = new DatabaseBackup();
      try {
        // The duplicate gets its database by restoring the fresh backup, not by copying the
        // database file that is in use.
        dbManager.restoreFile(backupFile, database);
      } catch (Exception ex) {
        throw new RuntimeException("データベースのリストアができません：" + ex.getMessage());
      }
      progChild.inc();

      // 元フォルダとしてアプリケーションフォルダを指定
      try {
        File srcFolder = AppContext.appDir;
        for (String fileName: AloneFiles.REQUIRED_FILES) {
          File srcFile = new File(srcFolder, fileName);
          File dstFile = new File(dstFolder, fileName);
          if (fileName.equals("readme.txt")) {
            // readme.txt はコピーしない
            if (srcFile.exists()) {
            }
          } else {
            FileUtils.syncFiles(srcFile, dstFile);
          }
        }
      } catch (IOException ex) {
        throw new RuntimeException("コピー中にエラーが発生しました：" + ex.getMessage());
      }
      progChild.inc();

      // The start configuration, with -testrun added if chosen, is written only to the duplicate's
      // alone.config.
      StartConfig startConfig = StartConfig.load();
      // The indexOf check stops the flag from being added twice; for example " -x" becomes " -x
      // -testrun", while " -testrun" is left as it is.
      if (testRun && startConfig.otherCmdArgs.indexOf("-testrun") < 0) {
        startConfig.otherCmdArgs = startConfig.otherCmdArgs + " -testrun";
      }
      StartConfig.saveTo(startConfig, new File(dstFolder, "alone.config"));
      progChild.inc();
      prog.done();
    }
  }

  /**
   * データベースバックアップタスク
   */
  private static class DatabaseBackupTask {

    File destFile;
    public DatabaseBackupTask(File destFile) {
      this.destFile = destFile;
    }

    /**
     * Backs up AppContext.database to destFile. executeDB uses it directly, and the other two
     * tasks use it as their first step.
     */
    public void run(ProgressInfo prog) {
      if (prog == null) prog = new ProgressInfo();
      ProgressInfo progChild = prog.addChild(null, 4);

      // A folder made here is opened to all, so the database server writes its backup even when it
      // runs as another user.
      if (destFile.getParentFile().mkdirs()) destFile.getParentFile().setWritable(true, false);
      DatabaseBackup backupper = new DatabaseBackup();
      try {
        backupper.backup(AppContext.database, destFile);
      } catch (Exception ex) {
        throw new RuntimeException("データベースのバックアップができません：" + ex.getMessage());
      }
      progChild.inc();
    }
  }

  /**
   * Wraps a BackupPanel in a dialog titled "バックアップ" and saves the panel's settings before the
   * dialog closes.
   */
  public static class BackupDialog extends AbstractPanelDialog<BackupPanel> {
    public BackupDialog(Control parent) {
      super(parent, "バックアップ", new BackupPanel());
      skipBounds = true;
      getShell().pack();
    }
    @Override protected void onBeforeClose() {
      // 設定を保存する
      panel.save();
      super.onBeforeClose();
    }
  }

  /**
   * Opens the backup dialog for the given session; UpdatePanel calls this when a release changes
   * the database.
   */
  public static void open(Control parent, Session session) {
    new BackupDialog(parent).open(session);
  }



}
