/*
 * Collects credentials, a backup file and a scramble flag in a panel, then restores the backup
 * into a database file beside it. restore shows the dialog and runs the file restore under a
 * progress dialog. It then connects to the restored file on localhost, applies database updates
 * and, when requested, runs a phone number migration in its own session. A failed restore stops
 * before any connection, a failed update skips the migration, and the session and database are
 * closed in finally blocks.
 */
package com.cm55.gs.swt.restore;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.Invoker.Callback;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.DbConnector;
import com.cm55.gs.db.backup.DatabaseBackup;
import com.cm55.gs.db.update.DatabaseUpdater;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.phone.PhoneNumberMigration;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import java.io.File;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * バックアップされたデータをリストアするためのダイアログ
 *
 */
public class Restorer extends BasePanel {
  
  /**
   * Wraps a Restorer panel and returns collectParams as its output, which is null when no file was
   * chosen or an overwrite was declined.
   */
  public static class RestorerDialog extends AbstractOutputDialog<Restorer, RestoreParams> {

    @Override
    protected RestoreParams getOutput() {
      return panel.collectParams();
    }

    public RestorerDialog(Control control) {
      super(control, "リストア＆スクランブル", new Restorer());
      this.setWidth(500);
    }
  }
  
  private static final Logger logger = LoggerFactory.getLogger(Restorer.class);
  
  /**
   * Created in initialize and filled in place by selectFile and collectParams, so the file choice
   * carries over and the same object is returned.
   */
  private RestoreParams params;
  
  public class RestoreParams {
    String userName;
    String password;
    File sourceFile;
    File targetFile;
    boolean scramble;
  }
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/Restorer.html");
  }
  
  @Bound public TextEdit userField;
  @Bound public TextEdit passField;
  @Bound public Label2 srcLabel;
  @Bound public Label2 dstLabel;
  @Bound public Button scrambleCheck;
  
  public Restorer() {
    Item identItem = new LabeledItem(null, "ユーザＩＤ・パスワード",
        new ItemGroup (
            new Layouts.CompositeItemBuilder(
                new LabelItem(null, "ユーザ名"), new FieldItem("userField", TextEdit.class), null),
            new Layouts.CompositeItemBuilder(
                new LabelItem(null, "パスワード"), new FieldItem("passField", TextEdit.class), null))
    );
    
    Item fileItem = new LabeledItem(null, "バックアップファイル、リストア先",
        new RowItems(
            new ButtonItem(null, "バックアップ指定", "selectFile"),
            new LabelItem("srcLabel",""),
            new LabelItem(null,"リストア先："),
            new LabelItem("dstLabel","")
        )
    );
    
    Item scrambleItem = new LabeledItem(null, "スクランブル指定",
        new ButtonItem2("scrambleCheck", "スクランブルする", null)
    );
    
    this.panelItem = new FormItem(this, new ItemList(new Item[] {identItem, fileItem, scrambleItem}));
  }

  @Override
  protected void initialize() {
    userField.setText("sysdba");
    passField.setText("masterkey");
    passField.setEchoChar('*');
    params = new RestoreParams();
  }
  
  @EventHandler public void selectFile(SelectionEvent e) {
    File file = FileDialogs.openFileByExtension(getShell(), "fbk");
    // Nothing changes when no file comes back.
    if (file == null) return;

    String srcName = file.toString();
    // The extension check is case-insensitive, so a name ending in .FBK is also accepted.
    if (!srcName.toLowerCase().endsWith(".fbk")) {
      MessageDialogs.showInfo(getShell(), "不適当なファイル名称です：" + srcName);
      return;
    }
    params.sourceFile = file;
    srcLabel.setText(params.sourceFile.toString());
    
    // Drops the four characters of the .fbk suffix and appends .fdb, so data/shop.fbk restores
    // into data/shop.fdb beside the backup.
    params.targetFile = new File(srcName.substring(0, srcName.length() - 4) + ".fdb");
    dstLabel.setText(params.targetFile.toString());
  }
  
  public RestoreParams collectParams() {
    params.userName = userField.getText();
    params.password = passField.getText();

    // Checked before targetFile is read, since selectFile always sets both files together.
    if (params.sourceFile == null) {
      MessageDialogs.showInfo(getShell(), "ファイル指定がありません");
      return null;
    }

    // An existing target is used only after the user confirms; declining returns null.
    if (params.targetFile.exists()) {
      boolean yes = MessageDialogs.askConfirm(getShell(), "リストア先のファイルが存在します。上書きしますか？");
      if (!yes) return null;
    }

    params.scramble = scrambleCheck.getSelection();
    return params;
  }

  public static void restore(Control control, Session session) {
    RestoreParams output = new RestorerDialog(control).execute(session);
    if (output == null) return;
    try {
      // Checked exceptions from the restore are wrapped as RuntimeException in the callback; any
      // RuntimeException caught here shows a message and returns before a database connection is
      // made.
      new ProgressDialog(control, "リストア中（進捗表示不可）").run(new Callback<Object>() {
        public Object execute(ProgressInfo info) {
          try {
            new DatabaseBackup().restoreFile(output.sourceFile, output.targetFile);
          } catch (Exception ex) {throw new RuntimeException(ex);}
          return null;
        }
      });
      
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      MessageDialogs.showInfo(control, "リストアできませんでした" + ex.getMessage());
      return;
    }
    
    // Connects to the restored file with the user name and password typed into the panel.
    Database2 db = DbConnector.createDatabase("localhost", output.targetFile.toString(), output.userName, output.password);
    try {
      // Updates run before scrambling; if they throw, scrambling is skipped and the database is
      // still closed.
      new DatabaseUpdater(db).runUpdate(null);
      if (output.scramble) {
        // The migration gets its own session, closed in finally even when the progress run fails.
        final Session newSession = db.openSession(null);
        try {
          new ProgressDialog(control, "スクランブル中").run(new Callback<Object>() {
            public Object execute(ProgressInfo info) {
              new PhoneNumberMigration(newSession).migrate(info);
              return null;
            }
          });
        } finally {
          newSession.close();
        }
      }
    } finally {
      db.close();
    }
  }
}
