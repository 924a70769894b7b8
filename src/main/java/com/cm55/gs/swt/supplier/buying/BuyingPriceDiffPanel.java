/*
 * Shows supplier purchase-price discrepancy records and lets the user create, review, re-state,
 * delete and print them. The supplier picker and the type radios set filters on a PriceDiffModel,
 * and reset() redraws the upper list from it. Selecting a record loads its buying-goods lines into
 * the lower grid, whose columns read the shared buyingGoods array. The list buttons act on the
 * selected record and write it back, reloading the model afterwards. initialize() must run before
 * any handler, because it creates the model, loads the persisted Setting and sets up both grids.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.gs.bl.supplier.PriceDiffModel;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable.PriceDiffType;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.print.Column;

import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.LongColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.Invoker.Callback;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/** 仕入価格差異 */
public class BuyingPriceDiffPanel extends BasePanel{

  /**
   * Used only for a trace message when the type radio changes.
   */
  private static final Logger LOG = LoggerFactory.getLogger(BuyingPriceDiffPanel.class);

  //////////////////////////////////////////////////////////////////////////////
  //
  // 仕入先選択
  //
  private SupplierSelectPanel supplierPanel;

  //////////////////////////////////////////////////////////////////////////////
  //
  // 差額リスト
  //

  @Bound public Grid diffGrid;
  @Bound
  public Button lastDeliveryDateButton;
  /**
   * Cutoff for newDiff: records are created from buying slips delivered up to this date.
   * initialize sets it and the date picker replaces it.
   */
  protected EDate lastDeliveryDate;
  @Bound
  public Button changeTypeButton;
  @Bound
  public Button printButton;

  @Bound
  public Button deleteButton;
  /**
   * Holds the filtered record list. Row n of diffGrid is shown from getSlot(n), so the grid's row
   * count must come from size() after every model change.
   */
  PriceDiffModel diffModel;


  @Bound
  public RadioGroup procTypeRadios;
  @Bound
  public Grid goodsGrid;
  @Bound
  public GoodsInfoButton infoButton;
  @Bound
  public Button viewButton;

  /**
   * Detail lines of the record selected in diffGrid, set in diffSelection. The goodsGrid columns
   * and the view handler index this array by grid row. It is null until a record is first
   * selected; reset keeps goodsGrid at zero rows, so no column reads it before then.
   */
  private SupplierBuyingGoods[] buyingGoods;

  /**
   * Lists PriceDiffType.descriptions. The chosen index is turned into a type through
   * PriceDiffType.values()[index], so the descriptions must follow the enum order.
   */
  private PopupMenu changeTypeDialog;

  @Bound
  public Button loseOnlyCheck;

