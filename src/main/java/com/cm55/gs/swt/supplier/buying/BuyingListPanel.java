/*
 * Lists the selected supplier's purchase slots in a grid and launches the dialogs that view,
 * create, edit, print and delete purchases or show orders and goods. BuyingListModel holds the
 * rows. The supplier, display-type, sort and day-count controls each push a setting into the model
 * and then call reset. reset resizes and repaints the grid, keeps the selection in range and
 * re-runs slotSelection to enable the buttons for that row. Each create or edit action opens a
 * session save point and passes an AbstractBuyingGroup variant to editModel, then commits only
 * when the editor reports success.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.gs.bl.supplier.BuyingListModel;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsListInfoPanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2;
import com.cm55.gs.swt.supplier.returns.ReturnShippingDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.SingleItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Numbers;
import com.cm55.util.Persistent;
import com.cm55.util.StringUtil;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 仕入入力パネル
 * 
 * 仕入先の選択、仕入エントリ入力・編集・削除を行う。
 *
 */
public class BuyingListPanel extends BasePanel {

  /**
   * Used only at trace level, and every call is guarded by isTraceEnabled, so the message strings
   * are built only when tracing is on.
   */
  private static final Logger log = LoggerFactory.getLogger(BuyingListPanel.class);
  /**
   * Starting value of Default.dayCount, so a Default that was never changed shows 30 days.
   */
  private static final int defaultDayCount = 30;
  /**
   * Upper bound that initialize puts on the day-count spinner.
   */
  private static final int maxDayCount = 999;

  @Override
  protected HelpLauncher getHelp() {return new HelpLauncher("window/buying/BuyingList.html");}

  // ----------------------------------------------------------------
  // インスタンス制御
  // ----------------------------------------------------------------

  /**
   * コンストラクタ
   */
  public BuyingListPanel() {
    // 仕入先パネル
    supplierPanel = new SupplierSelectPanel();
    // Built before the form because its panel item is placed in the left column below; initialize
    // later subscribes to its supplier selection events.
    addChildren(supplierPanel);

    // 表示種別
    Item typeItem =
        new LabeledItem(null, "表示",
            new RadioOptions("typeRadios", BuyingListModel.DisplayType.labels, "typeSelection"));

    // ソート
    Item sortItem = new LabeledItem(null, "ソート", new RadioOptions("sortRadios",
        BuyingListModel.SortOrder.labels, "sortSelection"));

    // 処理日数
    Item dayCountItem = new LabeledItem(null, "仕入れ処理表示日数",
        new Layouts.CompositeItemBuilder(null,
            new SpinnerItem("dayCountSpinner", "dayCountChanged"),
            new ButtonItem2("dayCountDefault", "デフォルト", "dayCountChecked")));

    // Display type, sort order and day count are grouped into one composite, which sits under the
    // supplier in the left column.
    Item typeAndDaysItem = new Layouts.CompositeItemBuilder(typeItem, sortItem, dayCountItem);

    // １段目のボタンセット
    Item orderButtons =
        new LabeledItem(null, "発注書", new ButtonItem("showOrderButton", "表示・編集",
            "showOrder"));

    // In each ButtonItem the first string matches a @Bound Button field here and the last matches
    // an @EventHandler method, e.g. "deductionOnlyButton" and deductionOnly, so rename both
    // together. The two associated buttons depend on the selected row; the others need only a
    // selected supplier.
    Item newButtons =
        new LabeledItem(null, "新規仕入", new ItemGroup(new Item[] {
            // 通常
            new ButtonItem("assocOrderBuyingButton", "発注済仕入", "assocOrderBuying"),
            new ButtonItem("newOrderBuyingButton", "発注無仕入", "newOrderBuying"),
            new ButtonItem("deductionOnlyButton", "値引伝票", "deductionOnly"),
            // 返品
            new ButtonItem("assocReturnBuyingButton", "申請済返品", "assocReturnBuying"),
            new ButtonItem("newReturnBuyingButton", "申請無返品", "newReturnBuying"),
            // 共通
            new ButtonItem("goodsDeductionButton", "指定値引", "goodsDeduction"), }));

    // All four act on the selected grid row, and slotSelection enables them only when that row has
    // a buying group.
    Item editButtons =
        new LabeledItem(null, "編集・削除", new ItemGroup(new Item[] {
            new ButtonItem("viewBuyingButton", "仕入表示(&V)", "viewBuying"),
            new ButtonItem("editBuyingButton", "仕入編集(&E)", "editBuying"),
            new ButtonItem("deleteBuyingButton", "仕入削除(&D)", "deleteBuying"),
            new ButtonItem("printBuyingButton", "仕入印刷(&P)", "printBuying"), }));

    // The null name means no field is bound to this button; it only triggers goodsInfo.
    Item goodsButtons =
        new LabeledItem(null, "商品情報",
            new ButtonItem(null, "商品情報", "goodsInfo"));

    // The edit buttons and the goods-info button are nested in their own composite so they stay
    // together after the other two groups.
    Item buttonsItem =
        new Layouts.CompositeItemBuilder(orderButtons, newButtons,
            new Layouts.CompositeItemBuilder(null, editButtons, goodsButtons));

    // Left column: the supplier and the conditions. Then the slot grid, created for the slotGrid
    // field. Then the whole button block on one line.
    panelItem = new FormItem(this,
        // ２つのカラム
        new Layouts.ColumnLayout(new ItemList(new Item[] {
            // 仕入先パネル
            new LabeledItem(null, "仕入先", supplierPanel.getPanelItem()),
            // 選択条件, 処理日数
            typeAndDaysItem, }),
            // 仕入エントリグリッド
            new FieldItem("slotGrid", Grid.class),
            // ボタンアイテム
            new SingleItem(buttonsItem)));
  }

