/*
 * Shows two linked grids for assigning register functions to keys: the left grid lists every
 * RegisterFunction with its key, and the right grid lists every KeyCode with its function. Both
 * grids read one shared KeyDefinitions, which is loaded from the preference store in initialize.
 * Clicking column 1 of either grid pops up an enum menu under that cell. Choosing an entry binds
 * the pair in KeyDefinitions and redraws both grids. Edits stay in memory until write() stores
 * them; the nested dialog calls write only on OK, and open() first takes the preference lock.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.DbUtil.BasicStoreAccess;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.menu.ArrayMenu;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridEvents.CellClickedEvent;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.KeyCode;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.grid.MessageDialogs;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * ファンクションキー割り当て表示パネル。
 */
public class FuncKeyAssignPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(FuncKeyAssignPanel.class);
  
  /**
   * Left grid; row i shows funcs[i], so its row count must equal funcs.length.
   */
  @Bound public GridEvents funcGrid;

  /**
   * Right grid; row i shows keys[i].
   */
  @Bound public GridEvents keyGrid;

  private RegisterFunction[] funcs;

  private KeyCode[] keys;

  private BasicStoreAccess prefStore;

  /**
   * Single source for both grids' assignment columns; resetDefinitions swaps in a new instance,
   * which the columns pick up on the next redraw.
   */
  private KeyDefinitions keyDefinitions;

  /**
   * Lists functions and is opened from keyGrid clicks; keyPicker lists keys and is opened from
   * funcGrid clicks.
   */
  private ArrayMenu<RegisterFunction> funcPicker;

  private ArrayMenu<KeyCode> keyPicker;

  public FuncKeyAssignPanel() {
    // The FieldItem names are the same strings as the @Bound field names funcGrid and keyGrid.
    Item funcItem = new LabeledItem(null, "レジスター機能",
        new FieldItem("funcGrid", GridEvents.class));
    Item keyItem = new LabeledItem(null, "キー一覧",
        new FieldItem("keyGrid", GridEvents.class));
    Item mainItem = new ItemGroup(
        new Item[] {funcItem, keyItem});
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(null, mainItem, null));
  }

  @Override
  protected void initialize() {
    // Both arrays are filled before the grids are configured, because the row counts below and
    // every column's getText index into them by row.
    keys = KeyCode.asList();
    funcs = RegisterFunction.listValues();
    bindGrids();

    // 左
    funcGrid.setRowSelect(true);
    funcGrid.setRowCount(funcs.length);
    // 右
    keyGrid.setRowSelect(true);
    keyGrid.setRowCount(keys.length);

    // キーストア
    prefStore = (BasicStoreAccess) session.getStore(DbUtil.class);
    // 読み込む
    keyDefinitions = prefStore.readData(KeyDefinitions.class);
    // なければ新規作成
    if (keyDefinitions == null)
      keyDefinitions = new KeyDefinitions();

    // The menu shows each function's desc text as its label.
    funcPicker = new ArrayMenu<RegisterFunction>(keyGrid.getControl().getShell(), funcs,
        java.util.Arrays.stream(funcs).map(func -> func.desc).toArray(String[]::new));

    keyPicker = new ArrayMenu<KeyCode>(funcGrid.getControl().getShell(), keys,
        java.util.Arrays.stream(keys).map(key -> key.desc).toArray(String[]::new));

  }

  private final void bindGrids() {
    funcGrid.setColumns(new Column[] {funcNameColumn,
        keyAssignColumn});
    funcGrid.addListener(GridSelectionEvent.class, this,
        "funcGridSelection");
    funcGrid.addListener(CellClickedEvent.class, this, "funcGridClicked");
    keyGrid.setColumns(new Column[] {keyNameColumn,
        funcAssignColumn});
    keyGrid.addListener(GridSelectionEvent.class, this,
        "keyGridSelection");
    keyGrid.addListener(CellClickedEvent.class, this, "keyGridClicked");
  }

  /** キー割当初期化 */
  protected void resetDefinitions() {
    // Only the in-memory assignment is replaced; nothing is stored until write() runs.
    keyDefinitions = new KeyDefinitions();
    refreshGrids();
  }

  /** グリッドをリフレッシュ */
  protected void refreshGrids() {
    funcGrid.redraw();
    keyGrid.redraw();
  }

  public void write() {
    prefStore.putInstance(KeyDefinitions.class, keyDefinitions);
  }

  @EventHandler
  public void funcGridSelection(GridSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("funcGridSelection");
    // A negative row means no selection, and onFuncSelected then receives null.
    if (e.row < 0)
      onFuncSelected(null);
    else
      onFuncSelected(funcs[e.row]);
  }

  @EventHandler
  public void funcGridClicked(CellClickedEvent e) {
    // 1出ないなら何もしない
    if (log.isTraceEnabled()) log.trace("funcGridClicked " + e);
    // Only the assignment column opens the picker; clicks on the name column are ignored.
    if (e.column != 1) return;

    // 意味ないが、わかってもらわないと。
    final RegisterFunction func = funcs[e.row];

    // ポップアップ位置
    Rectangle rect = funcGrid.getCellBounds(e.row, 1);
    // The popup point is the cell's bottom-left corner, so the menu opens just below the clicked
    // cell.
    Point location = new Point(rect.x, rect.y + rect.height);

    keyPicker.showAt(funcGrid.getControl(), location,
        new SelectionCallback<KeyCode>() {
          public void accept(KeyCode key) {
            // A single binding changes rows in both grids, so both are redrawn, not just the
            // clicked one.
            keyDefinitions.bind(func, key);
            refreshGrids();
          }
        });

  }

  @EventHandler
  public void keyGridSelection(GridSelectionEvent e) {
    if (e.row < 0) {
      onFuncSelected(null);
      return;
    }
    // The key's current function is looked up, and it can be null when the key is unassigned.
    onFuncSelected(keyDefinitions.getFunction(keys[e.row]));
  }

  @EventHandler
  public void keyGridClicked(CellClickedEvent e) {
    if (log.isTraceEnabled()) log.trace("keyGridClicked " + e);
    // 1出ないなら何もしない
    if (e.column != 1) return;

    final KeyCode key = keys[e.row];

    // ポップアップ位置
    Rectangle rect = keyGrid.getCellBounds(e.row, 1);
    Point location = new Point(rect.x, rect.y + rect.height);

    funcPicker.showAt(keyGrid.getControl(), location,
        new SelectionCallback<RegisterFunction>() {
          public void accept(RegisterFunction func) {
            keyDefinitions.bind(func, key);
            // The hook receives the newly bound function, as if it had been selected.
            onFuncSelected(func);
            refreshGrids();
          }
        });

  }

  /**
   * Empty hook, called on selection changes and after a key-side binding; subclasses override it.
   */
  protected void onFuncSelected(RegisterFunction func) {
  }

  // ///////////////////////////////////////
  //
  // カラム設定
  //
  // ///////////////////////////////////////

  protected Column funcNameColumn = new Column("機能名称",
      null) {
    @Override
    public String getText(int row) {
      RegisterFunction func = funcs[row];
      return func.desc;
    }
  };

  protected Column keyAssignColumn = new Column("キー割当",
      "12345678901234567890") {

    /** 行に対応するテキスト */
    @Override
    public String getText(int row) {
      RegisterFunction func = funcs[row];
      KeyCode key = keyDefinitions.getKey(func);
      // An unassigned function shows an empty cell.
      if (key == null) return "";
      return key.desc;
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }
  };

  protected Column keyNameColumn = new Column("キー名称",
      keyFormatSample) {
    @Override
    public String getText(int row) {
      KeyCode key = keys[row];
      return key.desc;
    }
  };

  protected Column funcAssignColumn = new Column("機能割当",
      null) {
    @Override
    public String getText(int row) {
      RegisterFunction func = keyDefinitions.getFunction(keys[row]);
      // An unassigned key shows an empty cell.
      if (func == null) return "";
      return func.desc;
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }

  };

  static private final String keyFormatSample = "12345678901234567890";

  // ///////////////////////////////////////

  static private class KeyAssignDialog extends BaseDialog {
    
    /**
     * The dialog owns its own panel instance, and each dialog edits a separate copy of the
     * definitions.
     */
    public FuncKeyAssignPanel funcKeyPanel = new FuncKeyAssignPanel();

    public KeyAssignDialog(Control parentControl) {
      super(parentControl, "レジスターキー割当て", DialogMode.PRIMARY_MODAL, true);
      
      Item okCancelItem = new Layouts.CompositeItemBuilder(
          new ButtonItem(null, "ヘルプ", "help"), null,
          new ItemGroup(new Item[] {
              new ButtonItem(null, "デフォルトに戻す",
                  "makeDefault"),
              new SpacerItem(null, "　　"),
              new ButtonItem(null, "ＯＫ", "ok"),
              new ButtonItem(null, "キャンセル", "cancel")}));

      // 今の時点でレイアウトする
      new DialogBuilder().applyMarginLayout(contentArea, this,
          new MenuBarLayout(
              new Layouts.ColumnLayout(null, funcKeyPanel.getPanelItem(), okCancelItem)));

      // The shell keeps its default size: packed to the grids' own small size, both lists would
      // show one row.
    }

    @EventHandler
    public void help(SelectionEvent e) {
      new HelpLauncher("window/register/RegisterKey.html").show();
    }


    public void showForSession(Session session) {
      // The panel gets its session before the bounds are restored, because initialize reads the
      // preference store through that session.
      funcKeyPanel.init(session, getShell());
      super.restoreBounds(session);
    }

    @EventHandler
    public void makeDefault(SelectionEvent e) {
      boolean yes = MessageDialogs.askConfirm(getShell(),
          "デフォルトに戻します。よろしいですか？");
      // Only the panel's in-memory definitions are reset; cancelling afterwards still discards the
      // reset.
      if (yes) funcKeyPanel.resetDefinitions();
    }

    @EventHandler
    public void ok(SelectionEvent e) {
      // The definitions are stored before closing; cancel closes without writing, so its edits are
      // lost.
      funcKeyPanel.write();
      close();
    }

    @EventHandler
    public void cancel(SelectionEvent e) {
      close();
    }

  }

  public static void open(Control control, Session session) {
    // If the lock on the KeyDefinitions preference is not obtained, no dialog is shown.
    if (!AccessChecker.lockPreference(control, session,
        KeyDefinitions.class))
      return;
    new KeyAssignDialog(control).showForSession(session);
  }
}
