/*
 * Tracks which staff member is currently selected and whether administrator (root) mode is active,
 * and announces changes to both through one static EventBus. Callers ask chooseStaff for the
 * current staff; if none is remembered, a modal StaffSelectDialog opens whose embedded
 * StaffSelectPanel shows a PersonMenu, and the pick flows through setCurrentStaff as a
 * StaffChangeEvent that updates every panel label and closes the dialog. Root mode grants every
 * AccessControl permission under a fresh token object after an optional password check. A lazily
 * built NoInputTimer, or an explicit exit, later revokes that token and broadcasts
 * RootModeEvent(false).
 */
package com.cm55.gs.swt.staff;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.menu.MenuHideEvent;
import com.cm55.gs.swt.menu.MenuSelectEvent;
import com.cm55.gs.swt.menu.PersonMenu;
import com.cm55.gs.swt.DisplayLoop.NoInputTimer;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Colors;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ViewControl;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.Digest;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * スタッフ管理。
 */
public class StaffManager
{
  private static final Logger log = LoggerFactory.getLogger(StaffManager.class);

  // ////////////////////////////////////////////////////////////////////////////////
  //
  // イベント
  //
  // ////////////////////////////////////////////////////////////////////////////////

  private static EventBus eventBus = new EventBus();

  /**
   * The bus is static, so a listener added here receives StaffChangeEvent and RootModeEvent from
   * every part of the application until it is removed with the same handler object.
   */
  public static void addListener(Class<?> eventClass, Object handler, String name) {
    eventBus.addListener(eventClass, handler, name);
  }

  public static void removeListener(Class<?> eventClass, Object handler) {
    eventBus.removeListener(eventClass, handler);
  }
  
  // ////////////////////////////////////////////////////////////////////////////////
  //
  // 選択スタッフ
  //
  // ////////////////////////////////////////////////////////////////////////////////

  /**
   * 現在選択されているスタッフID
   */
  private static Long currentStaffId;
  /**
   * Starts empty so that a panel built before any selection shows a blank label; chooseStaff and
   * setCurrentStaff keep it in step with currentStaffId.
   */
  private static String currentStaffName = "";// 現在選択されているスタッフ名

  /**
   * 現在選択されているスタッフを取得。
   */
  public static Staff chooseStaff(Control control, Session session) {
    // A remembered id whose record no longer exists yields null here, so control falls through to
    // a fresh selection instead of returning a deleted staff.
    Staff.StaffStore staffStore = (Staff.StaffStore) session.getRelated(Staff.class);

    // 現在選択されているものがあれば、それを返す。
    if (currentStaffId != null) {
      Staff staff = staffStore.getRecord(currentStaffId);
      if (staff != null) {
        // Refreshes the cached name because the stored record may have been renamed since it was
        // selected.
        currentStaffName = staff.getName();
        return staff;
      }
    }
    // 最初に選択されたものが無いなら、選択してもらう。
    if (staffStore.count() == 0) {
      // With an empty store the dialog could never close, because its canClose needs a selection,
      // so the caller gets null and must handle it.
      MessageDialogs.showWarning(control.getShell(), "スタッフが登録されていません\n登録してください");
      return null;
    }
    // The dialog's panel calls setCurrentStaff on a pick, so the id is remembered and later calls
    // skip the dialog.
    return new StaffSelectDialog(control).showAndPick(session);
  }

  /**
   * The staff must be non-null, because its id and name are read without a check; the event
   * reaches every listener on the static bus, including all open panels and any dialog waiting in
   * showAndPick.
   */
  public static void setCurrentStaff(Staff staff) {
    if (log.isTraceEnabled()) log.trace("setCurrentStaff " + staff);
    currentStaffId = staff.f_id;
    currentStaffName = staff.getName();
    eventBus.dispatch(new StaffChangeEvent(staff));
  }

  /**
   * スタッフ選択パネル。
   */
  public static class StaffSelectPanel extends EventBus {

