/*
 * Edits the incremental backup settings: an on/off switch, the backup interval, the nbackup path
 * and a list of destination directories. The constructor declares the layout, and initialize loads
 * the IncBackupConfig record and copies it into the controls. Adding, editing and deleting
 * directories change only the list view. Nothing is written until save, which IncBackupItem calls
 * when the dialog returns its output. The two check buttons ask the server over
 * AppContext.rmiClient whether a directory or the nbackup file exists.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.server.IncBackupConfig;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.intf.ServerFile;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.ListView;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.TextEdit;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class IncBackupPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(IncBackupPanel.class);

  /**
   * Wraps the panel in a dialog. It takes no input, and its output is the result of save, which is
   * always true.
   */
  public static class IncBackupItem extends
      BaseEditorDialog<IncBackupPanel, Boolean> {
    public IncBackupItem(Control parent) {
      super(parent,"差分バックアップ設定", new IncBackupPanel());
    }
    @Override
    protected void setInput(Boolean input) {
    }
    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/server/IncBackupConfig.html");
  }

  @Bound public Button enabledCheck;
  @Bound public TextEdit nbackupPathEdit;
  @Bound public Spinner intervalSpinner;

  @Bound public ListView dirList;
  @Bound public Button newButton;
  @Bound public Button editButton;
  @Bound public Button deleteButton;
  @Bound public Button checkButton;

  /**
   * Loaded in initialize, then changed field by field and written back in save, so save depends on
   * initialize having run.
   */
  private IncBackupConfig config;

  public IncBackupPanel() {

    Item basicGroup = new LabeledItem(null, "基本設定",
      new Layouts.ColumnLayout(
          null,
          new RowItems(new Item[] {
              new LabelItem(null, "差分バックアップ間隔（分）"),
              new SpinnerItem("intervalSpinner", null),
              new LabelItem(null, "nbackupパス"),
              new FieldItem("nbackupPathEdit", TextEdit.class)
          }),
          new ActionItem(
              new ButtonItem(null, "nbackupﾁｪｯｸ", "checkNBackup")
          )
      )
    );

    Item destGroup = new LabeledItem(null, "バックアップ先",
      new Layouts.CompositeItemBuilder(
        null,
        new FieldItem("dirList", ListView.class),
        new ButtonRowItem(
            new ItemList(new Item[] {
                new ButtonItem("newButton", "新規", "newDir"),
                new ButtonItem("editButton", "編集", "editDir"),
                new ButtonItem("deleteButton", "削除", "deleteDir"),
                new SpacerItem(null, ""),
                new ButtonItem("checkButton", "チェック", "checkDir")
            })
        )
      )
    );

    Item panelGroup = new Layouts.ColumnLayout(
        basicGroup,
        destGroup,
        null
    );

    // パネル上部にenabledCheckを置き、その下に各グループを並べる。
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
          new ButtonItem2("enabledCheck", "差分バックアップを有効にする", "enabledChanged"),
          panelGroup,
          null
      )
    );
  }

  @Override
  protected void initialize() {
    // The range is set before the stored interval is applied because SWT moves an out-of-range
    // selection into the range. A stored value of 0 would show as 1.
    intervalSpinner.setMinimum(1);
    intervalSpinner.setMaximum(300);

    config = DbUtil.getInstance(session, IncBackupConfig.class, true);

    enabledCheck.setSelection(config.enabled);
    nbackupPathEdit.setText(config.nbackupPath);
    dirList.setItems(config.getBackupDirs().toArray(new String[0]));

    intervalSpinner.setSelection(config.backupInterval);

    dirList.addListener(ListView.ListSelectionEvent.class, this, "dirSelection");

    updateEnabled();
  }


  @EventHandler public void enabledChanged(SelectionEvent se) {
    updateEnabled();
  }

  /**
   * Clearing the checkbox disables every control below it. Edit, delete and check also need a
   * selected directory.
   */
  private void updateEnabled() {
    boolean enabled = enabledCheck.getSelection();
    int row = dirList.getSelectionIndex();
    intervalSpinner.setEnabled(enabled);
    nbackupPathEdit.setEnabled(enabled);
    newButton.setEnabled(enabled);
    editButton.setEnabled(enabled && row >= 0);
    deleteButton.setEnabled(enabled && row >= 0);
    checkButton.setEnabled(enabled && row >= 0);
  }

  @EventHandler public void dirSelection(ListView.ListSelectionEvent lse) {
    updateEnabled();
  }

  /** バックアップ先を追加する */
  @EventHandler public void newDir(SelectionEvent se) {
    String result = InputDialogs.showInput(
        getShell(), 
        "バックアップ先",
        "バックアップ先ディレクトリ追加",
        null
    );
    // A cancel leaves the list unchanged. An empty entry is still accepted and is only rejected
    // when checked.
    if (result == null) return;
    dirList.addItem(result);
    // The added directory becomes the selection, so edit, delete and check apply to it at once.
    dirList.select(dirList.count()-1);
    updateEnabled();
  }

  @EventHandler public void editDir(SelectionEvent se) {
    int row = dirList.getSelectionIndex();
    if (row < 0) return;
    
    String result = InputDialogs.showInput(
        getShell(), 
        "バックアップ先",
        "バックアップ先ディレクトリ編集",
        dirList.getItem(row)
    );
    if (result == null) return;
    
    dirList.setItem(row, result);
    updateEnabled();
  }

  @EventHandler public void deleteDir(SelectionEvent se) {
    int row = dirList.getSelectionIndex();
    if (row < 0) return;
    if (!MessageDialogs.askConfirm(
        getShell(),
        "このバックアップ先登録を削除しますか？"
    )) return;
    dirList.removeItem(row);
    // After a delete, the selection stays at the same index, or moves up one if the last item was
    // removed. For example, deleting row 2 of 3 leaves 2 items and selects row 1.
    if (row>=dirList.count()) row = row - 1;
    dirList.select(row);
    updateEnabled();
  }

  @EventHandler public void checkDir(SelectionEvent se) {
    int row = dirList.getSelectionIndex();
    if (row < 0) return;
    String dir = StringUtil.blankToNull(dirList.getItem(row));
    if (dir == null) {
      MessageDialogs.showError(getShell(), "ディレクトリを指定してください");
      return;
    }
    // サーバ上の該当ディレクトリ下のファイルを一覧する。
    try {
      // A null answer from the server is taken to mean the directory is missing or cannot be read
      // and written.
      ServerFile [] files = AppContext.rmiClient.getServerAdmin().getServerFiles(dir);
      if (files == null) {
        MessageDialogs.showError(getShell(), "指定されたディレクトリは存在しないか、あるいは読み書きできません");
        return;
      }
      StringBuffer buf = new StringBuffer();
      buf.append("指定されたディレクトリは存在し、読み書きが可能です。\n");
      if (files.length == 0) {
        buf.append("このディレクトリの中に現在ファイルはありません。\n");
      } else {
        buf.append("このディレクトリの中には以下のファイルがあります。\n");
        // At most 10 files are listed. With 13 files, 10 lines are shown followed by そのほか 3個のファイル.
        for (int i=0;i<files.length && i<10;i++) {
          buf.append(files[i].name+"  "+files[i].size+"バイト\n");
        }
        if (files.length > 10) {
          buf.append("そのほか "+(files.length-10)+"個のファイル");
        }
      }
      MessageDialogs.showInfo((Control) getShell(), buf.toString());
    } catch (Exception ex) {
      MessageDialogs.showError(getShell(), "サーバ側に接続できません");
    }
  }

  @EventHandler
  public void checkNBackup(SelectionEvent se) {
    String nbackup = StringUtil.blankToNull(nbackupPathEdit.getText());
    if (nbackup == null) {
      MessageDialogs.showError(getShell(), "nbackupのパスを指定してください");
      return;
    }
    ServerFile sf;
    try {
      // Only the remote lookup is inside the try. The existence and folder checks below run on the
      // returned ServerFile.
      sf = AppContext.rmiClient.getServerAdmin().getServerFile(nbackup);
    } catch (Exception ex) {
      MessageDialogs.showError(getShell(), "サーバ側に接続できません");
      return;
    }
    if (sf == null) {
      MessageDialogs.showError(getShell(), nbackup+" は存在しません");
      return;
    }
    if (sf.folder) {
      MessageDialogs.showError(getShell(), nbackup+" はディレクトリです");
      return;
    }
    MessageDialogs.showInfo((Control) getShell(), nbackup+" は存在します");
  }

  /** 保存する */
  public Boolean save() {
    // Copies every control back into the config and writes it with DbUtil.setInstance. The
    // directory list is replaced as a whole.
    config.enabled = enabledCheck.getSelection();
    config.nbackupPath = nbackupPathEdit.getText();
    config.setBackupDirs(Arrays.asList(dirList.getItems())); // 配列からリストを作る
    config.backupInterval = intervalSpinner.getSelection();
    DbUtil.setInstance(session,config);
    return true; // 完了
  }

}