  // ----------------------------------------------------------------
  // AbstractPanelDialog
  // ----------------------------------------------------------------

  public static class BuyingListPanelWindow
    extends BasePanel.AbstractPanelDialog<BuyingListPanel> {

    public BuyingListPanelWindow(Control parentControl) {
      // Each window builds its own new panel, so panels and their models are never shared between
      // windows.
      super(parentControl, "仕入履歴・入力", new BuyingListPanel());
    }
  }

  // ----------------------------------------------------------------
  // 状態
  // ----------------------------------------------------------------

  private SupplierSelectPanel supplierPanel;

  /**
   * The selected index of typeRadios is used as a DisplayType ordinal and that of sortRadios as a
   * SortOrder ordinal, so the label order must match the enum order.
   */
  @Bound
  public RadioGroup typeRadios, sortRadios;

  /**
   * Grid row n shows buyingModel slot n; the row count is always reset from buyingModel.size().
   */
  @Bound
  public Grid slotGrid;

  /**
   * These start disabled in initialize and are then switched by slotSelection according to the
   * selected row.
   */
  @Bound
  public Button showOrderButton, viewBuyingButton, editBuyingButton,
      deleteBuyingButton, printBuyingButton, assocOrderBuyingButton,
      newOrderBuyingButton;

  /**
   * Every use is guarded by a null check, so the panel works whether or not this field is bound.
   */
  @Bound
  public Button importBuyingButton;

  /**
   * Enabled whenever a supplier is selected.
   */
  @Bound
  public Button deductionOnlyButton;

  /**
   * assocReturnBuyingButton follows the selected row, while the other two follow the supplier
   * selection.
   */
  @Bound
  public Button assocReturnBuyingButton, newReturnBuyingButton, goodsDeductionButton;

  /**
   * Number of days of buying history the model shows, limited to maxDayCount.
   */
  @Bound
  public Spinner dayCountSpinner;

  /**
   * Its selected state shows whether the spinner value equals the saved default, and pressing it
   * saves the spinner value as the new default.
   */
  @Bound
  public Button dayCountDefault;

  // データベース
  private BuyingListModel buyingModel;
  /**
   * Taken from the session in initialize and used to load and save the Default settings.
   */
  private DbUtil.BasicStoreAccess database;
  /**
   * The persisted default day count; only dayCountChecked changes it.
   */
  private Default settings;

  // ================================================================
  //
  // 初期化
  //
  // ================================================================

  @Override
  protected void initialize() {

    // The cast is needed for getInstance and putInstance on the settings store.
    database = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);

    // Loads the stored Default settings; a new Default carries defaultDayCount.
    settings = database.getInstance(Default.class, true);

    // 日数デフォルトスピナー
    dayCountSpinner.setMaximum(maxDayCount);
    // Spinner and checkbox start from the saved value, so the checkbox is checked because the two
    // are equal.
    dayCountSpinner.setSelection(settings.dayCount);
    dayCountDefault.setSelection(true);


    // 表示種別
    BuyingListModel.DisplayType type =
        BuyingListModel.DisplayType.ORDER_ONLY;

    // モデルを作成する
    buyingModel = new BuyingListModel(session);
    // The model starts with ORDER_ONLY and the saved day count; the typeRadios selection below
    // uses the same type so the radios and the model agree.
    buyingModel.setDisplayType(type);
    buyingModel.setDayCount(settings.dayCount);

