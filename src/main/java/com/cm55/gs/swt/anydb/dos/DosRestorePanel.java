/*
 * Lets the user pick a source folder that holds per-disk backup folders, a folder-name regex and a
 * target folder, saves those choices through SettingsStore, and runs a DosRestorer under a
 * progress dialog. initialize copies the saved Setting into the widgets. The two button handlers
 * write the chosen folders into that same Setting. runRestore reads the pattern field, validates
 * and saves the settings, empties the target after confirmation, shows the matched folders for
 * confirmation and then restores. RestoreWindow shows the panel as a dialog whose result is
 * runRestore's value: true on success, null whenever the user cancels or an error message is
 * shown.
 */
package com.cm55.gs.swt.anydb.dos;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.CompositeItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.FileUtils;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * MS-DOS系のフロッピーバックアップディスクのリストア処理を行う。
 * 複数フロッピー対応となっている。
 */
public class DosRestorePanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(DosRestorePanel.class);
  
  /**
   * These field names match the item ids given in the constructor.
   */
  @Bound public Label2 inputLabel;
  @Bound public TextEdit patternText;
  @Bound public Label2 outputLabel;
  
  /**
   * Loaded in initialize and shared by both handlers and runRestore; the handlers store folder
   * paths here at once, while the pattern is copied in only when a restore starts.
   */
  private Setting setting;
  
  public static class RestoreWindow extends AbstractOutputDialog<DosRestorePanel, Boolean> {
    public RestoreWindow(Control parent) {
      super(parent, "MSDOSバックアップリストア", new DosRestorePanel());      
      setWidth(480);
    }
    /**
     * Null means cancelled or failed; true means the restore finished.
     */
    @Override protected Boolean getOutput() {
      return panel.runRestore();
    }
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/miscConv/DOSRestore.html");
  }
  
  public DosRestorePanel() {
    // The button ids changeInput and changeOutput match the @EventHandler methods below.
    Item rows = new RowItems(new Item[] {
        new LabelItem(null, "読込みフォルダ："),
        new Layouts.CompositeItemBuilder(null,
          new LabelItem("inputLabel", ""),
          new ButtonItem(null, "設定", "changeInput")
        ),
        new LabelItem(null, "フォルダ名パターン："),
        new FieldItem("patternText", TextEdit.class),
        new LabelItem(null, "書き込みフォルダ："),
        new Layouts.CompositeItemBuilder(null,
            new LabelItem("outputLabel", ""),
            new ButtonItem(null, "設定","changeOutput")
        )
    });
    panelItem = new FormItem(this, new LabeledItem(null, "", rows));
  }

  @Override
  protected void initialize() {
    // Must run before any handler or runRestore touches setting; a null saved value leaves that
    // widget at its empty initial text.
    setting  = SettingsStore.getByClass(session, Setting.class);
    if (setting.inputFolder != null) inputLabel.setText(setting.inputFolder);
    if (setting.inputPattern != null) patternText.setText(setting.inputPattern);
    if (setting.outputFolder != null) outputLabel.setText(setting.outputFolder);
  }
  
  @EventHandler public void changeInput(SelectionEvent e) {
    DirectoryDialog dlg = new DirectoryDialog(getShell());
    if (setting.inputFolder != null) dlg.setFilterPath(setting.inputFolder);
    dlg.setMessage("バックアップフォルダ群のあるフォルダを指定してください");    
    String dir = dlg.open();
    // A null result means the dialog was cancelled, so the previous folder is kept.
    if (dir == null) return;
    setting.inputFolder = dir;
    inputLabel.setText(setting.inputFolder = dir);
  }
  
  @EventHandler public void changeOutput(SelectionEvent e) {
    DirectoryDialog dlg = new DirectoryDialog(getShell());
    if (setting.outputFolder != null) dlg.setFilterPath(setting.outputFolder);
    dlg.setMessage("リストア先フォルダを指定してください");
    String dir = dlg.open();
    // Cancelling leaves the previous output folder unchanged.
    if (dir == null) return;
    setting.outputFolder = dir;
    outputLabel.setText(setting.outputFolder = dir);
  }
  
  /**
   * リストアを実行する
   * @return 成功したか・・キャンセルや中断などはnullで返す
   */
  public Boolean runRestore() {
    // The field is read only here, so edits to the pattern take effect when a restore is started.
    setting.inputPattern = patternText.getText();
    // On a validation error nothing is saved and null is returned.
    String error = setting.getError();
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return null;
    }
    
    // 設定を保存する
    SettingsStore.putObject(session, setting);
    
    // MS-DOSバックアップのあるフォルダ
    File inputFolder = new File(setting.inputFolder);
    // リストアを行うフォルダ
    File outputFolder = new File(setting.outputFolder);

    // リストアを行うフォルダが空でなければ
    if (outputFolder.list().length > 0) {
      boolean ok = MessageDialogs.askConfirm(getShell(), "出力フォルダ内にファイルがあります。\n" +
          "変換前にすべて消去されますが、よろしいですか？");
      if (!ok) return null;
      // Only the children are deleted, not the folder itself; the first failure stops the loop and
      // returns null, leaving the folder partly emptied.
      for (File sub: outputFolder.listFiles()) {
        try {
          FileUtils.deleteRecursively(sub);
        } catch (IOException ex) {
          MessageDialogs.showError(getShell(), ex.getMessage());
          return null;          
        }
      }
    }
    
    // リストア・インスタンスを作成する
    final DosRestorer restorer = new DosRestorer(inputFolder, setting.inputPattern, outputFolder);
    
    // リストア対象のフォルダ名を取得して、ユーザーに表示する
    String[] names = restorer.listFolderNames();
    // Folders are already sorted by their captured number, so the list shown next is the
    // processing order.
    if (names.length == 0) {
      MessageDialogs.showError(getShell(), "パターンにマッチするフォルダがありません");
      return null;
    }
    
    StringBuilder buf = new StringBuilder();
    buf.append("以下のフォルダをこの順番で処理します。\n");
    // Each name goes on its own line, indented by one space.
    for (String name: names) buf.append(new StringBuilder(" ").append(name).append("\n").toString());
    boolean goon = MessageDialogs.askConfirm(getShell(), buf.toString());
    if (!goon) return null;
    try {
      
      // プログレスダイアログを使用して、実際のリストアを行う
      new ProgressDialog(getShell(), "リストア中").run(new Invoker.Callback<Object>() {
        // A RestoreException reaching this call is handled by the catch below and turned into an
        // error message with a null result.
        @Override public Object execute(ProgressInfo progInfo) {
          restorer.restore(progInfo);
          return null;
        }
      });
    } catch (DosRestorer.RestoreException ex) {
      MessageDialogs.showError(getShell(), ex.getMessage());
      return null;
    }
    
    // Reached only when restore ended without a RestoreException.
    MessageDialogs.showInfo((Control) getShell(), "リストアが終了しました");
    return true;
  }

  /**
   * Persisted by SettingsStore; the default pattern matches names such as FD-1 or FD-12 and
   * captures the digits used to order the disks.
   */
  @Persistent public static class Setting implements Serializable {    
    private static final long serialVersionUID = 1L;
    public String inputFolder;
    public String inputPattern = "^FD-(\\d+)$";
    public String outputFolder;
    
    /**
     * Returns the first problem found, or null: blank fields first, then existence and folder
     * checks on the input and then on the output. For example, a blank pattern yields the generic
     * message even when both folders exist.
     */
    public String getError() {
      boolean ok = StringUtil.blankToNull(inputFolder) != null &&
          StringUtil.blankToNull(inputPattern) != null &&
          StringUtil.blankToNull(outputFolder) != null;
      if (!ok) return "設定を行ってください";

      File input = new File(inputFolder);
      if (!input.exists()) return "入力フォルダが存在しません";
      if (!input.isDirectory()) return "入力はフォルダではありません";
      
      File output = new File(outputFolder);
      if (!output.exists()) return "出力フォルダが存在しません";
      if (!output.isDirectory()) return "出力はフォルダではありません";
      
      return null;
    }    
  }

}