    /**
     * The label text is copied once at construction; later changes arrive only through the
     * staffSelection handler.
     */
    protected Item panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
        new ButtonItem("staffButton", "スタッフ", "selectStaff"),
        new LabelItem("staffLabel", StaffManager.currentStaffName),
        null)
    );

    @Bound
    public Button staffButton;

    @Bound
    public Label2 staffLabel;

    public Item getPanelItem() {
      return panelItem;
    }

    protected Session session;
    protected Session menuSession;
    protected Control focusControl;
    protected PersonMenu staffMenu;
    protected Long staffId;

    public void setSession(Session session) {
      this.session = session;
    }

    public void setFocusControl(Control control) {
      this.focusControl = control;
    }

    public StaffSelectPanel() {
      // Subscribes on the static StaffManager bus, not on this panel's own bus, so a selection
      // made anywhere updates this label.
      StaffManager.addListener(StaffChangeEvent.class, this, "staffSelection");
    }

    // ////////////////////////////////////////////////////////////////////////////////
    //
    // スタッフメニュー
    //
    // ////////////////////////////////////////////////////////////////////////////////
    @EventHandler
    public void selectStaff(SelectionEvent se) {
      // もし親セッションが無ければ、独自にセッションを作る
      if (session == null) {
        // This session belongs to the panel, and closeStaffMenu closes it; a session passed in
        // through setSession is never closed here.
        menuSession = AppContext.database.openSession(null);
        staffMenu = new PersonMenu(staffButton.getShell(), menuSession);
      } else {
        staffMenu = new PersonMenu(staffButton.getShell(), session);
      }

      staffMenu.addListener(MenuSelectEvent.class, this, "staffMenuSelect");
      staffMenu.addListener(MenuHideEvent.class, this, "staffMenuHidden");
      staffMenu.show(staffButton, SWT.RIGHT);
    }

    /**
     * メニューでスタッフが選択された
     */
    @EventHandler
    protected void staffMenuSelect(MenuSelectEvent<?> pse) {
      Staff staff = (Staff) pse.object;
      // A menu event without an object leaves the current selection alone, but the menu is still
      // torn down.
      if (staff != null) {
        StaffManager.setCurrentStaff(staff);
      }
      closeStaffMenu();
    }

    /**
     * 選択スタッフが変更されたときにラベルを更新する
     */
    @EventHandler
    public void staffSelection(StaffChangeEvent event) {
      if (log.isTraceEnabled()) log.trace("staffSelection " +event);
      try {
        // SWT throws SWTException when a widget is already disposed; swallowing it keeps one
        // disposed panel from aborting the static bus dispatch to the other listeners.
        staffLabel.setText(event.staff.getName());
      } catch (SWTException ex) {
        // ignore
      }
    }

    /**
     * メニューが隠れたときにフォーカスをfocusControlに移動する
     */
    @EventHandler
    protected void staffMenuHidden() {
      // Goes out on this panel's own bus, not on the static StaffManager bus, so only listeners
      // registered on the panel see it.
      dispatch(new StaffClearEvent());
      if (focusControl != null) focusControl.setFocus();
      closeStaffMenu();
    }

    /**
     * Both the select and hide handlers call this, so the null checks and resets make a second
     * call do nothing.
     */
    protected void closeStaffMenu() {
      if (menuSession != null) {
        menuSession.close();
        menuSession = null;
      }
      if (staffMenu != null) staffMenu.dispose();
      staffMenu = null;
    }

  }

  /**
   * スタッフメニューが隠れたときに送られるイベント。
   */
  public static class StaffClearEvent {
  }

  /**
   * スタッフ選択ダイアログ
   */
  public static class StaffSelectDialog extends BaseDialog
  {
    public StaffSelectDialog(Control parent) {
      super(parent, "スタッフ選択", DialogMode.PRIMARY_MODAL, false);
      new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(new Layouts.ColumnLayout(
          new SpacerItem(null, "スタッフを選択してください"),
          staffSelectPanel.getPanelItem(), null)));
      getShell().pack();
    }

    protected StaffSelectPanel staffSelectPanel = new StaffSelectPanel();

    @Override
    protected boolean canClose() {
      // Blocks every close until staffSelection has stored a pick, which is why chooseStaff
      // refuses to open the dialog when no staff exists.
      if(selectedStaff != null) return true;
      return false;
    }

    public Staff showAndPick(Session session) {
      if (log.isTraceEnabled()) log.trace("StaffSelectDialog.show");
      staffSelectPanel.setSession(session);
      // Registers on the static bus only for the duration of the call; selectedStaff is read right
      // after restoreBounds returns, so it stays null unless a StaffChangeEvent arrived before
      // then.
      eventBus.addListener(StaffChangeEvent.class, this, "staffSelection");
      skipBounds = true;
      super.restoreBounds(session);
      eventBus.removeListener(StaffChangeEvent.class, this);
      return selectedStaff;
    }

    protected Staff selectedStaff;

    @EventHandler
    protected void staffSelection(StaffChangeEvent event) {
      if (log.isTraceEnabled()) log.trace("staffSelection");
      // The same event that sets the global selection also satisfies canClose, so close() here
      // succeeds.
      selectedStaff = event.staff;
      close();
    }

    @Override
    protected void onDisposed() {
      StaffManager.removeListener(StaffChangeEvent.class, staffSelectPanel);
      super.onDisposed();
    }

  }

  /**
   * 選択スタッフが変更された時に送られるイベント。
   */
  public static class StaffChangeEvent {
    public Staff staff;

    public StaffChangeEvent(Staff staff) {
      this.staff = staff;
    }
  }


  // ////////////////////////////////////////////////////////////////////////////////
  //
  // 管理者モード
  //
  // ////////////////////////////////////////////////////////////////////////////////

  /** ルートモードのトークン。これがnullでなければルートモード */
  private static Object rootModeToken;

  /**
   * ルートモードかどうか。
   */
  public static boolean isRootMode() {
    // The token stands for the whole root-mode state: permissions are granted and revoked under
    // it, and exit and the timer both clear it.
    if(rootModeToken != null) return true;
    return false;
  }

  public static boolean enterRootMode(Control control) {
    // Already in root mode: no password prompt, no new token and no repeated event.
    if (rootModeToken != null) {
      return true;
    }

    Session session = AppContext.database.openSession(null);
    try {
      DbUtil.BasicStoreAccess access = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);
      DbUtil.RootConfig config = access.readData(DbUtil.RootConfig.class);
      byte[] password = null;
      if (config != null) password = config.hashedPassword;

      // パスワードの設定が無ければ、入力なしでルートモードにする
      if (password != null) {
        String pass = InputDialogs.showPasswordInput(control, "管理者パスワード入力", "管理者パスワードを入力してください");
        // A cancelled or empty entry returns false with no warning; only a wrong non-empty
        // password is reported.
        if (pass == null || pass.length() == 0)
          return false;
        // The typed text is hashed with the same Digest that RootConfigDialog uses to store it,
        // and the byte arrays are compared element by element.
        if (!Arrays.equals(password, new Digest().digest(pass))) {
          MessageDialogs.showWarning(control, "パスワードが違います");
          return false;
        }

        rootModeToken = new Object();
        AccessControl.addPermissions(rootModeToken, EnumSet.allOf(AccessControl.class));

        if(config != null) {
          // The configured minutes are multiplied by 60 before they reach the timer, so 5 minutes
          // becomes 300; RootConfigDialog passes the same product.
          getRootTimer().setInterval(config.releaseMinutes*60);
        } else {
          getRootTimer().setInterval(0);
        }

      } else {
        rootModeToken = new Object();
        AccessControl.addPermissions(rootModeToken, EnumSet.allOf(AccessControl.class));
      }
    } finally {
      // Runs on every path, including the early false returns, so the session opened above never
      // stays open.
      session.close();
    }

    if (log.isTraceEnabled()) log.trace("goto root mode ... ");
    // At this point the token is always set, so listeners such as RootModeButton always receive
    // true here.
    eventBus.dispatch(new RootModeEvent(rootModeToken != null));
    return true;
  }

  public static void exitRootMode() {
    if (rootModeToken == null) return;
    // The timer is reset first so it cannot fire again for a mode that has already ended.
    getRootTimer().reset();
    AccessControl.removePermissions(rootModeToken);
    rootModeToken = null;
    eventBus.dispatch(new RootModeEvent(false));
  }

  private static NoInputTimer rootTimer;

  /**
   * Built on first use and then shared, so the settings dialog and enterRootMode adjust the same
   * timer.
   */
  static NoInputTimer getRootTimer() {
    if (rootTimer != null) return rootTimer;
    rootTimer = new NoInputTimer(new Runnable() {
      public void run() {
        // The timer may fire after an explicit exit has already cleared the token; doing nothing
        // then avoids a second RootModeEvent(false).
        if (rootModeToken == null) {
          return;
        }
        if (log.isTraceEnabled()) log.trace("root timer expired ... ");
        AccessControl.removePermissions(rootModeToken);
        rootModeToken = null;
        eventBus.dispatch(new RootModeEvent(false));
      }
    });
    return rootTimer;
  }

  public static class RootModeEvent {
    public boolean rootMode;
    /**
     * The private constructor means only StaffManager can create these events.
     */
    private RootModeEvent(boolean rootMode) {
      this.rootMode = rootMode;
    }
  }

  public static class RootModeButton extends ViewControl
  {
    @Override
    public Control createControl(Composite parent) {
      Control control = super.createControl(parent);
      container.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          toggleRootMode();
        }
      });
      // Full-width spaces pad the caption to widen the button.
      container.setText("　　　　　管　理　者　　　　　");
      // The default background is captured before any root-mode event, so rootModeEvent can
      // restore it after the red highlight.
      this.background = container.getBackground();
      StaffManager.addListener(RootModeEvent.class, this, "rootModeEvent");
      return control;
    }

    protected Color background;

    protected void toggleRootMode() {
      if(isRootMode()) {
        exitRootMode();
      } else {
        enterRootMode(container);
      }
    }

    @EventHandler
    public void rootModeEvent(RootModeEvent event) {
      if (event.rootMode) {
        container.setBackground(Colors.COLOR_RED);
      } else {
        container.setBackground(background);
      }
    }
  }

}
