/*
 * A modal settings dialog for root mode: a new administrator password that is stored only as a
 * digest, the register password, and the auto-release delay in minutes. load must run before ok,
 * because it fetches the transaction, the config store and the RootConfig that ok writes back. ok
 * validates, writes, commits and then pushes the delay into StaffManager's shared root timer;
 * every close, cancel included, then rolls the transaction back. showRootConfigDialog opens the
 * dialog only in root mode and only after the preference lock is taken.
 */
package com.cm55.gs.swt.staff;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.DbUtil.BasicStoreAccess;
import com.cm55.gs.db.DbUtil.RootConfig;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.Digest;
import com.cm55.util.EventHandler;
import com.cm55.util.StringUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class RootConfigDialog extends BaseDialog
{
  @Bound
  public TextEdit newPassword1;

  @Bound
  public TextEdit newPassword2;

  @Bound
  public TextEdit regiPassword;

  @Bound
  public Spinner releaseSpinner;

  /**
   * Both new-password fields must match and hold at least this many characters; with 4, "abc" is
   * rejected and "abcd" passes.
   */
  public static int minPasswordLength = 4;

  private Transaction transaction;
  private BasicStoreAccess configStore;
  private RootConfig rootConfig;

  public RootConfigDialog(Control parentControl)
  {
    super(parentControl, "管理者設定", DialogMode.PRIMARY_MODAL, true);

    Item passPanel = 
        new LabeledItem(null, "管理者パスワード（空白時は変更なし）", 
            new RowItems(new Item[] {
                new SpacerItem(null, "新パスワード"), new FieldItem("newPassword1", TextEdit.class),
                new SpacerItem(null, "新パスワード(再入力)"), new FieldItem("newPassword2", TextEdit.class)
                }));

    Item regiPanel = 
        new LabeledItem(null, "レジスターパスワード（空白時はパスワードなし）", 
            new RowItems(new Item[] {new SpacerItem(null, "パスワード"), new FieldItem("regiPassword", TextEdit.class)
                }));

    Item limitPanel = new LabeledItem(null, "自動解除分数", new RowItems(new Item[] {
      new SpinnerItem("releaseSpinner", null),
      new SpacerItem(null, "分を過ぎたら自動解除（0は自動解除しない）")
    }));

    // バインドする
    new DialogBuilder().applyMarginLayout(contentArea, this,
      new MenuBarLayout(
        new Layouts.ColumnLayout(
          null,
          new ItemList(new Item[] {passPanel, regiPanel, limitPanel}),
          new Layouts.CompositeItemBuilder(new ButtonItem(null, "ヘルプ", "help"), null, 
              new ItemGroup(new Item[] {new ButtonItem(null, "ＯＫ", "ok"), new ButtonItem(null, "キャンセル", "cancel")})
              )
        )
      )
    );

    // shellのpack()をかける
    this.getShell().pack();
  }

  /**
   * ヘルプを表示
   */
  @EventHandler
  public void help(SelectionEvent e) {
    new HelpLauncher("window/setting/RootConfig.html").show();
  }

  public void load(Session session) {
    transaction = session.setSavePoint();
    configStore = (BasicStoreAccess) session.getRelated(DbUtil.class);
    rootConfig = configStore.getInstance(DbUtil.RootConfig.class, true);
    
    newPassword1.setEchoChar('*');
    newPassword2.setEchoChar('*');
    regiPassword.setEchoChar('*');
    // The register password is shown masked but in plain text, because it is stored unhashed,
    // unlike the administrator password.
    regiPassword.setText(rootConfig.registerPassword);
    
    releaseSpinner.setMinimum(0);
    // Limits the release delay to 0 through 10 minutes; SWT moves a stored value outside that
    // range to the nearest bound.
    releaseSpinner.setMaximum(10);
    releaseSpinner.setSelection(rootConfig.releaseMinutes);

    // シェルのboundsを保存情報から復元する
    super.restoreBounds(session);
  }

  /**
   * OK時の動作
   */
  @EventHandler
  public void ok(SelectionEvent e)
  {
    if (rootConfig == null) rootConfig = new RootConfig();
    
    String newPass1 = newPassword1.getText();
    String newPass2 = newPassword2.getText();
    // When both fields are blank the existing hash stays as it is, so the administrator password
    // can't be cleared from this dialog.
    if(newPass1.length() != 0 || newPass2.length() != 0) {
      if(!newPass1.equals(newPass2)) {
        MessageDialogs.showWarning(getShell(), "新パスワードが一致していません");
        return;
      }
      if(newPass1.length() < minPasswordLength) {
        MessageDialogs.showWarning(getShell(), "パスワードの文字数は " + minPasswordLength + " 字以上にしてください");
        return;
      }
      // Only the digest is stored; StaffManager.enterRootMode hashes the typed password the same
      // way and compares bytes.
      rootConfig.hashedPassword = new Digest().digest(newPass1);
    }
    // A blank entry is stored as null rather than as an empty string.
    rootConfig.registerPassword = StringUtil.blankToNull(regiPassword.getText());
    rootConfig.releaseMinutes = releaseSpinner.getSelection();
    configStore.putInstance(RootConfig.class, rootConfig);
    
    // コミット
    transaction.commit();
    
    // Applies the new delay at once, so an active root session uses it without re-entering; 3
    // minutes gives 180.
    StaffManager.getRootTimer().setInterval(rootConfig.releaseMinutes*60);

    // 閉じる
    close();
  }

  @EventHandler
  public void cancel(SelectionEvent e)
  {
    // 閉じる
    this.close();
  }

  @Override
  protected void onBeforeClose()
  {
    // トランザクションをロールバックする
    this.transaction.rollback();
  }

  public static void showRootConfigDialog(Control control, Session session)
  {
    if(!StaffManager.isRootMode()) return;
    // If the lock can't be taken the call returns with no dialog, and the lock check itself
    // decides what the user sees.
    if(!AccessChecker.lockPreference(control, session, RootConfig.class)) return;
    new RootConfigDialog(control).load(session);
  }
}
