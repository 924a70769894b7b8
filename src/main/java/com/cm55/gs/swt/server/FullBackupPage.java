/*
 * Edits the server's automatic full-backup settings: an enabled flag, a backup directory and a
 * maximum file count. initialize loads FullBackupConfig for the session into the widgets, and the
 * checkbox enables or disables the directory and count fields. checkDirectory asks the server over
 * RMI for the files in the typed directory and reports what it finds. saveConfig copies the
 * widgets back into the loaded config and saves it. FullBackupEditor hosts the page in an editor
 * dialog whose output is the result of saveConfig.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.TextEdit;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.FullBackupConfig;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.intf.ServerFile;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.BaseEditorDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;
import com.cm55.grid.MessageDialogs;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class FullBackupPage extends BasePanel {
 
  public static class FullBackupEditor extends BaseEditorDialog<FullBackupPage, Boolean> {
    public FullBackupEditor(Control parentControl) {
      super(parentControl, "フルバックアップ設定", new FullBackupPage());
    }

    /**
     * The input value is ignored, because the page loads its own config from the session in
     * initialize.
     */
    @Override
    protected void setInput(Boolean dummy) {}
    @Override
    protected Boolean getOutput() {
      // Producing the output saves the config as a side effect, and the result is always TRUE.
      return panel.saveConfig();
    }
  }
  
  private final static Logger LOG = LoggerFactory.getLogger(FullBackupPage.class);
  
  @Bound public Button enabledCheck;
  @Bound public TextEdit backupDirEdit;
  @Bound public Spinner maxFilesSpinner;
  
  /**
   * Loaded in initialize and updated in place by saveConfig, so saveConfig must run after
   * initialize.
   */
  private FullBackupConfig config;
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/server/FullBackupConfig.html");
  }
  
  public FullBackupPage() {    
    Item controls = new RowItems(new Item[] {
      new LabelItem(null, "バックアップ先ディレクトリ"), new FieldItem("backupDirEdit", TextEdit.class),
      new LabelItem(null, "最大ファイル数"), new SpinnerItem("maxFilesSpinner", null)
    });
    
    Item controlGroup = new LabeledItem(
      null,
      "設定",
      new ColumnLayout(
        null,
        controls,
        new ActionItem(new ButtonItem(null, "ﾃﾞｨﾚｸﾄﾘﾁｪｯｸ", "checkDirectory"))
      )
    );
    
    // "enabledCheck" binds the checkbox field, and "changeEnabled" names the handler called when
    // it is toggled.
    panelItem = new FormItem(
      this,
      new ColumnLayout(
        new ButtonItem2("enabledCheck", "自動フルバックアップを有効にする", "changeEnabled"),
        controlGroup, null
      )
    );
  }
  
  @Override
  protected void initialize() {
    config = FullBackupConfig.load(session);
    enabledCheck.setSelection(config.enabled);
    backupDirEdit.setText(config.backupDir);
    // The range is set before the selection, so a stored count outside 0–100 is adjusted by the
    // spinner into that range; for example, 150 shows as 100.
    maxFilesSpinner.setMinimum(0);
    maxFilesSpinner.setMaximum(100);
    maxFilesSpinner.setSelection(config.maxFiles);
    
    // Brings the enabled state of the fields in line with the flag that was just loaded.
    updateEnabledState();
  }

  /**
   * Only the enabled state changes. The values stay in the fields and are still saved by
   * saveConfig even when backup is off.
   */
  private void updateEnabledState() {
    boolean e = enabledCheck.getSelection();
    backupDirEdit.setEnabled(e);
    maxFilesSpinner.setEnabled(e);
  }
  
  @EventHandler public void changeEnabled(SelectionEvent e) {
    updateEnabledState();
  }
  
  @EventHandler public void checkDirectory(SelectionEvent e) {
    // Blank text counts as no directory, so a field holding only spaces shows the error.
    String backupFolder = StringUtil.blankToNull(backupDirEdit.getText());
    if (backupFolder == null) {
      MessageDialogs.showError(getShell(), "ディレクトリを指定してください");
      return;
    }
    try {
      ServerFile [] files = AppContext.rmiClient.getServerAdmin().getServerFiles(backupFolder);
      // A null from the server means the directory is missing or not readable and writable. An
      // empty array means it exists but holds no files.
      if (files == null) {
        MessageDialogs.showError(getShell(), "指定されたディレクトリは存在しないか、あるいは読み書きできません");
        return;
      }
      
      StringBuffer buf  = new StringBuffer();
      buf.append("指定されたディレクトリは存在し、読み書きが可能です。\n");
      if (files.length == 0) {
        buf.append("このディレクトリの中に現在ファイルはありません。\n");
      } else {
        buf.append("このディレクトリの中には以下のファイルがあります。\n");
        // Lists at most ten files. With 13 files, ten lines are shown, followed by a note about
        // the remaining 3.
        for (int i = 0; i < files.length && i < 10; i++) {
          buf.append(files[i].name + "  " + files[i].size + "バイト\n");
        }
        if (files.length > 10) buf.append("そのほか " + (files.length-10) + "個のファイル");
      }
      MessageDialogs.showInfo((Control)getShell(), buf.toString());
      
    } catch (Exception e1) {
      // Any exception from the remote call, not only a connection failure, ends up as this
      // message.
      MessageDialogs.showError(getShell(), "サーバ側に接続できません");
    }
  }

  public Boolean saveConfig() {
    config.enabled = enabledCheck.getSelection();
    // The directory is stored exactly as typed, without the blank-to-null step used in
    // checkDirectory.
    config.backupDir = backupDirEdit.getText();
    config.maxFiles = maxFilesSpinner.getSelection();
    FullBackupConfig.save(session, config);
    return Boolean.TRUE;
  }
}
