/*
 * Lets the user choose a new release ZIP, either through a file dialog or by dropping it on the
 * label, checks it, and applies it. checkFile runs UpdateChecker in a ProgressDialog and rejects
 * errors and Java versions that are too old. When the release changes the database, it opens the
 * backup dialog first. Only after all of that does it record the file in selectedFile.
 * applyUpdate, the dialog's output, needs that file: execute clears any old updater folder,
 * extracts the ZIP there, starts java on the extracted alone.jar with SAUpdater as the main class,
 * and exits this process.
 */
package com.cm55.gs.swt.standalone;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.FileDropTarget;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.upd.SAUpdater;
import com.cm55.gs.upd.UpdateChecker;
import com.cm55.gs.upd.UpdateChecker.CheckResult;
import com.cm55.gs.upd.ZipExtractor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.FileUtils;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class UpdatePanel extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(UpdatePanel.class);

  @Bound public Label2 fileLabel;

  /**
   * Set only after a file passes every check in checkFile, and cleared at the start of each check.
   */
  private File selectedFile;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/standAlone/AloneUpdate.html");
  }

  public UpdatePanel() {
    String title = "新リリースZIPファイル （現在は 1.40.14）";
    panelItem = new FormItem(this, new LabeledItem(null, title, new CompositeItemBuilder(null,
      new LabelItem("fileLabel", ""),
      new ButtonItem(null, "ファイル指定", "selectSourceZip")
    )));
  }

  @Override
  protected void initialize() {
    // ファイルドロップを可能とする
    new FileDropTarget(fileLabel) {

      @Override
      protected void onFileDropped(File file) {
        checkFile(file);
      }
    };
  }

  @EventHandler
  public void selectSourceZip(SelectionEvent e) {
    File file = FileDialogs.openFileByExtension(getShell(), "zip");
    if (file == null) return;
    checkFile(file);
  }

  private void checkFile(File file) {
    if (logger.isTraceEnabled()) logger.trace("checkFile");
    // Cleared first so that an earlier choice is not kept when this file fails a check.
    selectedFile = null;
    fileLabel.setText("");
      CheckResult result = (CheckResult) new ProgressDialog(getShell(), "チェック中").run(new Callback<UpdateChecker.CheckResult>() {

        @Override
        public UpdateChecker.CheckResult execute(ProgressInfo prog) {
          return new UpdateChecker().setTargetJarName("alone.jar").checkZip(prog, file);
        }
      });
      // WARNING only informs the user and continues; ERROR stops before the file is selected.
      switch (result.status) {
      case OK:
        break;
      case WARNING:
        MessageDialogs.showInfo(getShell(), result.message);
        break;
      case ERROR:
        MessageDialogs.showWarning(getShell(), result.message);
        return;
      }
      String curVersion = System.getProperty("java.version");
      // The running Java version must be at least the one the release requires.
      if (compareJavaVersions(curVersion, result.requiredJavaVersion) < 0) {
        MessageDialogs.showWarning(getShell(),
              "更新プログラムを実行するには、Javaバージョン "
              + result.requiredJavaVersion
              + " 以上が必要です。\n現在のバージョンは "
              + curVersion
              + " です。");
        return;
      }
      // A release that updates the database opens the backup dialog before the file is accepted.
      if (result.dbUpdate) {
        BackupPanel.open(getShell(), session);
      }
      selectedFile = file;
      fileLabel.setText(selectedFile.toString());
  }

  /**
   * Compares dotted version strings number by number after dropping a leading "1.", and counts
   * missing or empty parts as zero. For example, "1.8.0_292" becomes [8, 0, 292], and against "11"
   * the first parts give 8 < 11, so the result is -1. "17" against "17.0" gives 0.
   */
  public static int compareJavaVersions(String a, String b) {
    String[] x = a.replaceFirst("^1\\.", "").split("\\D+");
    String[] y = b.replaceFirst("^1\\.", "").split("\\D+");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
      long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
      if (p != q) return p < q ? -1 : 1;
    }
    return 0;
  }

  /**
   * Returns true only when the updater was started. It returns null when no file is selected, the
   * user cancels, or a step fails.
   */
  public Boolean applyUpdate() {
    if (selectedFile == null) {
      MessageDialogs.showWarning(getShell(), "更新プログラムファイルが指定されていません");
      return null;
    }
    if (!execute()) return null;
    return true;
  }

  private boolean execute() {
    final File updaterDir = new File(AppContext.appDir, "updater");
    // An existing updater folder is removed completely, after the user confirms, so extraction
    // starts with an empty folder.
    if (updaterDir.exists()) {
      boolean yes = MessageDialogs.askConfirm(getShell(), "更新前にフォルダ「" + updaterDir + "」の内容が削除されます。");
      if (!yes) return false;
      try {
        FileUtils.deleteRecursively(updaterDir);
      } catch (Exception ex) {
        MessageDialogs.showWarning(getShell(), "削除できませんでした：" + ex.getMessage());
        return false;
      }
    }

    boolean yes = MessageDialogs.askConfirm(getShell(), "更新を実行します。よろしいですか？\n\n"
      + "※※※　最大１分間程度のあいだ画面が消えます。少々お待ちください　※※※\n");
    if (!yes) return false;

    // extract returns an error message, or null on success.
    String error = (String) new ProgressDialog(getShell(), "展開中").run(new Callback<String>() {

      @Override
      public String execute(ProgressInfo prog) {
        ZipExtractor expander = new ZipExtractor();
        return expander.extract(prog, selectedFile, updaterDir);
      }
    });
    if (error != null) {
      MessageDialogs.showWarning(getShell(), "更新プログラムの展開ができません：" + error);
      return false;
    }

    // コマンドを構成
    String[] command = {"java", "-cp", new File(updaterDir, "alone.jar").toString(),
      SAUpdater.class.getName(),
    };

    if (logger.isTraceEnabled()) {
      logger.trace("command...");
      for (String c: command) logger.trace("  " + c);
    }

    try {
      // Starts the updater as a separate java process from the extracted alone.jar, after which
      // this application exits.
      Runtime.getRuntime().exec(command);
    } catch (IOException ex) {
      MessageDialogs.showWarning(getShell(), "実行できません：" + ex.getMessage());
      return false;
    }
    System.exit(1);
    return true;
  }

  /**
   * Wraps an UpdatePanel with a minimum width of 600; the dialog's output is the result of
   * applyUpdate.
   */
  public static class UpdateDialog extends AbstractOutputDialog<UpdatePanel, Boolean> {
    public UpdateDialog(Control parent) {
      super(parent, "プログラム更新", new UpdatePanel());
      skipBounds  = true;
      packWithMinWidth(600);
    }
    @Override protected Boolean getOutput() {
      return panel.applyUpdate();
    }
  }

  public static void open(Control control, Session session) {
    new UpdateDialog(control).open(session);
  }

}
