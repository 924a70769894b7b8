/*
 * Builds the terminal's main window. The constructor creates the Shell and titles it with the
 * licensee, or with the database name when there is no license. It lays out the main tabs above a
 * bottom bar of staff, server status and admin controls chosen by AppContext.mode, adds the File
 * and Help menus, then sizes and centers the window. Closing the window first asks every
 * WindowFrame whether it may close, then closes them all. Startup notices are queued with
 * invokeLater so they run after construction.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.License;
import com.cm55.gs.InjectorHolder;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.config.AppContext.AppMode;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.dev.rp.ReceiptHeadFoot;
import com.cm55.gs.lic.LicenseKeeper;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.about.About;
import com.cm55.gs.swt.border.BorderFactory;
import com.cm55.gs.swt.dialog2.WindowFrame;
import com.cm55.gs.swt.server.ServerErrorPanel;
import com.cm55.gs.swt.server.ServerStatusPanel;
import com.cm55.gs.swt.server.ServerStatusPanel2;
import com.cm55.gs.swt.staff.StaffManager.RootModeButton;
import com.cm55.gs.swt.staff.StaffManager.StaffSelectPanel;
import com.cm55.gs.term.swt.main.MainTabs;
import com.cm55.grid.CascadeItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.LabelSpec;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.MenuBarDef;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.NamedTextSpec;
import com.cm55.grid.SpacerItem;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 端末ソフトのルートウィンドウ。
 */
public class ClientMainForm {
  public static final String STARTUP_BANNER = "*** ClientMainForm Started Up ***";

  public Shell shell;
  protected Display display;

