/*
 * Modal dialog that collects database credentials, a terminal number and password, and an optional
 * backup file, then checks them against the local Firebird database and the server before
 * registering this terminal. Values are written into the Installer passed to open, which must be
 * called before any handler runs because the handlers dereference it. installCheck stops at the
 * first failed check with a warning and leaves the dialog open. Only a successful registration
 * sets installed and closes the dialog, so open reports true only in that case.
 */
package com.cm55.gs.term.install;

import com.cm55.grid.ItemContainer;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Dialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.grid.Label2;
import com.cm55.grid.DialogMode;
import com.cm55.gs.intf.TerminalState;
import com.cm55.gs.orm.firebird.FirebirdDatabase;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

import lipermimod.LipeRMIException;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TerminalInstallDialog extends Dialog {

  private static final Logger log = LoggerFactory.getLogger(TerminalInstallDialog.class);

  /**
   * These field names match the item names given to FieldItem and LabelItem in the constructor's
   * layout.
   */
  @Bound public TextEdit dbUserNameText;
  @Bound public TextEdit dbPasswordText;
  @Bound public IntegerField trmNumberText;
  @Bound public TextEdit trmPasswordText;
  @Bound public Label2 backupLabel;
  
  
  private Installer installer;
  /**
   * Set only after registration succeeds, and returned by open.
   */
  private boolean installed;   

  public TerminalInstallDialog(Control control) {
    super(control, "外部端末インストール", DialogMode.APPLICATION_MODAL, true); 
    Shell shell = getShell();
    
    Item dbItem = new LabeledItem(
      null, "データベースアクセス",
      new RowItems(
        new LabelItem(null, "DBユーザ名"),
        new FieldItem("dbUserNameText", TextEdit.class),
        new LabelItem(null, "DBパスワード"),
        new FieldItem("dbPasswordText", TextEdit.class)
      )
    );
        
    Item gsItem = new LabeledItem(
      null, "インストール端末指定",
      new RowItems(
        new LabelItem(null, "端末番号"),
        new FieldItem("trmNumberText", IntegerField.class),
        new LabelItem(null, "端末パスワード"),
        new FieldItem("trmPasswordText", TextEdit.class)
      )
    );
    
    
    Item backupItem = new LabeledItem(
      null, "バックアップ指定（オプション）",
      new Layouts.CompositeItemBuilder(
        null,
        new LabelItem("backupLabel", ""),
        new ButtonItem(null, "ファイル指定", "backupSelection")
      )
    );
    
    Item items = new ItemList(dbItem, gsItem, backupItem);
    
    new DialogBuilder().
      applyMarginLayout(
        shell, this,
          new MenuBarLayout(
            new Layouts.ColumnLayout(
              null, items,
              new ItemContainer.TopCenterAlign(new ButtonItem(null, "インストール", "installCheck"))
            )
          )
    );
    shell.pack();
    
    Point size = shell.getSize();
    // The width is fixed at 500 while keeping the height that pack computed for the content.
    shell.setSize(500, size.y);
  }
  
  /** ダイアログを表示し、インストールが完了したかを返す */
  public boolean open(Installer installer) {
    this.installer = installer;
   
    // The credential fields are refilled with these values on each open, and the user can
    // overwrite them before installing.
    dbUserNameText.setText("sysdba");
    dbPasswordText.setText("masterkey");
    
    trmNumberText.setFocus();
    
    showCentered();
    return installed;
  }

  @EventHandler public void backupSelection(SelectionEvent e) {
    // A cancelled choice returns null and leaves any previously chosen backup file and its label
    // unchanged.
    File file = FileDialogs.openFileByExtension(getShell(), "fbk.gz");
    if (file == null) return;
    installer.backupFile = file;
    backupLabel.setText(installer.backupFile.toString());
  }
  
  @EventHandler public void installCheck() {

    installer.dbUser = dbUserNameText.getText();
    installer.dbPassword = dbPasswordText.getText();

    if (!FirebirdDatabase.isValidUser(installer.dbUser, installer.dbPassword)) {      
      MessageDialogs.showWarning(getShell(), "データベースがインストールされていないか、あるいはDBユーザ名・DBパスワードが違います");
      return;
    }

    int trmNumber = trmNumberText.getInt();
    // A result of 0 is treated as no terminal number entered.
    if (trmNumber == 0) {
      MessageDialogs.showWarning(getShell(), "端末番号を指定する必要があります。");
      return;
    }
    
    // A blank terminal password is sent to the server as null.
    String trmPassword = StringUtil.blankToNull(trmPasswordText.getText());
    if (log.isTraceEnabled()) log.trace("checking " + trmNumber);
    
    TerminalState state;
    try {
      // Only LipeRMIException is reported as a communication failure; other exceptions from this
      // call propagate out of the handler.
      state = installer.rmiInstaller.getTerminalState(trmNumber, trmPassword);     
    } catch (LipeRMIException ex) {
      MessageDialogs.showWarning(getShell(), "サーバ側との通信障害です");
      return;
    }

    // A null state covers a wrong number or password and also a terminal being installed
    // elsewhere, as the message states.
    if (state == null) {
      MessageDialogs.showWarning(getShell(), "端末番号あるいはパスワードが間違っています。\nあるいはこの端末が他でインストール中の可能性があります。");
      return;
    }
    
    if (state.online) {      
      MessageDialogs.showWarning(getShell(), "指定された端末はオンライン状態です。");
      return;
    }
    
    // A non-null lastLogin means an earlier install exists, and continuing requires the user's
    // confirmation.
    if (state.lastLogin != null) {      
      boolean yes = MessageDialogs.askConfirm(
        getShell(),
        "この端末は既にインストールされており、最終ログインは " + state.lastLogin + " です。\n" +
        "\n" +
        "インストールを続行すると、以前のインストールは無効になります。\n" +
        "\n" +
        "インストールを続行してよろしいですか？"
      );
      if (!yes)  return;
    }
    
    try {
      // 識別キーを生成し、端末を登録する。
      Random rnd = new SecureRandom();
      // A fresh SecureRandom key is stored in the installer and passed to register. A null
      // terminal id from the server means registration was refused.
      installer.identKey = rnd.nextLong();
      installer.terminalId = installer.rmiInstaller.register(installer.identKey);
      
      if (installer.terminalId == null) {
        MessageDialogs.showWarning(getShell(), "端末登録ができません");
        return;
      }
      
    } catch (Exception ex) {
      // Any exception from key generation or registration is shown with its message and keeps the
      // dialog open.
      ex.printStackTrace();
      MessageDialogs.showWarning(getShell(), "エラーが発生しました：" + ex.getMessage());
      return;
    }
    installed = true;
    close();
  }
  

}