  /**
   * Per-session persisted options, loaded in initialize and saved whenever the lose-only checkbox
   * changes.
   */
  private Setting setting;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/PriceDiff.html");
  }

  public BuyingPriceDiffPanel() {
    addChildren(supplierPanel = new SupplierSelectPanel());
    addChildren(infoButton = new GoodsInfoButton());

    Item supplierItem = new LabeledItem(null,"仕入先", supplierPanel.getPanelItem());
    Item undoneItem = new LabeledItem(null,"種類指定",new RadioOptions("procTypeRadios", PriceDiffType.descriptions,
        "procTypeSelection"));

    Item newItem = new ItemGroup(new Item[] {
        new ButtonItem2("loseOnlyCheck", "損額のみ対象", "loseOnlyChanged"),
        new LabelItem(null,"対象最終納品日："),
        new ButtonItem("lastDeliveryDateButton", "", "changeLastDeliveryDate"),
        new ButtonItem(null,"新規集計", "newDiff")
    });

    Item diffItem = new LabeledItem(null,"リスト",
        new Layouts.ColumnLayout(null,
            new FieldItem("diffGrid", Grid.class),
            new Layouts.CompositeItemBuilder(newItem, null,
            new ItemGroup(new Item[]{
                new ButtonItem("changeTypeButton", "状態変更", "changeType"),
                new ButtonItem("printButton", "通知書印刷", "print"),
                new ButtonItem("deleteButton", "レコード削除", "delete"),
            }))));

    Item goodsItem = new LabeledItem(null,"詳細",
        new Layouts.ColumnLayout(null,
            new FieldItem("goodsGrid", Grid.class),
            new Layouts.CompositeItemBuilder(infoButton.getPanelItem(),null,
                new ButtonItem("viewButton", "伝票表示", "viewBuying"))
        ));

    // Supplier and type selection sit on top, with the record list and the detail grid side by
    // side below at equal 50/50 weights.
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(new ItemGroup(new Item[] {
            supplierItem, undoneItem}),
            new GridItem(new Item[] {diffItem, goodsItem}, new int[] {50, 50}),
            null
        ));


  }

  @Override
  protected void initialize() {
    // Loaded before the checkbox is set below, which reads setting.loseOnly.
    setting = SettingsStore.getByClass(session, Setting.class);

    // 差額モデル作成
    diffModel = new PriceDiffModel(session);

    //////////////////////////////////////////////////////////////////////////////
    //
    // 仕入先
    //

    supplierPanel.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierSelection");


    //////////////////////////////////////////////////////////////////////////////
    //
    // 種別選択・損額のみ対象チェック
    //

    procTypeRadios.select(diffModel.getType().ordinal());
    // Restores the last saved lose-only choice. Setting it here does not go through
    // loseOnlyChanged, so nothing is saved again.
    loseOnlyCheck.setSelection(setting.loseOnly);


    //////////////////////////////////////////////////////////////////////////////
    //
    // 差額リストグリッド設定
    //

    // 行選択
    diffGrid.setRowSelect(true);

    // 列設定
    diffGrid.setColumns(new GridControl.Column[] {
        new RightTextColumn("作成日時", "1111/11/11 22:22:22 ") {
          @Override
          protected String getText(int row) {
            return diffModel.getSlot(row).record.getTrace().toDateTimeString();
          }
        },
        new TextColumn("状態", "請求済み＊＊") {
          @Override
          protected String getText(int row) {
            return diffModel.getSlot(row).record.getProcessType().desc;
          }
        },
        new GridControl.Column("仕入先", null) {
          @Override
          protected String getText(int row) {
            return diffModel.getSlot(row).record.getSupplier().getName();
          }
        },
        new RightTextColumn("損額", "1234567890123") {
          @Override
          protected String getText(int row) {
            return diffModel.getSlot(row).record.spd_lose.toString();
          }
        },
        new RightTextColumn("得額", "1234567890123") {
          @Override
          protected String getText(int row) {
            return diffModel.getSlot(row).record.spd_profit.toString();
          }
        },
        new RightTextColumn("差引", "1234567890123") {
          @Override
          protected String getText(int row) {
            return diffModel.getSlot(row).record.spd_difference.toString();
          }
        },
        new OkayedQuantityColumn(this,"了承額", "1234567890123")});

    // リスト選択イベントを受け取る
    diffGrid.addListener(GridEvents.GridSelectionEvent.class, this, "diffSelection");


    //////////////////////////////////////////////////////////////////////////////
    //
    // 対象最終納品日
    //

    // 一ヶ月前で作成
    lastDeliveryDate = new EDate().withDay(1).plusMonths(-1);
    // The cutoff computed just above is the first day of the previous month. Any day in March, for
    // example, gives the first of February. The button text always shows the current cutoff.
    lastDeliveryDateButton.setText(lastDeliveryDate.toString());


    //////////////////////////////////////////////////////////////////////////////
    //
    // 差額詳細グリッド設定
    //

    // 行選択
    goodsGrid.setRowSelect(true);

    // 列設定
    goodsGrid.setColumns(new GridControl.Column[] {
        new GridControl.Column("納品日", "1111/11/11*") {
          @Override
          public String getText(int row) {
            return buyingGoods[row].getBuyingGroup().sbp_delivery_date.toString();
          }
        },
        new RightTextColumn("納品No.", "123456789012") {
          @Override
          public String getText(int row) {
            return buyingGoods[row].getBuyingGroup().sbp_delivery_number;
          }
        },
        new GridControl.Column("商品", null) {
          @Override
          public String getText(int row) {

          return buyingGoods[row].getGoods().getFullName();

          }
        },
        new RightTextColumn("発注単価", "1234567890") {
          @Override
          protected String getText(int row) {
            SuppOrderGoods orderGoods = buyingGoods[row].getOrderGoods();
            return orderGoods.sog_unit_price.toString();
          }
        },
        new RightTextColumn("修正単価", "1234567890") {
          @Override
          protected String getText(int row) {
           SuppOrderGoods orderGoods = buyingGoods[row].getOrderGoods();
            // Left blank when the adjusted price has the same significant value as the order
            // price, so only real corrections show. print applies the same rule.
            if (orderGoods.sog_unit_price.hasSameSignificant(orderGoods.sog_adjust_price)) return "";
            return orderGoods.sog_adjust_price.toString();
          }
        },
        new LongColumn("仕入単価", "1234567890") {

          @Override
          public String getText(int row) {
            return buyingGoods[row].sbg_unit_price.toString();
          }
        },
      new RightTextColumn("数量", "12345678") {
        @Override
        public String getText(int row) {
          return buyingGoods[row].sbg_quantity.toString();
        }
      },
      new TextColumn("損得", "損得　") {
        @Override
        protected String getText(int row) {
          SupplierBuyingGoods bg = buyingGoods[row];
          SuppOrderGoods og = bg.getOrderGoods();
          // Shows "－" (loss) when the adjusted order price is below the price actually paid, and
          // "＋" otherwise. Equal prices show "＋".
          return og.sog_adjust_price.compareTo(bg.sbg_unit_price) < 0 ? "－" : "＋";
        }
      }});

    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");

    changeTypeDialog = new PopupMenu(getShell(), PriceDiffType.descriptions);

    // Fills the list from the freshly built model and disables the selection-dependent buttons.
    reset();

  }

  /** ボタンの有効状態を設定 */
  private void updateButtonStates() {
    // The three list buttons need a selected record and the view button needs a selected detail
    // line. The handlers also check the row themselves.
    deleteButton.setEnabled(diffGrid.getSelectedRow() >= 0);
    printButton.setEnabled(diffGrid.getSelectedRow() >= 0);
    changeTypeButton.setEnabled(diffGrid.getSelectedRow() >= 0);
    viewButton.setEnabled(goodsGrid.getSelectedRow() >= 0);
  }

  @EventHandler
  public void supplierSelection(SupplierSelectPanel.SelectedSupplierHolder e) {
    diffModel.setSupplier(e.supplier);

    reset();
  }

  @EventHandler
  public void procTypeSelection(SelectionEvent e) {
    if (LOG.isTraceEnabled()) LOG.trace("typeChecked ...");

    // The radio position is used directly as the enum ordinal. initialize selects the radio in the
    // same way.
    diffModel.setType(PriceDiffType.values()[procTypeRadios.getSelectionIndex()]);

    reset();
  }

  @EventHandler
  public void loseOnlyChanged(SelectionEvent e) {
    // Saved immediately. newDiff and print read the checkbox itself, not this setting.
    setting.loseOnly = loseOnlyCheck.getSelection();
    SettingsStore.putObject(session, setting);
  }

  @EventHandler
  public void changeLastDeliveryDate(SelectionEvent e) {
    EDate newDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
    // Cancelling the picker keeps the previous cutoff.
    if (newDate==null) return;
    lastDeliveryDate = newDate;
    lastDeliveryDateButton.setText(lastDeliveryDate.toString());
  }

  /** リストを更新する */
  protected void reset() {
    // Only redraws from the model's current contents. After a write, callers run diffModel.reset()
    // first so the model reloads. It also clears the detail grid and disables the buttons until a
    // new selection is made.
    diffGrid.setRowCount(diffModel.size());
    diffGrid.setSelection(-1,-1);
    goodsGrid.setRowCount(0);
    updateButtonStates();
  }

  @EventHandler
  public void newDiff(SelectionEvent e) {

    Supplier supplier = supplierPanel.getSupplier();
    StringBuilder message = new StringBuilder();
    if (supplier==null) {
      message.append("全仕入先について、仕入伝票を調査し仕入単価異常レコードを作成します。\n");
    } else {
      message.append(supplier.getName() + " について、仕入伝票を調査し仕入単価異常レコードを作成します。\n");
    }
    message.append("対象は " + lastDeliveryDate + " までの納品日の仕入伝票です。");
    message.append("\n\n※仕入先ごとに行いたい場合は、先に仕入先を選択してください。");
    // Nothing is created unless the user confirms. A null supplier means the run covers all
    // suppliers.
    if (!MessageDialogs.askConfirm(getShell(), message.toString())) return;

    // Record creation runs under a savepoint that is committed only when at least one record was
    // produced. The finally rollback runs on every path, so an empty result or an exception from
    // the progress run leaves the database unchanged.
    Transaction savept = session.setSavePoint();
    SupplierPriceDiffTable results[];
    try {
        Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);

        // Both the checkbox state and the trace are read into locals before the progress run, so
        // the anonymous callback can use them.
        boolean loseOnly = loseOnlyCheck.getSelection();
        results = new ProgressDialog(getShell(),"仕入異常記録作成中")
        .run(new Callback<SupplierPriceDiffTable[]>() {
        @Override
        public SupplierPriceDiffTable[] execute(ProgressInfo info) {
          return diffModel.create(info, lastDeliveryDate, trace, loseOnly);
        }
      });

      if (results.length>0) savept.commit();
    } finally {
      savept.rollback();
    }

    // An empty result means no discrepancy was found; the list is left as it was.
    if(results.length==0) {
      MessageDialogs.showInfo(getShell(), "仕入単価異常はありません");
      return;
    }

    // 状態ごとのレコード数
    int okayRequestedCount = 0;
    int ignoreCount = 0;
    // Counts only the NONE records (awaiting a discount request) and the IGNORE records. Records
    // of any other type are in the total but in neither count.
    for (SupplierPriceDiffTable rec: results) {
      switch(rec.getProcessType()) {
      case NONE: okayRequestedCount++; break;
      case IGNORE: ignoreCount++; break;
      default: break;
      }
    }

    // 作成表示
    MessageDialogs.showInfo(getShell(),
        results.length+" 件のレコードを作成しました。\n" +
            "値引要求対象 " + okayRequestedCount  + "件(未処理)、" +
            " 無視対象 " + ignoreCount + " 件です。");

    // 再表示させる
    reset();
  }

  @EventHandler
  public void delete(SelectionEvent e) {
    final int row = diffGrid.getSelectedRow();
    if (row<0) return;

    PriceDiffModel.Slot slot = diffModel.getSlot(row);

    // 念のために本当に削除してよいか問う
    boolean yes = MessageDialogs
        .askConfirm(getShell(), "このレコードを削除しますか？");
    if (!yes) return;

    // Records still NONE or IGNORE need one confirmation. Any other state has already been acted
    // on, so a second confirmation naming that state is required.
    switch(slot.record.getProcessType()) {
    case NONE:
    case IGNORE:
      break;
    default: // 処理済み

      yes = MessageDialogs
          .askConfirm(getShell(),
              "このレコードは既に「" + slot.record.getProcessType().desc + "」ですが、本当に削除してよいのですか？");
      if (!yes) return;
      break;
    }

    // 削除
    diffModel.deleteSlot(row);
    reset();
    // Keeps the selection at the same position, or on the new last row. Deleting row 4 of 5 leaves
    // 4 rows and selects min(4, 3) = 3; deleting row 2 selects the record that moved into row 2.
    diffGrid.setSelection(Math.min(row, diffModel.size()-1), 0);

  }

   @EventHandler
  public void changeType(SelectionEvent e) {
    // Captured as final because the popup callback runs later and needs the row that was selected
    // when the button was pressed.
    final int row = diffGrid.getSelectedRow();
    if (row<0) return;

    diffModel.getSlot(row);

    changeTypeDialog.show(changeTypeButton, 128,
        new SelectionDialog.SelectionCallback<Integer>() {
      @Override
      public void accept(Integer index) {
        applyChangeType(row, PriceDiffType.values()[index]);
      }
    });
  }

  private void applyChangeType(int row, PriceDiffType toType) {

    PriceDiffModel.Slot slot = diffModel.getSlot(row);
    SupplierPriceDiffTable rec = slot.record;
    PriceDiffType fromType = rec.getProcessType();

    // Once a record is linked to a deduction in buying processing, its state is fixed here.
    if (rec.spd_deduction_id!=null) {
      MessageDialogs.showError(getShell(), "既に仕入処理にて値引に割り当てられているため変更できません");
      return;
    }

    if (fromType==toType) {
      MessageDialogs.showWarning(getShell(), "変更はありません");
      return;
    }

    // 確認
    boolean yes;
    // COMPLETED is normally set by the discount choice in buying processing, so forcing it here
    // gets its own warning wording.
    if (toType==PriceDiffType.COMPLETED) {
      yes = MessageDialogs.askConfirm(getShell(),
          PriceDiffType.COMPLETED.desc + "への変更は、" +
                "通常仕入処理の値引き指定にて自動的に行われます。\n" +
          "ここで強制的に" + PriceDiffType.COMPLETED.desc+ "にしますか？"
          );

    } else {
      yes = MessageDialogs.askConfirm(getShell(), fromType.desc + " から " + toType.desc + " へ変更しますか？");
    }

    if (!yes) return;

    // 了承額を変更する場合がある
    GsPrice okayed = rec.spd_okayed;
    // The accepted amount follows the required flag of the type. A target type without it clears
    // the amount. A change from a type without it to one with it asks for a new amount, and a
    // cancelled or non-positive entry aborts with nothing changed. Between two types that both
    // need it, the existing amount is kept.
    if (!toType.required) {
      okayed = null; // 了承額を持たない状態では消去
    } else if (!fromType.required){
      // 了承額を持たない状態から持つ状態に変わる場合は入力

      Integer value = new PriceInputDialog(getShell(), "了承額").open();
      if (value==null || value<=0) return;
      okayed = new GsPrice(value);
    }

    // 変更する
    rec.setState(toType);
    rec.spd_okayed = okayed;
    try {
      rec.write(null);
    } catch (DbException ex) {
      MessageDialogs.showError(getShell(), "書き込みできません");
      return;
    }

    // リスト再作成
    diffModel.reset();
    reset();

  }

  @EventHandler
  public void print(SelectionEvent e1) {
    int index = diffGrid.getSelectedRow();
    if (index<0) return;

    PriceDiffModel.Slot slot = diffModel.getSlot(index);

    Supplier supplier = slot.record.getSupplier();

    Table2 table = new Table2();
    String title = supplier.getName() + "御中　価格異常リスト";


    // With lose-only checked, the header total is the loss sum, matching the lines that are
    // skipped below. Otherwise it is the net difference.
    if (loseOnlyCheck.getSelection()) {
      table.addHeader("差額合計：" + slot.record.spd_lose.toString(), 3.0F, 2);
    } else {
      table.addHeader("差額合計：" + slot.record.spd_difference.toString(), 3.0F, 2);
    }
    table.setTitle(title);
    table.setColumns(new Column[] {
        new Column("納品日", 6, 0),
        new Column("納品No.", 6, 2),
      new Column("貴社品番", 4, 2),
       new Column("商品", -100, 0),
      new Column("発注単価", 5, 2),
      new Column("修正単価", 5, 2),
      new Column("仕入単価", 5, 2),
      new Column("数量", 3, 2),
      new Column("差額", 5, 2)
    });

    // Looks up the supplier's own product code for each goods item, which fills the 貴社品番 column.
    PurchasePrice.PurchasePriceStore infoStore = (PurchasePrice.PurchasePriceStore)session.getStore(PurchasePrice.class);

    // The lose-only test reads the checkbox at print time. When it is checked, lines with a
    // negative price difference are left off the notice.
    for (SupplierBuyingGoods buyingGoods: slot.record.getBuyingGoods()) {

      // 損額のみ対象の場合は得額のものの処理を省略
      if (loseOnlyCheck.getSelection() && buyingGoods.sbg_price_diff.isNegative()) continue;

      Goods goods = buyingGoods.getGoods();
      BuyingGroup buyingGroup = buyingGoods.getBuyingGroup();

      Row row = table.addRow();
      row.addCell().setObject(buyingGroup.sbp_delivery_date.toString());
      row.addCell().setObject(buyingGroup.sbp_delivery_number);
      row.addCell().setObject(infoStore.getGoodsCode(supplier.f_id, goods.f_id));
      row.addCell().setObject(goods.getFullName());
      SuppOrderGoods orderGoods = buyingGoods.getOrderGoods();
      row.addCell().setObject(orderGoods.sog_unit_price.toString());
      // Same blank-when-unchanged rule as the on-screen 修正単価 column.
      if (orderGoods.sog_unit_price.hasSameSignificant(orderGoods.sog_adjust_price))
        row.addCell().setObject("");
      else
        row.addCell().setObject(orderGoods.sog_adjust_price.toString());
      row.addCell().setObject(buyingGoods.sbg_unit_price.toString());
      row.addCell().setObject(buyingGoods.sbg_quantity.toString());
      // The line amount is the per-unit difference times the quantity. A difference of 30 on 4
      // units, for example, prints 120.
      row.addCell().setObject(buyingGoods.sbg_price_diff.multiplyBy(buyingGoods.sbg_quantity).toString());
    }

    PrintDialogs.printTables(getShell(), title, new Table2[] {table});

    // 通知済みに変える必要がある場合は、変える
    switch(slot.record.getProcessType()) {
    // The notice is printed whatever the user answers next. Only NONE and IGNORE records are
    // offered the change to NOTIFIED; every other state is left as it is.
    case NONE:
    case IGNORE:
      // すでにNOTIFIEDになっている場合は変えない
      boolean yes = MessageDialogs.askConfirm(getShell(),
          "このレコードを「" + slot.record.getProcessType().desc + "」から"+ "「"+PriceDiffType.NOTIFIED.desc + "」に変更しますか？");
      if (!yes)  return;
      try {
        slot.record.setState(PriceDiffType.NOTIFIED);
        slot.record.write(null);
      } catch (DbException ex) {
        MessageDialogs.showError(getShell(), "書き込みできません");
        return;
      }

      // リスト再作成
      diffModel.reset();

      reset();
      break;
    default: // 処理済み
      return;
      }


  }

  /** 差額明細の選択 */
  @EventHandler
  public void diffSelection(GridEvents.GridSelectionEvent e) {

    // 選択されている差額記録を取得
    int row = diffGrid.getSelectedRow();
    // A deselected list leaves the previous detail rows in buyingGoods untouched.
    if (row< 0) return;
    SupplierPriceDiffTable diff = diffModel.getSlot(row).record;
    buyingGoods = diff.getBuyingGoods();

    // The detail grid is sized to the new array before any of its columns read it, and its
    // selection is cleared so the view button turns off.
    goodsGrid.setRowCount(buyingGoods.length);
    goodsGrid.setSelection(-1, -1);

    updateButtonStates();

  }

  @EventHandler
  public void goodsSelection(GridEvents.GridSelectionEvent e) {

    // Runs before the early return so the view button is disabled when a detail line is
    // deselected.
    updateButtonStates();

    // 行が選択されていない場合
    if (e.row<0) return;

    Goods goods = buyingGoods[e.row].getGoods();
    Goods.GoodsStore store = (Goods.GoodsStore) session.getStore(Goods.class);
    store.select(null, goods);

  }

  @EventHandler
  public void viewBuying(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row<0) return;

    // 該当仕入伝票
    BuyingGroup buyingGroup = buyingGoods[row].getBuyingGroup();
    // Opens the buying slip that the selected detail line belongs to, wrapped as an existing
    // group, in a view dialog.
    new BuyingGoodsTable.ViewDialog(getShell()).open(session, new AbstractBuyingGroup.ExistingBuyingGroup(buyingGroup));
  }

  /**
   * Dialog that hosts a new instance of this panel under the title 仕入単価異常.
   */
  public static class PriceDiffWindow extends BasePanel.AbstractPanelDialog<BuyingPriceDiffPanel> {
    public PriceDiffWindow(Control control) {
      super(control, "仕入単価異常", new BuyingPriceDiffPanel());
    }
  }

  @Persistent
  public static class Setting implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so the lose-only checkbox starts checked until the user changes and saves
     * it.
     */
    private boolean loseOnly = true;

  }
}