  public ClientMainForm(Display display) {

    // Windowsルックアンドフィールでスタートする
    String lafClassName = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
    // A failure here only prints the stack trace; the window is still built with the default look
    // and feel.
    try {
      UIManager.setLookAndFeel(lafClassName);
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.display = display;

    // Shellの生成
    shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);

    // タイトルの設定
    StringBuilder s = new StringBuilder();
    s.append("商品スタッフII 1.40.14");
    LicenseKeeper keeper = InjectorHolder.get(LicenseKeeper.class);
    License lic = keeper.getLicense();
    if (lic != null) {
      s.append("  " + lic.getLicensee());
    } else {
      s.append("  " + AppContext.database.getDescription());
    }
    shell.setText(s.toString());

    // イメージの設定
    shell.setImage(Icons.getImage("logo.gif"));

    // コンテンツコンポジット
    Composite content = shell;
    // When connected, the layout goes inside a bordered composite instead of directly on the
    // shell.
    if (AppContext.connected) {
      content = BorderFactory.createBorderedComposite(shell);
    }

    // ウィンドウメッセージ処理
    shell.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        // Setting doit to false cancels the close, so shutdown runs only once every WindowFrame
        // agrees to close.
        if (!canClose()) {
          e.doit = false;
          return;
        }
        shutdown();
      }
    });

    // フレーム（下方）
    Item bottomItem = null;

    ServerStatusPanel2 serverStatusPanel = null;
    ServerStatusPanel dataSynchPanel = null;

    StaffSelectPanel staffPanel = new StaffSelectPanel();

    List<Item> itemList = new ArrayList<>();
    itemList.add(new LabeledItem(null, "スタッフ", staffPanel.getPanelItem()));
    // Items by mode: staff always, server warning in every mode but STANDALONE, and server sync
    // only in EXTERNAL.
    if (AppContext.mode != AppMode.STANDALONE) {
      serverStatusPanel = new ServerStatusPanel2();
      itemList.add(new LabeledItem(null, "サーバ警告", serverStatusPanel.getPanelItem()));
    }

    if (AppContext.mode == AppMode.EXTERNAL) {
      dataSynchPanel = new ServerStatusPanel();
      itemList.add(new LabeledItem(null, "サーバシンクロ", dataSynchPanel.getPanelItem()));
    }
    // 管理者部分を追加する
    Item staffItem = new Layouts.CompositeItemBuilder(
        null, new ItemGroup(itemList.toArray(new Item[0])), 
        new LabeledItem(null, "管理者", new FieldItem(null, RootModeButton.class)));

    // The spacer text tells users that input and edits take effect only after they return to this
    // screen.
    bottomItem = new ItemList(new Item[] { staffItem, new SpacerItem(null, "注意：常にこの画面に戻ってください。入力・編集されたデータはこの画面に戻らないと有効になりません") });

    // メインフレーム
    DialogBuilder ud2swt = new DialogBuilder();
    MainTabs mainTabs = new MainTabs(shell); 
    
    
    ud2swt.applyMarginLayout(content, this, new MenuBarLayout(new Layouts.ColumnLayout(null, mainTabs.getRootFolder(), bottomItem)));

    // メニュー
    ud2swt.createMenu(shell, this, new MenuBarDef(null,
      new NamedTextSpec[] { new CascadeItem(null, "ファイル(&F)", new NamedTextSpec[] { new LabelSpec(null, "終了(&X)", "exit"),}),
        new CascadeItem(null, "説明(&H)", new NamedTextSpec[] { new LabelSpec(null, "バージョン(&V)", "version"),})}));

    // refresh
    mainTabs.refresh();

    // サーバ警告
    if (serverStatusPanel != null) {
      serverStatusPanel.init((Session) null, shell);
    }

    // シンクロ
    if (dataSynchPanel != null) {
      dataSynchPanel.init((Session) null, shell);
    }

    // Shell表示
    shell.pack();
    // Packing first gives the shell its final size, so centering uses the real dimensions.
    MessageDialogs.centerOnPrimaryMonitor(shell);

    // 外部モードなら、リジェクトの確認ダイアログを表示する
    if (AppContext.mode == AppMode.EXTERNAL) {
      // Deferred so the reject confirmation appears only after the constructor has finished
      // building the window.
      MessageDialogs.invokeLater(new Runnable() {
        public void run() {
          ServerErrorPanel.confirmRejects(shell, null);
        }
      });
    }
    
    // スタンドアロン版ならPRに関するメッセージを表示する
    MessageDialogs.invokeLater(new Runnable() {
      public void run() {
        // The banner is printed from the deferred task, so it marks the point after construction;
        // the notice call returns at once outside STANDALONE.
        System.out.println(STARTUP_BANNER);
        showFreeVersionNotice(shell);
      }
    });

  }

  /**
   * 終了は「ファイル＞終了」により行う。
   */
  @EventHandler
  public void exit(SelectionEvent e) {
    // Reached from the menu's "exit" label; close fires shellClosed, so the canClose check guards
    // this path too.
    shell.close();
  }

  @EventHandler
  public void version(SelectionEvent e) {
    About.showAbout(shell);
  }

  /**
   * Returning false keeps the window open; subclasses may override this check.
   */
  protected boolean canClose() {
    // すべてのWindowFrameが閉じられて良いか確認する
    return WindowFrame.canAllClose();
  }

  protected void shutdown() {
    // すべてのWindowFrameを閉じる
    WindowFrame.closeAll();
  }

  /**
   * The notice appears only in STANDALONE mode and only while the receipt settings hold no PR
   * directive, so it repeats on every start until one is set.
   */
  private void showFreeVersionNotice(Shell shell) {
    if (AppContext.mode != AppMode.STANDALONE)
      return;

    // 既にPR指定されていたらなにもしない
    Session session = AppContext.database.getSession();
    try {
      DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getStore(DbUtil.class);
      ReceiptHeadFoot headFoot = prefStore.getInstance(ReceiptHeadFoot.class, true);
      // Returning here still closes the session through finally.
      if (headFoot.hasPrDirective()) return;
    } finally {
      session.close();
    }

    // その旨メッセージを表示する
    final String message = "" +

        "=======================================\n" +
        "スタンドアロン版（無料版）ユーザ様にお願い\n" +
        "=======================================\n" +
        "\n" +
        "商品スタッフIIの更なる普及のため、弊社からのPRのレシート印字をお願いしております。\n" +
        "\n" +
        "※※※　これは強制ではありません　※※※\n" +
        "\n" +
        "印字指定されない場合は、起動時に一度だけ本メッセージが表示されます。\n" +
        "\n" +
        "指定の方法は「レジスター」タブの「レシート設定」画面のヘルプをご覧ください。\n" +
        "\n" +
        "\n" +
        "どうかご理解賜りますようお願いいたします。　　　　　有限会社サンプルソフト\n" +
        "";

    MessageDialogs.showError((Control) shell, message);

  }

}
