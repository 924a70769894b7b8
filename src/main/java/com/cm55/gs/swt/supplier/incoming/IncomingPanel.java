/*
 * Lets the user review and adjust the incoming goods held in an UndeliveredStock model before the
 * import is committed. The grid shows one model slot per row, and each column reads the slot at
 * its row index. Picking goods appends slots; selecting a row sets the detail panel and enables
 * the buttons. collectModel confirms with the user and then runs the model's transaction.
 * IncomingWindow calls setModel with the input and collectModel for the output, so setModel must
 * run before the grid draws or is clicked.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel;
import com.cm55.gs.bl.supplier.incoming.UndeliveredStock;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.menu.SupplierSelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.gs.swt.staff.StaffManager.StaffSelectPanel;
import com.cm55.gs.swt.supplier.buying.BuyingGoodsTable;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品仕入れ取り込みパネル。
 */
public class IncomingPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(IncomingPanel.class);

  /** 上部ツールバー */
  @Bound public Label2 supplierLabel;

  /** 上部ツールバー */
  private StaffSelectPanel statusPanel;

  // 商品情報ボタン
  private GoodsInfoButton infoButton;

  /** 現在のモデル。 */
  private UndeliveredStock model;

  /** 仕入表。 */
  @Bound public Grid incomingGrid;

  /**
   * These names must match the ids given to the ButtonItem entries; each entry's third argument
   * names the handler method it calls.
   */
  @Bound public Button orderButton;
  @Bound public Button buyingButton;
  @Bound public Button deleteButton;

  /** 分割処理パネル。 */
  private DivisionSetPanel detailPanel;

  /** 商品選択パネル */
  private GoodsSelectPanel goodsSelector;

  /** ヘルプ */
  private HelpLauncher help;

  @Override
  protected com.cm55.gs.help.HelpLauncher getHelp() {
    return help;
  }

  /**
   * コンストラクタ。
   */
  public IncomingPanel(HelpLauncher help) {
    // Kept only so that getHelp can return it.
    this.help = help;
    
    // スタッフ
    statusPanel = new StaffSelectPanel();

    // 商品情報ボタン
    this.addChildren(infoButton = new GoodsInfoButton());

    // 分割処理パネル。
    this.addChildren(detailPanel = new DivisionSetPanel());

    // 商品選択パネル。
    this.addChildren(goodsSelector = new GoodsSelectPanel());

    //// パネルを構築
    // 上部ツールバー
    Item upperItem = new ItemGroup(new Item[] {
        new LabeledItem(null, "仕入先", new LabelItem("supplierLabel", "")),
        new LabeledItem(null, "スタッフ", statusPanel.getPanelItem())
    }); 

    // 商品選択エリア
    Item controlItem = new CompositeItemBuilder(
        infoButton.getPanelItem(), goodsSelector.getPanelItem(),
        new ItemGroup(new Item[] {
            new ButtonItem(null, "新規商品", "registerGoods"),
            new ButtonItem("orderButton", "発注表示", "showOrder"),
            new ButtonItem("buyingButton", "仕入表示", "showBuying"),
            new ButtonItem("deleteButton", "行削除", "deleteRow")
        })
    );

    // 下部、左側
    Item bodyItem = new LabeledItem(
        null, "",
        new ColumnLayout(
            null,
            new FieldItem("incomingGrid", Grid.class),
            controlItem
        )
    );
    
    // The body and the detail panel share the width 65 to 35, with the toolbar above them.
    panelItem = new FormItem(this, 
        new ColumnLayout(
            upperItem,
            new GridItem(
                new Item[] { 
                    bodyItem, 
                    detailPanel.getPanelItem()
                }, 
                new int[] {65,35}
            ),
            null
        )
    );
  }

  /**
   * Grid columns read model.getSlot(row), so rows exist only after setModel sets the row count.
   */
  @Override 
  protected void initialize() {
    // 表のカラムを設定する
    incomingGrid.setColumns(
        new Column[] {

            // 状態
            new GridControl.TextColumn("状態", "状態状態") {
              // A reservation takes precedence, so a CHILD slot that is reserved still shows 保留中
              // and not ----.
              @Override protected String getText(int row) {
                UndeliveredModel.Slot aInfo = model.getSlot(row);
                if (aInfo.getSuspending() != null) return "保留中";
                if (aInfo.getState() == UndeliveredModel.SlotState.CHILD) return "----";
                return "新規";
              }
            },

            // 仕入先
            new Column("仕入先", "仕入先仕入先仕入先") {
              @Override
              protected String getText(int row) {
                // The supplier comes from each slot, so rows name their own supplier even when the
                // header says （複数仕入先）.
                Supplier supplier = model.getSlot(row).getSupplier();
                return supplier.getName();
              }
            },

            // コード
            new NumberColumn("ｺｰﾄﾞ", "12345678") {
              @Override
              protected Number getNumber(int row) {
                return model.getSlot(row).getGoods().gds_code;
              }
            },

            // 商品名
            new Column("商品", null) {
              @Override
              protected String getText(int row) {
                return model.getSlot(row).getGoodsName();
              }
            },

            // JAN
            new RightTextColumn("JAN", "123456789012345") {
              @Override
              protected String getText(int row) {
                return model.getSlot(row).getGoods().getJanString();
              }
            },

            // メーカー
            new Column("メーカー", "メーカーメーカーメー") {
              @Override
              protected String getText(int row) {
                return model.getSlot(row).getGoods().getMakerName();
              }
            },

            // レジ価(込)
            new RightTextColumn("レジ価(込)", "01234567890") {
              @Override
              protected String getText(int row) {
                Goods goods = model.getSlot(row).getGoods();
                // The selling price is looked up on every repaint for today's date, not for the
                // order or delivery date.
                PriceSlot.PriceSlotDao store = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
                return store.valueOfKind(goods, PriceKind.Selling, new EDate()).getTotal().toString();
              }
            },

            // 発注日
            new Column("発注日", "1111/11/11**") {
              @Override
              protected String getText(int row) {
                return model.getSlot(row).getOrderDateString();
              }
            },

            // 納品日
            new Column("納品日", "1111/11/11**") {
              @Override
              protected String getText(int row) {
                return model.getSlot(row).getDeliveryDateString();
              }
            },

            // 入荷数
            new GridControl.RightTextColumn("入荷数", "0123456789") {
              @Override
              protected String getText(int row) {
                return model.getSlot(row).getQuantity().toString();
              }

              @Override
              protected boolean isEditable(int row) {
                return true;
              }

              // Opens a quantity dialog preset with the goods' fractional quantity; cancelling or
              // entering zero or less keeps the old quantity.
              @Override
              protected void onClick(int row) {

                UndeliveredModel.Slot aInfo = model.getSlot(row);
                Goods goods = aInfo.getGoods();
                
                QuantityDialog qd = new QuantityDialog(getShell(), "入荷数量");
                GsQuantity v = qd.setValue(goods.gds_frac_quantity).getValue();
                if (v == null || v.isNotPositive()) return;

                aInfo.setQuantity(v);
                

                // 再描画。
                getGrid().redraw();
                // 下部を再描画する
                refreshDetail();
                goodsSelector.setFocus();
              }
            },

            // 賞味期限
            new Column("最早期限日（月）", "最早期限日（月）**") {

              @Override protected String getText(int row) {
                EDate limit = model.getSlot(row).getEarliestLimit();
                return limit == null ? "" : limit.toString();
              }

              @Override protected void onClick(int row) {
                UndeliveredModel.Slot aInfo = model.getSlot(row);
                Goods goodsEntry = aInfo.getGoods();
                // Goods whose limit type is NONE take no date; the picker offers only future
                // dates, and cancelling returns null and changes nothing.
                if (goodsEntry.getLimitType() == Goods.LimitType.NONE) return;
                EDate ld = DatePicker.pickDate(getShell(), DatePicker.Range.FUTURE);
                if (ld == null) return;
                aInfo.setLimitDate(ld);
                // Only this row is repainted, since only this slot's limit date changed.
                invalidateRow(row);
              }
            },

            // 状態
            new Column("受入", "受入受入受入") {
              @Override protected String getText(int row) {
                return model.getSlot(row).getState().desc;
              }
            },
        });

    // アクションボタンは、状態により変化する
    incomingGrid.setRowSelect(true);
    // Buttons start disabled; gridSelection turns them on only for a selected row that has the
    // matching link.
    incomingGrid.addListener(GridSelectionEvent.class, this,"gridSelection");
    orderButton.setEnabled(false);
    buyingButton.setEnabled(false);
    deleteButton.setEnabled(false);

    // 商品選択パネルからの選択イベントで、商品を追加する。
    goodsSelector.addListener(GoodsSelectEvent.class, this, "goodsSelection");
    goodsSelector.setFocus();
  }
  
  private final void placeholder() {}

  /**
   * モデルを設定する。
   * @param model
   */
  public void setModel(UndeliveredStock model) {
    // A null supplier from the model means the slots span several suppliers; addGoods then asks
    // the user which one to use.
    this.model = model;
    Supplier supplier = model.getDefaultSupplier();
    if (supplier != null) supplierLabel.setText(supplier.getName());
    else supplierLabel.setText("（複数仕入先）");
    
    // The row count is set after the model is swapped, so the grid's next redraw reads the new
    // slots.
    incomingGrid.setRowCount(model.size());
  }

  //// 商品選択関連

  /** 商品選択後。 */
  @EventHandler protected void goodsSelection(GoodsSelectEvent e) {
    // Goods picked from the selector are existing goods, hence false.
    addGoods(e.goods, false);
  }

  /** 新規仕入商品登録。但し、登録時には仕入先を選択する。 */
  @EventHandler public void registerGoods(SelectionEvent e) {

    // 商品登録ウインドウ
    Goods newGoods = new QuickGoodsRegister.RegisterDialog(getShell()).open(this.session);
    if (newGoods == null) return;
    addGoods(newGoods, true);
  }

  /**
   * 商品を追加する。
   * @param goods　商品。
   * @param newlyRegisted 新規登録した商品か
   */
  protected void addGoods(Goods goods, boolean newlyRegisted) {

    if (log.isTraceEnabled()) log.trace("goodsFound " + goods);

    // May open a supplier dialog; a null result, such as a cancelled choice, adds nothing.
    Supplier supplier = getSupplier();
    if (supplier == null) return;

    // 商品について適用数量を算出
    GsQuantity v = model.properQuantity(supplier, goods);
    
    // A zero quantity from the model makes the user type one in: entering 3 gives GsQuantity(3),
    // while cancelling or entering 0 or less adds nothing.
    if (v.isZero()) {
      PriceInputDialog d = new PriceInputDialog(getShell(), "入荷数量");
      Integer qv = d.getNumber();
      if (qv == null) return;
      v = new GsQuantity(qv);
      if (v.isNotPositive()) return;
    }

    // モデルに追加する。
    model.add(supplier, goods, v, newlyRegisted);

    // The new slot is appended, so the last index is selected: after the fourth row is added, row
    // 3.
    incomingGrid.setRowCount(model.size());
    incomingGrid.setSelection(model.size() - 1, 0);

    goodsSelector.setFocus();
  }

  protected Supplier getSupplier() {

    // リストが一意に確定しているとき
    Supplier supplier = model.getDefaultSupplier();
    // When the model has a single supplier, no dialog is shown.
    if (supplier != null) return supplier;

    // 選択ダイアログ
    return new SupplierSelectionDialog(
            getShell(),
            "仕入先選択", 
            "仕入先選択", 
            "仕入先を選択してください"
    ).showDialog(session);
  }
  
  /**
   * All buttons are switched off first, so an empty selection (negative row) leaves them all
   * disabled.
   */
  @EventHandler protected void gridSelection(GridSelectionEvent e) {
    refreshDetail();
    orderButton.setEnabled(false);
    buyingButton.setEnabled(false);
    deleteButton.setEnabled(false);
    if (e.row < 0) return;
    UndeliveredModel.Slot aInfo = model.getSlot(e.row);
    if (aInfo.getOrderGoods() != null) orderButton.setEnabled(true);
    if (aInfo.getBuyingGoods() != null) buyingButton.setEnabled(true);
    deleteButton.setEnabled(true);
    
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    // Registers this panel with the goods store against the selected row's goods.
    goodsStore.select(this, aInfo.getGoods());
  }

  /** 下部明細エリアを更新する */
  protected void refreshDetail() {
    try {

      int row = incomingGrid.getSelectedRow();
      // With no row selected the detail panel is cleared instead of showing a division.
      if (row < 0) {
        detailPanel.clear();
        return;
      }
      UndeliveredModel.Slot aInfo = model.getSlot(row);
      // SUSPEND shows the held notice, NORMAL and CHILD show their own division, and PARENT shows
      // the auto-dividing view.
      switch (aInfo.getState()) {
        case SUSPEND:
          // 仕入保留 
          detailPanel.setProcessingHeld();
          break;

        case NORMAL:
        case CHILD:
          detailPanel.showDivisionSet(aInfo.getDivisionSet());
          break;

        case PARENT:
          detailPanel.setAutoDividing();
          break;

        // Flags an unknown state only when assertions are enabled; otherwise the detail panel is
        // left as it was.
        default: assert false;
      }
    } finally {
      goodsSelector.setFocus();
    }
  }
  
  @EventHandler public void showOrder(SelectionEvent e) {
    // 選択行に紐づく発注商品を取得
    SuppOrderGoods orderGoods = model.getSlot(incomingGrid.getSelectedRow()).getOrderGoods();
    if (orderGoods == null) return;

    // 発注グループ
    OrderGroup orderGroup = orderGoods.getOrderGroup();
    
    // 表示する
    new SupplierOrderPanel2.SupplierOrderDialog(getShell()).withEditable(false).showGroup(session, orderGroup);
    goodsSelector.setFocus();
  }

  @EventHandler public void showBuying(SelectionEvent e) {
    SupplierBuyingGoods buyingGoods  = model.getSlot(incomingGrid.getSelectedRow()).getBuyingGoods();
    if (buyingGoods == null) return;

    // 仕入グループ
    BuyingGroup buyingGroup = buyingGoods.getBuyingGroup();
    
    // 表示する
    AbstractBuyingGroup.OrderedBuyingGroup oGroup = new AbstractBuyingGroup.OrderedBuyingGroup(buyingGroup);
    new BuyingGoodsTable.ViewDialog(getShell()).open(session, oGroup);
    goodsSelector.setFocus();
  }
  
  @EventHandler public void deleteRow(SelectionEvent e) {
    try {
      // 選択されていなければ何もしない
      int row = incomingGrid.getSelectedRow();
      if (row < 0) return;
      
      UndeliveredModel.Slot aInfo = model.getSlot(row);
      // Rows made by auto-division cannot be deleted on their own; the user is warned instead.
      if (aInfo.getState() == UndeliveredModel.SlotState.CHILD) {
        MessageDialogs.showWarning(getShell(), "自動分割による子の行は削除できません。");
        return;
      }
      
      StringBuilder msg = new StringBuilder();
      msg.append("この行を削除しますか？");
      // Reserved rows get an extra line in the confirmation, because deleting one cancels the
      // reservation as well.
      if (aInfo.getSuspending() != null) {
        msg.append("\n\n※この行は保留行です。削除すると保留自体がなかったことになります。");
      }
      if (!MessageDialogs.askConfirm(getShell(), msg.toString())) return;
      
      // モデルから削除する
      model.delete(row);
      int count = model.size();
      incomingGrid.setRowCount(count);
      
      // 削除行を操作する。
      row = Math.min(row, count - 1);
      incomingGrid.setSelection(row, 0);
    } finally {
      goodsSelector.setFocus();
    }
  }

  /**
   * 全行を確定し、モデルを返す。
   * <p>
   * 確認で中止されたときはnullを返す。
   */
  public UndeliveredStock collectModel() {

    // モデルの状態文字列を取得
    String state = model.getProgressMessage();
    // A non-null progress message must be confirmed; declining returns null, and no transaction
    // runs.
    if (state != null) {
      boolean yes = MessageDialogs.askConfirm(getShell(), state);
      if (!yes) return null;
    }
    
    // トランザクション実行
    Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
    // createTransaction may return null, in which case nothing is executed but the model is still
    // returned.
    Transaction3 transactions = model.saveAll(trace);
    // The session's table lock is set before the transactions execute.
    session.commit(null);
    if (transactions != null) transactions.tryExecute(session);

    return model;
  }
  
  /**
   * Sets the input with setModel and takes the output from collectModel, which returns null when
   * the user declines the confirmation.
   */
  public static class IncomingWindow 
      extends BaseEditorDialog<IncomingPanel, UndeliveredStock> {
    
    /** コンストラクタ。 */
    public IncomingWindow(Control control, String title, HelpLauncher help) {
      super(control, title, new IncomingPanel(help));
    }
    
    @Override protected void setInput(UndeliveredStock model) {
      panel.setModel(model);
    }
    
    @Override protected UndeliveredStock getOutput() {
      return panel.collectModel();
    }
  }
  
}