    // 仕入先パネルにリスナを登録
    supplierPanel.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this,
        "supplierSelection");

    // ラジオボタン
    typeRadios.select(type.ordinal());
    // The sort radio mirrors the model's own initial sort order rather than a fixed index.
    sortRadios.select(buyingModel.getSortOrder().ordinal());

    // ボタン制御
    showOrderButton.setEnabled(false);
    // Every action button starts disabled; supplierSelection turns on the supplier-level ones and
    // slotSelection the row-level ones.
    viewBuyingButton.setEnabled(false);
    editBuyingButton.setEnabled(false);
    deleteBuyingButton.setEnabled(false);
    printBuyingButton.setEnabled(false);
    assocOrderBuyingButton.setEnabled(false);
    newOrderBuyingButton.setEnabled(false);
    if (importBuyingButton != null) importBuyingButton.setEnabled(false);

    deductionOnlyButton.setEnabled(false);
    assocReturnBuyingButton.setEnabled(false);
    newReturnBuyingButton.setEnabled(false);
    goodsDeductionButton.setEnabled(false);

    slotGrid.setRowSelect(true);

    // Cells are produced on demand per row through buyingModel.getSlot(row). Each column except
    // supplier name returns a placeholder when the slot has no order group or no buying group.
    slotGrid.setColumns(new GridControl.Column[] {
        // 仕入先
        new GridControl.Column("仕入先", "仕入先仕入先") {
          protected String getText(int row) {
            // Assumes every slot has a supplier; this column has no null branch.
            return buyingModel.getSlot(row).getSupplier().getName();
          }
        },
        // 発注
        new GridControl.RightTextColumn("発注番号", "01234567") {
          protected String getText(int row) {
            OrderGroup orderGroup = getOrderGroup(row);
            // Slots without an order group show dashes instead of an order number.
            if (orderGroup == null) return "----";
            return "" + orderGroup.sgr_serial;
          }

          protected Color getForeground(int row) {
            OrderGroup orderGroup = getOrderGroup(row);
            if (orderGroup == null) return null;
            // An order with a return reason is drawn in the alert colour, marking return requests.
            if (orderGroup.getSuppOrder().sor_return_reason_id != null)
              return Colors.ALERT;
            return null;
          }
        },
        // 予約
        new GridControl.TextColumn("予約", "予約 ") {
          protected String getText(int row) {
            BuyingListModel.Slot slot = buyingModel.getSlot(row);
            OrderGroup orderGroup = slot.getOrderGroup();
            // "--" means the row has no order; otherwise a circle marks a reserved slot and a
            // blank marks an unreserved one.
            if (orderGroup == null) return "--";
            return slot.isReserved() ? "○" : "";
          }
        },
        // 仕完
        new GridControl.TextColumn("仕完", "仕完＊") {
          protected String getText(int row) {
            OrderGroup orderGroup = getOrderGroup(row);
            if (orderGroup == null) return "----";
            // Shows the description of the order's buying completion status.
            return "" + orderGroup.getCompletionStatus().desc;
          }
        },
        // 納品日
        new GridControl.Column("納品日", "1111/11/11**") {
          protected String getText(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            // Rows with only an order and no buying group leave every buying column blank.
            if (buyingGroup == null) return "";
            return "" + buyingGroup.sbp_delivery_date;
          }
        },
        // 納品番号
        new GridControl.RightTextColumn("納品番号", "012345678901") {
          protected String getText(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            if (buyingGroup == null) return "";
            return buyingGroup.sbp_delivery_number;
          }
        },
        // 処理日
        new GridControl.Column("仕入処理日", "1111/11/11**") {
          protected String getText(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            if (buyingGroup == null) return "";
            // The processing date comes from the buying group's trace record, not from the
            // delivery or charged date.
            return buyingGroup.getTrace().trc_date.toString();
          }
        },
        // 仕入番号
        new GridControl.RightTextColumn("仕入番号", "01234567") {
          protected String getText(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            if (buyingGroup == null) return "";
            return "" + buyingGroup.sbp_serial;
          }
        },
        // 仕入スタッフ
        new GridControl.Column("仕入スタッフ", "仕入スタッフ＊＊") {
          protected String getText(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            if (buyingGroup == null) return "";
            // The staff name is the person recorded on the trace of the buying group.
            return "" + buyingGroup.getTrace().getPerson().psn_name;
          }
        },
        // 計上日
        new GridControl.Column("計上日", "1111/11/11**") {
          protected String getText(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            if (buyingGroup == null) return "";
            return "" + buyingGroup.sbp_charged_date;
          }
        },
        // 総額
        new GridControl.RightTextColumn("総額", "0123456789") {
          public Color getForeground(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            if (buyingGroup == null) return null;
            // Reverse groups, such as returns, are drawn in the alert colour to match the negated
            // total.
            if (buyingGroup.isReverse()) return Colors.ALERT;
            return null;
          }

          protected String getText(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            if (buyingGroup == null) return "";
            // The stored total is converted to an int and negated for reverse groups: a stored
            // 1200 on a reverse group shows as the formatted value of -1200.
            int price = buyingGroup.sbp_total_price.toInteger();
            if (buyingGroup.isReverse()) price = -price;
            return "" +
                Numbers.toString(price);
          }
        },
        // (経費分)
        new GridControl.RightTextColumn("(経費分)", "(経費額)＊") {
          protected String getText(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            if (buyingGroup == null) return "";
            // Business-expense part of the purchase, shown in brackets in the header.
            return buyingGroup.sbp_biz_expense.toString();
          }
        },
        // 値引
        new GridControl.RightTextColumn("値引", "123456789") {
          protected String getText(int row) {
            BuyingGroup buyingGroup = getBuyingGroup(row);
            if (buyingGroup == null) return "---";
            // "---" means no buying group, a blank means no deduction record, and otherwise the
            // deduction amount is shown.
            if (buyingGroup.sbp_deduction_id == null) return "";
            return buyingGroup.getDeduction().sdd_deduction.toString();
          }

          protected Color getForeground(int row) {
            // The alert colour is used for every row; empty cells simply show nothing.
            return Colors.ALERT;
          }
        },
        // 備考
        new GridControl.Column("備考", null) {
          protected String getText(int row) {
            BuyingGroup bg = getBuyingGroup(row);
            if (bg == null) return "";
            // Remarks may have several lines; singleLine flattens them so the cell holds one line.
            if (bg.sbp_remarks != null) return StringUtil.singleLine(bg.sbp_remarks);
            return "";
          }
        },
        // 入荷
        new GridControl.TextColumn("入荷", "入荷＊") {
          public String getText(int row) {
            BuyingGroup bg = getBuyingGroup(row);
            if (bg == null) return "---";
            // Description of the incoming status of the goods in this buying group.
            return bg.getIncomingCompleted().desc;
          }
        },
        // 被請求
        new GridControl.TextColumn("被請求", "被請求＊") {
          public String getText(int row) {
            BuyingGroup bg = getBuyingGroup(row);
            if (bg == null) return "";
            // Cash purchases show a fixed marker instead of the debt status.
            if (bg.sbp_cash_purchase) return "(現金)";
            return bg.getDebtCompleted().desc;
          }
        }, });

    // Row selection changes are routed to slotSelection, which switches the row-level buttons.
    slotGrid.addListener(GridEvents.GridSelectionEvent.class, this, "slotSelection");

    // 仕入エントリ一覧
    int count = buyingModel.size();
    // Fills the grid with the slots loaded for the initial settings.
    slotGrid.setRowCount(count);

    // With zero rows nothing is selected and the row-level buttons keep their initial disabled
    // state.
    if (count > 0)
      slotGrid.setSelection(0, 0);

  }

  // ================================================================
  //
  // 仕入先パネル関連
  //
  // ================================================================

  /** 仕入先選択イベントハンドラ */
  @EventHandler
  public void supplierSelection(SupplierSelectPanel.SelectedSupplierHolder e) {
    // A null supplier disables these supplier-level buttons and a non-null one enables them.
    deductionOnlyButton.setEnabled(e.supplier != null);
    newOrderBuyingButton.setEnabled(e.supplier != null);
    if (importBuyingButton != null) importBuyingButton.setEnabled(e.supplier != null);
    newReturnBuyingButton.setEnabled(e.supplier != null);
    goodsDeductionButton.setEnabled(e.supplier != null);

    // Narrows the model to the chosen supplier, then reset reloads the grid and the row buttons.
    buyingModel.setSupplier(e.supplier);
    reset();
  }


  /**
   * 種別変更
   */
  @EventHandler
  public void typeSelection(SelectionEvent e) {
    // Converts the radio index to an enum through values(), so radio 1 selects the second
    // DisplayType.
    buyingModel.setDisplayType(BuyingListModel.DisplayType.values()[typeRadios.getSelectionIndex()]);
    reset();
  }

  /**
   * ソート変更
   */
  @EventHandler
  public void sortSelection(SelectionEvent e) {
    // Same index-to-enum mapping as typeSelection, using SortOrder.
    buyingModel.setSortOrder(BuyingListModel.SortOrder.values()[sortRadios.getSelectionIndex()]);
    reset();
  }

  // ================================================================
  //
  // 仕入処理日、仕入処理日数
  //
  // ================================================================

  /**
   * 選択日数変更イベントが発生した
   */
  @EventHandler
  public void dayCountChanged(SelectionEvent e) {
    // The new count is applied to the model right away but not saved; the default checkbox is
    // recomputed, e.g. spinner 45 against a saved 30 leaves it unchecked.
    int dayCount = dayCountSpinner.getSelection();
    buyingModel.setDayCount(dayCount);
    dayCountDefault.setSelection(settings.dayCount == dayCount);
    reset();
  }

  /**
   * チェックイベントが発生した
   */
  @EventHandler
  public void dayCountChecked(SelectionEvent e) {
    // Keeps the previous default so the in-memory settings can be restored if saving fails.
    int oldDayCount = settings.dayCount;
    try {
      settings.dayCount = dayCountSpinner.getSelection();
      // Writes the settings with the spinner value as the new default day count.
      database.putInstance(Default.class, settings);
    } catch (Exception e1) {
      // On failure the old value is restored and the checkbox recomputed against it, e.g. saved 30
      // and spinner 45 leave it unchecked, and the error is shown.
      settings.dayCount = oldDayCount;
      dayCountDefault.setSelection(settings.dayCount == dayCountSpinner.getSelection());
      MessageDialogs.showWarning(getShell(), "デフォルト日数を保存できませんでした\n\n" + e1);
    }
  }

  /**
   * 最新の状態に更新する
   */
  protected void reset() {

    // とりあえず現在選択されているインデックスを記憶
    int selectRow = slotGrid.getSelectedRow();
    // No selection is treated as row 0, so after a reload the first row gets selected.
    if (selectRow < 0) selectRow = 0;

    // スロット数を取得
    int count = buyingModel.size();
    if (log.isTraceEnabled()) log.trace("reset " + count);

    // グリッドを更新
    slotGrid.setRowCount(count);
    // Repaints so cells whose slot contents changed are updated even when the row count is the
    // same.
    slotGrid.redraw();

    // 仕入エントリ選択状態を更新する
    selectRow = Math.min(count - 1, selectRow);
    // Clamps the old row to the new size: row 5 with 3 slots becomes row 2, and with 0 slots the
    // value becomes -1.
    slotGrid.setSelection(selectRow, 0);
    // Called directly with null, which slotSelection never reads, so the buttons match the new
    // selection.
    slotSelection(null);
  }

  // ================================================================
  //
  // 仕入エントリ関連
  //
  // ================================================================

  /**
   * 仕入表スロットが選択された
   * 
   * @param e
   */
  @EventHandler
  public void slotSelection(GridEvents.GridSelectionEvent e) {

    int row = slotGrid.getSelectedRow();
    if (log.isTraceEnabled()) log.trace("slotSelection " + row);
    // With no selected row every row-level button is disabled; the supplier-level buttons are left
    // as they are.
    if (row < 0) {
      showOrderButton.setEnabled(false);
      viewBuyingButton.setEnabled(false);
      editBuyingButton.setEnabled(false);
      printBuyingButton.setEnabled(false);
      deleteBuyingButton.setEnabled(false);
      assocOrderBuyingButton.setEnabled(false);
      assocReturnBuyingButton.setEnabled(false);
      return;
    }

    BuyingListModel.Slot slot = buyingModel.getSlot(row);
    OrderGroup orderGroup = slot.getOrderGroup();
    BuyingGroup buyingGroup = slot.getBuyingGroup();

    // The order button needs an order group, and the four edit buttons need a buying group.
    showOrderButton.setEnabled(orderGroup != null);

    viewBuyingButton.setEnabled(buyingGroup != null);
    editBuyingButton.setEnabled(buyingGroup != null);
    printBuyingButton.setEnabled(buyingGroup != null);
    deleteBuyingButton.setEnabled(buyingGroup != null);

    // The two associated buttons are enabled only on an order row with no buying recorded yet, and
    // then exactly one of them, chosen by whether the order has a return reason.
    if (orderGroup != null) {
      // 発注がある場合
      if (buyingGroup == null) {
        // 仕入が記録されていない発注行では、返品かどうかに応じて
        // どちらかのみ有効
        boolean rtn = orderGroup.getSuppOrder().sor_return_reason_id != null;
        assocOrderBuyingButton.setEnabled(!rtn);
        assocReturnBuyingButton.setEnabled(rtn);
      } else {
        assocOrderBuyingButton.setEnabled(false);
        assocReturnBuyingButton.setEnabled(false);
      }
    } else {
      // 発注がない場合
      assocOrderBuyingButton.setEnabled(false);
      assocReturnBuyingButton.setEnabled(false);
    }
  }

  /**
   * 仕入エントリが選択されているインデックスを取得する
   * 
   * @return
   */
  public int getSelectionIndex() {
    // Returns the grid's selected row; the handlers here treat a negative value as no selection.
    return slotGrid.getSelectedRow();
  }

  // ****************************************************************
  //
  // 表示
  //
  // ****************************************************************

  /**
   * 発注を表示する
   * 
   * @param e
   */
  @EventHandler
  public void showOrder(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    BuyingListModel.Slot slot = buyingModel.getSlot(row);
    OrderGroup orderGroup = slot.getOrderGroup();
    if (orderGroup == null) return;
    // A non-null result from synchronize(null) is treated as the order being locked, and its text
    // is shown as the warning.
    Object locked = orderGroup.getSuppOrder().synchronize(null);
    if (locked != null) {
      MessageDialogs.showWarning(getShell(), locked.toString());
      return;
    }
    SupplierOrderPanel2.SupplierOrderDialog d = new SupplierOrderPanel2.SupplierOrderDialog(getShell());
    // Opens the supplier order dialog on the selected order group.
    d.showGroup(session, orderGroup);
  }

  // ****************************************************************
  //
  // 表示
  //
  // ****************************************************************

  /**
   * スロットの仕入表示
   * 
   * @param e
   */
  @EventHandler
  public void viewBuying(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    BuyingListModel.Slot slot = buyingModel.getSlot(row);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    OrderGroup orderGroup = slot.getOrderGroup();
    // Opens a ViewDialog on the existing buying group without a save point, so nothing is
    // committed here.
    new BuyingGoodsTable.ViewDialog(getShell()).open(session, new AbstractBuyingGroup.ExistingBuyingGroup(buyingGroup));
  }

  // ****************************************************************
  //
  // 編集
  //
  // ****************************************************************

  /**
   * 仕入を編集する
   * 
   * @param e
   */
  @EventHandler
  public void editBuying(SelectionEvent e) {

    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    BuyingListModel.Slot slot = buyingModel.getSlot(row);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    OrderGroup orderGroup = slot.getOrderGroup();

    // 発注にもとづく編集であるかもしれない。
    if (orderGroup != null) {
      // A lock check is needed only when the purchase was entered against an order.
      if (!checkOrderUnlocked(orderGroup)) return;
    }

    // Every change made by the editor falls under this save point. commit is reached only when
    // editModel returns true; on a false return or an exception the finally block rolls back.
    Transaction savePt = session.setSavePoint();
    try {
      if (!editModel(new AbstractBuyingGroup.ExistingBuyingGroup(buyingGroup))) return; // 編集しない or 失敗
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  // ****************************************************************
  //
  // 印刷
  //
  // ****************************************************************

  /**
   * 仕入印刷イベント
   * 
   * @param e
   */
  @EventHandler
  public void printBuying(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    BuyingListModel.Slot slot = buyingModel.getSlot(row);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    // Rows with only an order have nothing to print.
    if (buyingGroup == null) return;
    // Prints the check sheet for the selected buying group through the printer dialog on this
    // shell.
    BuyingCheckPrinter printer = new BuyingCheckPrinter(buyingGroup);
    printer.printCheck(getShell());
  }

  // ****************************************************************
  //
  // 削除
  //
  // ****************************************************************

  /**
   * 仕入を削除する
   * 
   * @param e
   */
  @EventHandler
  public void deleteBuying(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    BuyingListModel.Slot slot = buyingModel.getSlot(row);

    BuyingGroup buyingGroup = slot.getBuyingGroup();
    if (buyingGroup == null) return;

    if (log.isTraceEnabled()) log.trace("deleteBuying " + buyingGroup.getIncomingCompleted() + "," +
        buyingGroup.getDebtCompleted());

    // 入荷や請求登録済みは削除しない
    if (buyingGroup.getIncomingCompleted().someCompleted || buyingGroup.getDebtCompleted().someCompleted) {
      // Deletion is refused when either the incoming or the debt status reports any completed
      // part.
      MessageDialogs.showWarning(getShell(),
          "一部または全部が入荷もしくは請求済みです。削除できません");
      return;
    }

    // A buying group without an order gives null here, and checkOrderUnlocked lets null pass.
    OrderGroup orderGroup = slot.getOrderGroup();
    if (!checkOrderUnlocked(orderGroup)) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), "この仕入を削除しますか？");
    if (!yes) return;

    // The delete and the order status recalculation share one save point, so neither is kept if
    // the other throws.
    Transaction savePt = session.setSavePoint();

    try {
      // 仕入商品明細ごと削除する。
      buyingGroup.apply(null);

      // 発注を仕入未に
      if (orderGroup != null) orderGroup.recalcStatus();
      // recalcStatus runs after the delete so the order's completion status reflects that the
      // buying group is gone.
      savePt.commit();
    } finally {
      savePt.rollback();
    }

    // 表示を最新に
    buyingModel.reset();
    // The model is reloaded from the database first, then the grid is resized and the selection
    // clamped.
    reset();
  }

  // ****************************************************************
  //
  // 発注済み仕入入力
  //
  // ****************************************************************
  @EventHandler
  public void assocOrderBuying(SelectionEvent e) {
    int index = slotGrid.getSelectedRow();

    // Repeats the row-type check even though slotSelection already gates the button, and warns
    // instead of silently returning.
    if (index < 0 || buyingModel.getSlot(index).getType() != BuyingListModel.DisplayType.ORDER_ONLY) {
      MessageDialogs.showWarning(getShell(), BuyingListModel.DisplayType.ORDER_ONLY.desc
          + "行を選択してください");
      return;
    }

    BuyingListModel.Slot slot = buyingModel.getSlot(index);
    OrderGroup orderGroup = slot.getOrderGroup();

    // Stops before the save point if the order record is locked.
    if (!checkOrderUnlocked(orderGroup)) return;

    Transaction savePt = session.setSavePoint();
    try {
      // PlainOrderBuyingGroup builds a new purchase from the selected order.
      if (!editModel(new AbstractBuyingGroup.PlainOrderBuyingGroup(orderGroup))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  // ****************************************************************
  //
  // 発注なし仕入
  //
  // ****************************************************************

  /**
   * 発注なしで仕入れる
   * 
   * @param e
   */
  @EventHandler
  public void newOrderBuying(SelectionEvent e) {
    Supplier supplier = supplierPanel.getSupplier();
    // Needs a selected supplier, since the new group is built for that supplier alone.
    if (supplier == null) return;
    Transaction savePt = session.setSavePoint();
    try {
      // UnbuyingBuyingGroup creates a purchase with no order behind it.
      if (!editModel(new AbstractBuyingGroup.UnbuyingBuyingGroup(supplier))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  // ****************************************************************
  //
  // インポート
  //
  // ****************************************************************

  /**
   * インポート（テスト中のため確認のみ）
   * @param e
   */
  @EventHandler
  public void importBuying(SelectionEvent e) {
    Supplier supplier = supplierPanel.getSupplier();
    if (supplier == null) return;
    
    MessageDialogs.askConfirm(getShell(), "この機能はテスト中です\n実行しますか？");
  }
  
  
  
  // ****************************************************************
  //
  // 単独値引伝票入力
  //
  // ****************************************************************

  /**
   * 単独値引伝票入力
   * 
   * @param e
   */
  @EventHandler
  public void deductionOnly(SelectionEvent e) {
    Supplier supplier = supplierPanel.getSupplier();
    // Needs a selected supplier for the stand-alone deduction slip.
    if (supplier == null) return;
    Transaction savePt = session.setSavePoint();
    try {
      // TotalDeductionBuyingGroup builds a deduction-only slip for the supplier.
      if (!editModel(new AbstractBuyingGroup.TotalDeductionBuyingGroup(supplier))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  // ****************************************************************
  //
  // 発注済み返品入力
  //
  // ****************************************************************

  /**
   * 発注済返品入力
   * 
   * @param e
   */
  @EventHandler
  public void assocReturnBuying(SelectionEvent e) {
    int index = slotGrid.getSelectedRow();

    // Same row-type check as assocOrderBuying, because this action also needs an order-only row.
    if (index < 0 || buyingModel.getSlot(index).getType() != BuyingListModel.DisplayType.ORDER_ONLY) {
      MessageDialogs.showWarning(getShell(), BuyingListModel.DisplayType.ORDER_ONLY.desc
          + "行を選択してください");
      return;
    }

    BuyingListModel.Slot slot = buyingModel.getSlot(index);
    OrderGroup orderGroup = slot.getOrderGroup();

    if (!checkOrderUnlocked(orderGroup)) return;

    Transaction savePt = session.setSavePoint();
    try {
      // ReturnOrderBuyingGroup builds a return from the selected return-request order.
      if (!editModel(new AbstractBuyingGroup.ReturnOrderBuyingGroup(orderGroup))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  // ****************************************************************
  //
  // 発注なし返品入力
  //
  // ****************************************************************

  /**
   * 発注なし返品入力
   * 
   * @param e
   */
  @EventHandler
  public void newReturnBuying(SelectionEvent e) {
    Supplier supplier = supplierPanel.getSupplier();
    // A return without a request still needs the selected supplier.
    if (supplier == null) return;
    Transaction savePt = session.setSavePoint();
    try {
      // ReturnBuyingGroup creates a return with no order behind it.
      if (!editModel(new AbstractBuyingGroup.ReturnBuyingGroup(supplier))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  // ****************************************************************
  //
  // 商品指定値引
  //
  // ****************************************************************

  /**
   * 商品別値引編集を行う
   * 
   * @param e
   */
  @EventHandler
  public void goodsDeduction(SelectionEvent e) {
    Supplier supplier = supplierPanel.getSupplier();
    // Goods deductions are made per supplier, so a supplier must be selected.
    if (supplier == null) return;
    Transaction savePt = session.setSavePoint();
    try {
      // EachDeductionBuyingGroup is the per-goods deduction form of a buying group.
      if (!editModel(new AbstractBuyingGroup.EachDeductionBuyingGroup(supplier))) return;
      savePt.commit();
    } finally {
      savePt.rollback();
    }
  }

  // ****************************************************************
  //
  // 編集処理
  //
  // ****************************************************************

  /**
   * モデルを編集する
   * 
   * @param model
   */
  protected boolean editModel(AbstractBuyingGroup model) {
    // Logs the model and its buying group description only when tracing is on.
    if (log.isTraceEnabled()) {
      log.trace("editModel " + model);
      log.trace("  " + model.getBuyingGroup().describe());
    }
    BuyingGroup buyingGroup = model.getBuyingGroup();
    // Locks the buying record before editing; if locking fails the caller's save point is rolled
    // back.
    if (!AccessChecker.lockRecord(getShell(), buyingGroup))
      return false;

    BuyingGoodsTable.Editor editor = new BuyingGoodsTable.Editor(getShell());
    // A false result from the editor returns without reloading, so the grid keeps showing the
    // current data.
    if (!editor.edit(session, model))
      return false;
    
    // Reloads the model from the database so new or edited slots appear, then reset resizes the
    // grid and updates the buttons.
    buyingModel.reset(); // データベースからやり直し
    reset();
    return true;
  }

  protected boolean checkOrderUnlocked(OrderGroup orderGroup) {
    // Actions without an order need no lock check, so null counts as unlocked.
    if (orderGroup == null) return true;

    SupplierOrder suppOrder = orderGroup.getSuppOrder();
    // A non-null result means the order is locked; it is shown under a fixed heading and the
    // action is stopped.
    Object locked = suppOrder.synchronize(null);
    if (locked != null) {
      MessageDialogs.showWarning(getShell(), "発注レコードがロックされています\n\n"
          + locked);
      return false;
    }
    return true;
  }

  public void returnShipping(SelectionEvent e) {
    int row = slotGrid.getSelectedRow();
    if (row < 0) return;
    BuyingListModel.Slot slot = buyingModel.getSlot(row);
    //仕入レコード
    BuyingGroup returnGroup = slot.getBuyingGroup();
    // Only buying groups of kind RETURN lead to the return shipping dialog.
    if (returnGroup.getBuyingType() != BuyingGroup.GroupKind.RETURN) return;

    ReturnShippingDialog.DialogHost d = new ReturnShippingDialog.DialogHost(getShell());
    
    // The dialog runs against the session with the selected return group.
    d.executeWith(session, returnGroup);

  }

  /**
   * Set while the goods info frame is open, so goodsInfo opens at most one frame at a time.
   */
  private boolean goodsInfoOpen;

  /**
   * 商品情報の表示
   * 
   * @param e
   */
  @EventHandler
  public void goodsInfo(SelectionEvent e) {
    if (goodsInfoOpen) return;
    GoodsListInfoPanel.GoodsListFrame d = new GoodsListInfoPanel.GoodsListFrame(getShell()) {
      @Override
      protected void onClose() {
        super.onClose();
        // Clears the flag when the frame closes so it can be opened again.
        goodsInfoOpen = false;
      }
    };
    d.open(session);
    // The frame receives the same session as this panel.
    goodsInfoOpen = true;
  }

  /**
   * 指定された行にある発注レコードを取得する。発注レコードがない場合はnull
   * 
   * @param row
   * @return
   */
  private OrderGroup getOrderGroup(int row) {

    // Helper for the grid columns: returns the slot's order group, or null when the row has no
    // order.
    BuyingListModel.Slot slot = buyingModel.getSlot(row);
    return slot.getOrderGroup();
  }

  /**
   * Helper for the grid columns: returns the slot's buying group, or null for rows that have only
   * an order.
   */
  private BuyingGroup getBuyingGroup(int row) {
    BuyingListModel.Slot slot = buyingModel.getSlot(row);
    return slot.getBuyingGroup();
  }

  /**
   * Panel settings kept through the database's getInstance and putInstance and serialized as a
   * whole.
   */
  @Persistent
  static public class Default implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Default number of days of buying history, changed only through dayCountChecked.
     */
    public int dayCount = defaultDayCount;
  }
}
