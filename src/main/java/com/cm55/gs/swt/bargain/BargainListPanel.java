/*
 * Shows the bargain records held by a BargainListModel in a grid with a radio filter, and lets the
 * user create, edit, copy, view or delete the selected record, show its achievements or export it.
 * Each @Bound control has the same name as an item built in the constructor, and initialize() sets
 * up the columns, listener and starting states. Every row handler reads the grid's selected row,
 * acts through the model, then updates the grid's row count or redraws one row. A spinner sets how
 * many days from today the conflict check covers, and its value can be saved as the default in
 * ConflictSettings. BargainListWindow's canClose returns the result of that same check.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.gs.bl.bargain.BargainListModel;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainAggregate;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.bargain.BargainEditor2.BargainDialog;
import com.cm55.gs.swt.bargain.BargainEditor.BargainEditorDialog;
import com.cm55.gs.swt.bargain.BargainEditor.BargainGoodsInput;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.sum.BargainAchieve.BargainAchieveWindow;
import com.cm55.gs.swt.sum.BargainAchieve.BargainAchieveInput;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 特売設定の表示と追加削除など
 */
public class BargainListPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(BargainListPanel.class);

  //////////////////////////////////////////////////////////////
  //
  // 特売設定
  //
  //////////////////////////////////////////////////////////////

  private static final int   DEFAULT_CHECK_DAYS = 60;

  /**
   * Created in initialize() from the session. Every column reads its rows from this model, so the
   * grid's row count has to be reset from size() after each add, delete or filter change.
   */
  private BargainListModel bargainModel;

  //////////////////////////////////////////////////////////////
  //
  // GUI
  //
  //////////////////////////////////////////////////////////////

  @Bound public Grid          listGrid;
  @Bound public RadioGroup    selectRadio;
  @Bound public Spinner       checkDaysSpinner;
  @Bound public Button        defaultDaysCheck;
  @Bound public Button        newButton;
  @Bound public Button        editButton;
  @Bound public Button        copyButton;
  @Bound public Button        viewButton;
  @Bound public Button        deleteButton;
  @Bound public Button        achievedButton;
  @Bound public Button        doExportButton;
  /**
   * Loads and saves ConflictSettings. It comes from session.getStore, cast to BasicStoreAccess.
   */
  protected DbUtil.BasicStoreAccess    settingsStore;

  /**
   * Holds the saved default day count. It fills the spinner at startup and is compared with the
   * spinner to set the default check box.
   */
  protected ConflictSettings           settings;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/BargainList.html");
  }

  /** コンストラクタ */
  public BargainListPanel() {

    // ボタン・アイテム
    Item buttonsItem = new ItemList(
        new ButtonItem ("newButton", "\u65b0\u898f", "newBargain"),
        new ButtonItem ("editButton", "\u7de8\u96c6", "editBargain"),
        new ButtonItem ("copyButton", "\u8907\u5199", "copyBargain"),
        new ButtonItem ("viewButton", "\u8868\u793a", "viewBargain"),
        new ButtonItem ("deleteButton", "\u524a\u9664", "deleteBargain"),
        new SpacerItem(null, ""),
        new ButtonItem ("achievedButton", "\u5b9f\u7e3e", "bargainAchieved")
    );

    // チェック・アイテム
    Item checkItem = new Layouts.CompositeItemBuilder(new LabelItem(null, "\u203b\u672c\u65e5\u4ee5\u964d\uff1d\u672c\u65e5\u3042\u308b\u3044\u306f\u5c06\u6765\u9069\u7528\u3055\u308c\u308b\u7279\u58f2\u8a2d\u5b9a"),
        new ActionItem(new ItemGroup(
        new LabelItem (null, "\u885d\u7a81\u30c1\u30a7\u30c3\u30af\u65e5\u6570"),
        new SpinnerItem ("checkDaysSpinner", "checkDaysChanged"),
        new ButtonItem2 ("defaultDaysCheck", "\u30c7\u30d5\u30a9\u30eb\u30c8", "defaultDaysChecked")
    )),new ItemGroup(
      new ButtonItem (null, "\u885d\u7a81\u30c1\u30a7\u30c3\u30af", "checkConflict")
    ));


    // フレーム
    Item gridItem = new LabeledItem(null, "\u7279\u58f2\u4e00\u89a7", new Layouts.CompositeItemBuilder(null, new Layouts.ColumnLayout(
      // 左
      new RadioOptions("selectRadio", BargainListModel.BargainFilterMode.descriptions, "radioSelection"),
      // 中
      new FieldItem ("listGrid", Grid.class),
      // 右
      checkItem
    ),
    // 下
    new Layouts.ColumnLayout(
        buttonsItem,
      null,
      new ButtonItem("doExportButton", "\uff74\uff78\uff7d\uff8e\uff9f\uff70\uff84", "doExport")
    )
    ));

    // The string names in these items, such as "newButton" for controls and "newBargain" for
    // handlers, must match the @Bound fields and @EventHandler methods of this class.
    super.panelItem = new FormItem(this,gridItem);
  }

  @Override
  protected void initialize() {
    bargainModel = new BargainListModel(session);

    // 設定
    settingsStore = (DbUtil.BasicStoreAccess) session.getStore(DbUtil.class);
    // The result is used without a null check below, because settings.checkDays is read directly.
    settings = settingsStore.getInstance(ConflictSettings.class, true);

    // リスト
    listGrid.setColumns(new Column[] {
        new TextColumn("\u6709\u52b9", "\u6709\u52b9\u3000") {
          @Override
          protected String getText(int row) {
            // Each column passes the grid's row index straight to bargainModel.getRow, so the grid
            // must never report more rows than bargainModel.size().
            return bargainModel.getRow(row).bargain.bgn_valid ? "\u25cb" : "";
          }
        },
        new TextColumn("\u4f7f\u7528", "\u4f7f\u7528\u3000") {
          @Override
          protected String getText(int row) {
            return bargainModel.getRow(row).isUsed() ? "\u25cb" : "";
          }
        },
        new TextColumn("\u672c\u65e5\u4ee5\u964d", "\u672c\u65e5\u4ee5\u964d\u3000") {
          @Override
          protected String getText(int row) {
            return bargainModel.getRow(row).isWithinSpan() ? "\u25cb" : "";
          }
        },
        new Column("\u30bf\u30a4\u30c8\u30eb", null) {
          @Override
          protected String getText(int row) {
            return bargainModel.getRow(row).bargain.bgn_title;
          }
        },
        new Column("\u671f\u9593\u30fb\u6642\u9593\u5e2f", "0000/00/00\uff5e0000/00/00\u3000\u3000\u6642\u9593\u5e2f\u6307\u5b9a\u306a\u3057") {
          @Override
          protected String getText(int row) {
            return bargainModel.getRow(row).getDateTimeSelectionText();
          }
        },
        new RightTextColumn("\uff8e\uff9f\uff72\uff9d\uff84", "\uff8e\uff9f\uff72\uff9d\uff84  ") {
          @Override
          protected String getText(int row) {
            int sale = bargainModel.getRow(row).getSaleRewards();
            // A value of 0 or 1 leaves the cell blank. For example, 3 shows as "3" followed by the
            // suffix.
            if (sale <= 1) return "";
            return sale + "\u500d";
          }
        }
    });
    listGrid.setRowSelect(true);
    // Only the row count is given to the grid. Cell text comes from the columns' getText methods
    // above.
    listGrid.setRowCount(bargainModel.size());
    listGrid.addListener(GridSelectionEvent.class, this, "bargainSelection");

    // ラジオ
    selectRadio.select(bargainModel.getFilter().ordinal());

    // チェック日数
    checkDaysSpinner.setSelection(settings.checkDays);

    // デフォルト日数
    defaultDaysCheck.setSelection(true);

    // ボタン状態
    editButton.setEnabled(false);
    // These buttons and editButton stay disabled until bargainSelection receives a row index of 0
    // or more.
    copyButton.setEnabled(false);
    viewButton.setEnabled(false);
    deleteButton.setEnabled(false);
    achievedButton.setEnabled(false);
    doExportButton.setEnabled(false);

    // 最終行までスクロールする
    if (bargainModel.size() > 0) {
      // Runs the scroll later instead of inside initialize. It puts the last row at the top, so
      // with 10 rows it shows row 9.
      MessageDialogs.invokeLater(new Runnable() {
        @Override
        public void run() {
          listGrid.showRowAtTop(bargainModel.size()-1);
        }
      });
    }
  }

  /** ラジオが選択された */
  @EventHandler
  public void radioSelection(SelectionEvent e) {
    // The filter changes how many rows the model has, so the row count is reset right after.
    bargainModel.setFilter(BargainListModel.BargainFilterMode.values()[selectRadio.getSelectionIndex()]);
    listGrid.setRowCount(bargainModel.size());
  }

  private final void doNothing() {

  }

  /** 特売設定が選択された */
  @EventHandler
  public void bargainSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected, so all six row buttons are switched together.
    boolean enabled = e.row >= 0;

    editButton.setEnabled(enabled);
    copyButton.setEnabled(enabled);
    viewButton.setEnabled(enabled);
    deleteButton.setEnabled(enabled);
    achievedButton.setEnabled(enabled);
    doExportButton.setEnabled(enabled);
  }

  /** 新規ボタンが押された */
  @EventHandler
  public void newBargain(SelectionEvent e) {
    // 特売設定ダイアログを開く
    Bargain bargain = new BargainDialog(getShell()).edit(session, null);

    // nullならキャンセル
    if (bargain == null) return;

    // モデルを再構築し追加された行を選択する
    int index = bargainModel.addRow(bargain);
    // addRow returns the index of the new record in the model. The row count grows first so that
    // this index is valid for setSelection.
    listGrid.setRowCount(bargainModel.size());
    listGrid.setSelection(index, 0);
  }

  /** 編集ボタンが押された */
  @EventHandler
  public void editBargain(SelectionEvent e) {
    // 選択を確認
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    // 編集可能性をチェック
    String err = bargainModel.getLockMessage(row);
    // getLockMessage returns null when editing is allowed. Otherwise its text is shown and the
    // record is not touched.
    if (err != null) {
      MessageDialogs.showError(getShell(), err);
      return;
    }

    // 対象のレコードを取得する
    Bargain rec = bargainModel.getRow(row).bargain;

    // 編集する
    rec = new BargainDialog(getShell()).edit(session, rec);

    // nullならキャンセル
    if (rec == null) return;

    // 選択行を再構築する
    bargainModel.getRow(row).reset(); // モデルを再読み込み
    // Only this row's cached data is reset and redrawn. The row count does not change.
    listGrid.invalidateRow(row); // ビューアレコードも再読み込み
  }

  /** 複写ボタンが押された */
  @EventHandler
  public void copyBargain(SelectionEvent e) {
    // 選択を確認
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    // コピー元を取得する
    Bargain rec = bargainModel.getRow(row).bargain;

    // 確認
    boolean yes = MessageDialogs.askConfirm(getShell(), "\u3053\u306e\u8a2d\u5b9a\u3092\u8907\u5199\u3057\u307e\u3059");
    if (yes == false) return;

    // コピーする
    Transaction savePt = session.setSavePoint();
    // commit is reached only if copy and write both succeed. rollback in finally runs on every
    // path, so an exception from write also skips the grid update below.
    try {
      // インスタンスをコピー
      rec = rec.copy(); // 別インスタンス
      rec.bgn_title += "(\u30b3\u30d4\u30fc)";
      // write(null) stores the copy as a new record, and the source row keeps its own record.
      rec.write(null);// 新規として書き込み

      savePt.commit();
    } finally {
      savePt.rollback();
    }

    // 選択行を再構築する
    int index = bargainModel.addRow(rec);
    listGrid.setRowCount(bargainModel.size());
    listGrid.setSelection(index, 0);
  }

  /** 表示ボタン */
  @EventHandler
  public void viewBargain(SelectionEvent e) {
    // 選択を確認
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    // 対象のレコードを取得する
    Bargain bargain = bargainModel.getRow(row).bargain;

    // 表示する
    new BargainEditorDialog(getShell()).loadContent(session, new BargainGoodsInput(bargain, null));
  }

  /** 削除ボタンが押された */
  @EventHandler
  public void deleteBargain(SelectionEvent e) {
    // 選択を確認
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    // 削除可能性をチェック
    String err = bargainModel.getLockMessage(row);
    if (err != null) {
      MessageDialogs.showError(getShell(), err);
      return;
    }

    // 確認
    boolean yes = MessageDialogs.askConfirm(getShell(), "\u3053\u306e\u8a2d\u5b9a\u3092\u524a\u9664\u3057\u307e\u3059");
    if (yes == false) return;

    // 削除する
    try {
      // On DbException an error is shown, but control still falls through and re-syncs the grid
      // from the model's size.
      bargainModel.delete(row);
    } catch (DbException dbr) {
      MessageDialogs.showError(getShell(), "\u524a\u9664\u3067\u304d\u307e\u305b\u3093");
    }

    // 選択行を再構築する
    listGrid.setRowCount(bargainModel.size());
    // 削除した行の位置を選択。最後の行を削除したときは前の行を選択
    if (row >= bargainModel.size()) row--;
    // The cursor stays at the same index. For example, deleting row 4 of 5 rows leaves 4 rows, so
    // row becomes 3. Emptying the list makes row -1.
    listGrid.setSelection(row, 0);
  }

  /** 特売実績ボタン */
  @EventHandler
  public void bargainAchieved(SelectionEvent e) {
    // 対象行
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    // 実績ダイアログを出す
    new BargainAchieveWindow(getShell()).loadContent(session, new BargainAchieveInput(bargainModel.getRow(row).bargain, null));
  }

  ////////////////////////////////////////////////////////////////
  //
  // 競合チェック
  //
  ////////////////////////////////////////////////////////////////

  /** 設定データ */
  @Persistent
  public static class ConflictSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    // 特売設定競合チェックの際の汎用日数カウント
    public int checkDays = DEFAULT_CHECK_DAYS;
  }

  /** スピナーが変更された */
  @EventHandler
  public void checkDaysChanged(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("checkDaysChanged");
    // The default box is ticked exactly when the spinner equals the saved value. A saved 60 with
    // the spinner at 45 clears it.
    defaultDaysCheck.setSelection(
        settings.checkDays == checkDaysSpinner.getSelection()
    );
  }

  @EventHandler
  public void defaultDaysChecked(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("defaultDaysChecked");
    // Unticking is refused: the box is forced back on and nothing is saved. A click that ticks the
    // box saves the spinner value as the new default.
    if (defaultDaysCheck.getSelection() == false) {
      defaultDaysCheck.setSelection(true);
      return;
    }

    // Keeps the old value so that a failed putInstance leaves the in-memory settings the same as
    // before.
    int oldCheckDays = settings.checkDays;
    try {
      settings.checkDays = checkDaysSpinner.getSelection();
      settingsStore.putInstance(ConflictSettings.class, settings);
    } catch (Exception ex) {
      settings.checkDays = oldCheckDays;
      // After the rollback, the box shows whether the spinner still equals the old default.
      defaultDaysCheck.setSelection(settings.checkDays == checkDaysSpinner.getSelection());
      MessageDialogs.showWarning(getShell(), "\u30c7\u30d5\u30a9\u30eb\u30c8\u65e5\u6570\u3092\u4fdd\u5b58\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\n\n" + ex);
    }
  }

  @EventHandler
  public void checkConflict(SelectionEvent e) {
    checkConflicts();
    // The result of checkConflicts is ignored here. This message appears after whatever dialogs
    // the check showed.
    MessageDialogs.showInfo((Control) getShell(), "\u885d\u7a81\u30c1\u30a7\u30c3\u30af\u7d42\u4e86");
  }


  /**
   * Builds a BargainAggregate over a DateSpan of count days starting now. Returns true when the
   * caller may go on: either no conflict was found, or there is an ordinary conflict and the user
   * declines to view it. Choosing to view an ordinary conflict, or any FATAL conflict, returns
   * false.
   */
  protected boolean checkConflicts() {
    EDate start = new EDate();
    int count = checkDaysSpinner.getSelection();
    // A negative count becomes 1. Zero passes through unchanged.
    if (count < 0) count = 1;
    BargainAggregate aggre = new BargainAggregate(session, new DateSpan(start, count));
    switch(aggre.getConflict()) {
    case CONFLICT:
      if (false == MessageDialogs.askConfirm(getShell(),
          "\u5546\u54c1\u8a2d\u5b9a\u306e\u885d\u7a81\u304c\u3042\u308a\u307e\u3059\u304c\u3001\u7121\u8996\u3067\u304d\u307e\u3059\n"
          + "\u885d\u7a81\u72b6\u614b\u3092\u8868\u793a\u3057\u307e\u3059\u304b\uff1f")) {
        // The user declined to view the conflicts, so the conflict is treated as acceptable.
        return true;
      } else {
        MessageDialogs.showInfo(getShell(), aggre.describeConflicts());
        return false;
      }
    case FATAL:
      MessageDialogs.showError(getShell(),
          "\u81f4\u547d\u7684\u306a\u5546\u54c1\u8a2d\u5b9a\u306e\u885d\u7a81\u304c\u3042\u308a\u307e\u3059\n\n" + aggre.describeConflicts()
      );
      return false;
    default:
      return true;
    }
  }

  protected boolean canClose() {
    // Every close attempt runs the full check again, so a FATAL conflict gives false each time.
    return checkConflicts();
  }

  //////////////////////////////////////////////////////////////
  //
  // エクスポート
  //
  //////////////////////////////////////////////////////////////

  /** エクスポートが呼び出された */
  @EventHandler
  public void doExport(SelectionEvent e) {
    // 対象行取得
    int row = listGrid.getSelectedRow();
    // Unlike the other row handlers, this one shows an error when nothing is selected instead of
    // returning silently.
    if (row < 0) {
      MessageDialogs.showError(getShell(), "\u30c7\u30fc\u30bf\u304c\u3042\u308a\u307e\u305b\u3093");
      return;
    }

    // 対象を取得
    Bargain bargain = bargainModel.getRow(row).bargain;

    // エクスポートする
    ExportDialog<BargainExporter, Bargain> dialog = new ExportDialog<>(getShell(), new GoodsExportPanel<>());
    // Only the selected Bargain is passed, with BargainExporter as the exporter class and a
    // GoodsExportPanel in the dialog.
    dialog.exportData(session, BargainExporter.class, bargain);
  }

  //////////////////////////////////////////////////////////////
  //
  // ダイアログ
  //
  //////////////////////////////////////////////////////////////

  /** ダイアログ */
  public static class BargainListWindow extends BasePanel.AbstractPanelDialog<BargainListPanel> {

    public BargainListWindow(Control parentControl) {
      super(parentControl, "\u7279\u58f2\u8a2d\u5b9a\u4e00\u89a7", new BargainListPanel());
    }

    @Override
    protected boolean canClose() {
      // Passes the decision to the panel's conflict check.
      return panel.canClose();
    }

    @Override
    protected void onClose() {
      // Shows the same information message every time the window closes, whether or not anything
      // was changed.
      MessageDialogs.showInfo((Control) getShell(),
        "\u7279\u58f2\u8a2d\u5b9a\u3092\u5909\u66f4\u3057\u305f\u5834\u5408\u306b\u306f\u3001\u30ec\u30b8\u30b9\u30bf\u30fc\u3092\u518d\u8d77\u52d5\uff08\u9589\u3058\u3066\u304b\u3089\u958b\u304f\uff09\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n"
        + "\u30ec\u30b8\u30b9\u30bf\u30fc\u3092\u958b\u3044\u305f\u307e\u307e\u3067\u306f\u3001\u8a2d\u5b9a\u306f\u53cd\u6620\u3055\u308c\u307e\u305b\u3093\u3002"
      );
    }
  }

}
