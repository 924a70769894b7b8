/*
 * Shows one goods record's stock position in an SWT form: a quantity summary with a row per depot
 * and its earliest limit date, per-unit moving-average cost labels, an allocation table and a
 * reservation table, next to three child panels for locations, order policy and replenishment.
 * Subclasses must assign the three child panels before calling create(), because the layout takes
 * each panel's item from them. initialize() sets the table columns and starts disabled. refresh()
 * then rebuilds everything from session stores for the current record, hands the record to the
 * children and enables the form only when a record is present. The editable variant saves by
 * delegating to its children; the viewer uses read-only children and backs the dialog.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.grid.FieldItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.RowItems;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.GridItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.FormItem;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.inventory.EarliestLimit;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.InventorySummary;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.NumberLabel;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.util.Bound;
import com.cm55.util.YearMonth;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫
 */
public abstract class GoodsInventoryEditor extends AbstractEditor<Goods> {

  /**
   * The bound fields share their names with the strings given to FieldItem in create(), so a field
   * and its string must be renamed together.
   */
  @Bound
  public SimpleTablePanel inventoryTable;
  @Bound
  public SimpleTablePanel allocTable;
  @Bound
  public SimpleTablePanel reserveTable;

  @Bound
  public NumberLabel bodyLabel;
  @Bound
  public NumberLabel taxLabel;
  @Bound
  public NumberLabel carfareLabel;

  protected Goods.GoodsStore goodsStore;

  /** 在庫ロケーションパネル */
  protected GoodsLocationPanel stockPanel;
  /**  発注ポリシーエディタ */
  protected OrderPointEditor orderPolicyPanel;
  /** 補充点設定パネル */
  protected GoodsFillUpEditor replenishPanel;

  // 有効状態の反映
  @Override
  protected void applyEnabled() {
    // サブエディタに対しても伝達する
    stockPanel.setEnabled(enabled);
    // The same enabled flag goes to every child before the base class applies it to this form.
    orderPolicyPanel.setEnabled(enabled);
    replenishPanel.setEnabled(enabled);
    super.applyEnabled();
  }

  /**
   * The no-argument form is the non-editing mode.
   */
  public GoodsInventoryEditor() {
    this(false);
  }

  public GoodsInventoryEditor(boolean editorMode) {
    super(Goods.class, editorMode);
  }

  /**
   * Reads stockPanel, orderPolicyPanel and replenishPanel, so those must already be assigned, as
   * both subclass constructors do before calling this. The weights split the form 60/40 into upper
   * and lower parts. The upper part splits 40/60 into the quantity table and the right column. The
   * lower part splits 30/30/40 across the three child panels.
   */
  protected void create() {
    
    Item inventoryItem = new LabeledItem(null, "在庫数量", new FieldItem("inventoryTable", SimpleTablePanel.class));
    Item costItem = new LabeledItem(null, "在庫金額（移動平均法による一個当たり）", 
        new RowItems(new Item[] {
            new LabelItem(null, "本体（別）"), new FieldItem("bodyLabel", NumberLabel.class),
            new LabelItem(null, "税額"), new FieldItem("taxLabel", NumberLabel.class),
            new LabelItem(null, "運賃（込）"), new FieldItem("carfareLabel", NumberLabel.class)
        })
    );
    Item allocItem = new LabeledItem(null, "引当", new FieldItem("allocTable", SimpleTablePanel.class));
    Item reserveItem = new LabeledItem(null, "予約", new FieldItem("reserveTable", SimpleTablePanel.class));
    // The right column stacks the cost row above the allocation and reservation tables, which
    // share its width 50/50.
    Item rightItem = new Layouts.ColumnLayout(costItem,
        new GridItem(new Item[] {allocItem, reserveItem}, new int[] {50, 50}), null);
    
    Item commonItem = new HorizontalLayout(new Item[] {inventoryItem, rightItem}, new int[] {40, 60});
    Item lowerItem = new HorizontalLayout(new Item[] {
        new LabeledItem(null, "商品ロケ", stockPanel.getPanelItem()),
        new LabeledItem(null, "発注ポリシー", orderPolicyPanel.getPanelItem()),
        new LabeledItem(null, "補充点設定", replenishPanel.getPanelItem())
    }, new int[] {30, 30, 40});
    panelItem = new FormItem(this, new GridItem(new Item[] {commonItem, lowerItem}, new int[] {60, 40}));
  }

  
  /**
   * Each table gets three column definitions of a title and a width. Every row builder below must
   * therefore supply cells in this column order.
   */
  @Override
  protected void initialize() {

    
    // ページにあるテーブルの列を設定する。

    goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    // 在庫テーブル
    inventoryTable.setColumns(new SimpleTablePanel.ColumnDefinition[ ] {
        new SimpleTablePanel.ColumnDefinition("項目", 120, 0),
        new SimpleTablePanel.ColumnDefinition("数量", 70, 2),
        new SimpleTablePanel.ColumnDefinition("最早期限日(月)", 120, 0)
    });

    // 引当テーブル
    allocTable.setColumns(new SimpleTablePanel.ColumnDefinition[ ] {
        new SimpleTablePanel.ColumnDefinition("場所", 80, 0),
        new SimpleTablePanel.ColumnDefinition("数量", 80, 2),
        new SimpleTablePanel.ColumnDefinition("備考", 300, 0),
    });

    // 予約テーブル
    reserveTable.setColumns(new SimpleTablePanel.ColumnDefinition[ ] {
        new SimpleTablePanel.ColumnDefinition("仕入先", 150, 0),
        new SimpleTablePanel.ColumnDefinition("数量", 80, 2),
        new SimpleTablePanel.ColumnDefinition("顧客", 300, 0),
    });
    // 商品が設定されるまでは無効にしておく
    setEnabled(false);
  }

  /**
   * The four tables and labels are rebuilt first, then the children get their targets, and the
   * enabled state is set last from whether a record exists.
   */
  @Override
  protected void refresh() {

    // 在庫テーブルを更新する。
    refreshInventoryTable();

    // 在庫金額のラベルを更新する
    refreshCostLabels();

    // 引当テーブルを更新する
    refreshAllocTable();

    // 予約テーブルを更新する
    refreshReserveTable();
    
    OrderPolicy.OrderPolicyStore orderPolicyStore =
        (OrderPolicy.OrderPolicyStore) session.getStore(OrderPolicy.class);
    // Stays null when there is no record, so the order policy panel is cleared along with the
    // others.
    OrderPolicy orderPolicy = null;
    if (record != null) {
      orderPolicy = orderPolicyStore.findByGoodsId(record.f_id);
      // With no stored policy, a new record carrying only the goods id is created. The policy
      // panel then always gets a target while a goods record is shown.
      if (orderPolicy == null) {
        orderPolicy = orderPolicyStore.newRecord();
        orderPolicy.gop_goods_id = record.f_id;
      }
    }
    
    stockPanel.setTarget(record);
    orderPolicyPanel.setTarget(orderPolicy);
    replenishPanel.setTarget(record);
    
    // 商品があれば有効にする
    setEnabled(record != null);
  }


  /**
   * 在庫数量テーブルを更新
   */
  protected void refreshInventoryTable() {

    // 商品なければ空データを設定して終了
    if (record == null) {
      // An empty array clears any rows left from the previous goods.
      inventoryTable.setFlatData(new String[0]);
      return;
    }
    // 端数数量の許可
    boolean fracQty = record.gds_frac_quantity;

    // 在庫サマリー
    InventorySummary summary = new InventorySummary(session, record.f_id);

    // 表示行のリスト
    ArrayList<String[ ]> lineList = new ArrayList<>();
    
    // Summary rows come first, with blank rows as spacers. They fill only the item and quantity
    // columns, leaving the limit column empty.
    lineList.add(new String[ ] {"仮想在庫数", "" + summary.effectiveStock.toString(fracQty)});
    lineList.add(new String[ ] {"", ""});
    lineList.add(new String[ ] {"実在庫数", "" + summary.inventory.toString(fracQty)});
    lineList.add(new String[ ] {"入荷予定数", "" + summary.orderedIncoming.toString(fracQty)});
    lineList.add(new String[ ] {"入荷予約数", "" + summary.reservedIncoming.toString(fracQty)});
    lineList.add(new String[ ] {"", ""});
    EarliestLimit.EarliestLimitStore limitStore = (EarliestLimit.EarliestLimitStore) session.getStore(EarliestLimit.class);

    // One row per depot slot, titled with the depot number in brackets and its name.
    for (InventorySummary.DepotSlot depotSlot: summary.depotSlots) {
      String titleString = "[" + depotSlot.getDepot().dpt_number + "] " + depotSlot.getDepot().dpt_name + " 在庫数";
      String invString = "" + depotSlot.inventory.toString(fracQty);
      String limitString = "----";
      EarliestLimit limitRec = limitStore.findByGoodsAndDepot(record.f_id, depotSlot.getDepot().f_id);
      // NONE keeps the "----" placeholder. DAYS shows the stored date as is. MONTHS reduces the
      // same date to a year-month. For DAYS and MONTHS, a missing limit record shows "(未設定)".
      switch (record.getLimitType()) {
        case NONE:
          break;
        case DAYS:
          if (limitRec == null) limitString = "(未設定)";
          else limitString = limitRec.etl_date.toString();
          break;
        case MONTHS:
          if (limitRec == null) limitString = "(未設定)";
          else limitString = new YearMonth(limitRec.etl_date).toString();
      }
      lineList.add(new String[ ] {titleString, invString, limitString});
    }

    // Rows of two and three cells are mixed in one array handed to the table.
    inventoryTable.setRows(lineList.toArray(new String[0][0]));
  }

  /** 在庫金額のラベルを更新 */
  protected void refreshCostLabels() {
    // Zeroing first means a missing record or a missing inventory row shows 0 rather than the
    // previous goods' cost.
    bodyLabel.setValue(0L);
    taxLabel.setValue(0L);
    carfareLabel.setValue(0L);
   
    if (record == null) return;
    GoodsInventory.GoodsInventoryStore store =
        (GoodsInventory.GoodsInventoryStore) session.getStore(GoodsInventory.class);
    // The filter is built by concatenating the numeric goods id into the condition text.
    GoodsInventory inv = store.findOne("giv_goods_id=" + record.f_id);
    if (inv == null) return;
    this.bodyLabel.setValue(inv.giv_body_price);
    this.taxLabel.setValue(inv.giv_tax_price);
    this.carfareLabel.setValue(inv.giv_carfare);
  }

  /** 引当テーブルを更新 */
  protected void refreshAllocTable() {

    // 商品なければ空データ設定して終わり
    if (record == null) {
      allocTable.setFlatData(new String[0]);
      return;
    }

    InventoryAllocation.InventoryAllocationStore allocStore =
        (InventoryAllocation.InventoryAllocationStore) session.getStore(InventoryAllocation.class);
    InventoryAllocation[ ] recs = allocStore.findByGoods(record.f_id);
    // setFlatData takes one flat list. Each allocation adds exactly three strings, place then
    // quantity then remark, matching the three columns.
    ArrayList<String> list = new ArrayList<>();
    for (InventoryAllocation rec: recs) {
      // A specific depot location is shown when the allocation has one. Otherwise the depot
      // describes where this goods is stored.
      DepotLocation depotLoc = rec.getDepotLoc();
      if (depotLoc != null) list.add(depotLoc.toString());
      else {
        Depot depot = rec.getDepot();
        list.add(depot.describeLocations(rec.sal_goods_id));
      }
      list.add(rec.sal_quantity.toString(record.gds_frac_quantity));

      // The remark is a customer name, plus the goods extra name in ≪≫ when set. Failing that it
      // is a supplier return, and with neither it is the error text. Each branch adds one string,
      // so rows stay aligned.
      CustomerTradeGoods tradeGoods = rec.getCustTradeGoods();
      if (tradeGoods != null) {
        CustomerTrade custTrade = tradeGoods.getCustomerTrade();
        String s = "顧客：" + custTrade.getCustomer().getName() + " 様";
        if (tradeGoods.ctg_goods_extra_id != null) {
          GoodsExtra goodsExtra = tradeGoods.getGoodsExtra();
          s += "　" + "≪" + goodsExtra.goe_name + "≫";
        }
        list.add(s);
      } else {
        SuppOrderGoods orderGoods = rec.getSuppOrderGoods();
        if (orderGoods != null) {
          SupplierOrder suppReturn = orderGoods.getSuppOrder();
          list.add("返品：" + suppReturn.getSupplier().getName());
        } else {
          list.add("プログラムエラー");
        }
      }
    }
    allocTable.setFlatData(list.toArray(new String[0]));
  }
  
  /**
   * Meant as a selection handler. It does nothing without a record, shows a single notice when
   * there are no ordered chains, and otherwise lists each chain as supplier, quantity and customer
   * in one info message.
   */
  public void showReservationStatus(SelectionEvent e) {
    if (record == null) return;
    OrderChain.OrderChainFinder chainStore =
        (OrderChain.OrderChainFinder) session.getStore(OrderChain.class);
    OrderChain[]recs = chainStore.findOrderedByGoods(record.f_id);
    if (recs.length == 0) {
      MessageDialogs.showInfo(getShell(), "予約はありません");
      return;
    }
    StringBuilder s = new StringBuilder();
    s.append("予約状況\n\n");
    for (OrderChain rec: recs) {
      SupplierOrder suppOrder = rec.getSupplierOrderGoods().getSuppOrder();      
      CustomerTrade custTrade = rec.getCustTradeGoods().getCustomerTrade();
      // The quantity is concatenated directly here, without the fractional-quantity formatting the
      // tables use.
      s.append(suppOrder.getSupplier().getName() + "　" + rec.coc_quantity + " 個　" + custTrade.getCustomer().getName() + " 様\n");
    }
    MessageDialogs.showInfo((Control) getShell(), s.toString());
  }

  protected void refreshReserveTable() {

    // 商品なければ空データ設定して終わり
    if (record == null) {
      reserveTable.setFlatData(new String[0]);
      return;
    }

    // Same chains as the dialog above, three cells each: supplier name, quantity formatted by the
    // goods' fractional setting, and customer code with name.
    ArrayList<String> list = new ArrayList<>();
    OrderChain.OrderChainFinder chainStore =
        (OrderChain.OrderChainFinder) session.getStore(OrderChain.class);
    OrderChain[ ] recs = chainStore.findOrderedByGoods(record.f_id);
    for (OrderChain rec: recs) {
      SupplierOrder suppOrder = rec.getSupplierOrderGoods().getSuppOrder();
      
      CustomerTrade custTrade = rec.getCustTradeGoods().getCustomerTrade();

      list.add(suppOrder.getSupplier().getName());
      list.add(rec.coc_quantity.toString(record.gds_frac_quantity));

      Customer customer = custTrade.getCustomer();
      list.add(customer.cst_code + " " + customer.getName() + " 様");
    }
    reserveTable.setFlatData(list.toArray(new String[0]));
  }

  /** 編集可能な在庫エディタ */
  public static class EditableInventoryEditor extends GoodsInventoryEditor {
    /**
     * Editable children are created and registered before create(), because create() reads their
     * panel items.
     */
    public EditableInventoryEditor() {
      super(true);
      addChildren(this.stockPanel = new GoodsLocationPanel.LocationEditPanel());
      addChildren(this.orderPolicyPanel = new OrderPointEditor.OrderPointEditPanel());
      addChildren(this.replenishPanel = new GoodsFillUpEditor.EditableFillUpEditor());
      create();
    }
    @Override
    public EditorResult save() {
      // Returns null without a record. Otherwise each child saves its own data, and the result
      // carries the goods id, since this form itself changes nothing.
      if (record == null) return null;
      
      // 連携しているものの処理
      stockPanel.save();
      orderPolicyPanel.save();
      replenishPanel.save();
      
      // なにも変更はないが、IDを返す。
      return new SaveResult(record.f_id);
    }
  }

  /** 表示専用の在庫エディタ */
  public static class InventoryViewer extends GoodsInventoryEditor {
    /**
     * Same construction order as the editable variant, but with display-only children and
     * non-editing mode.
     */
    public InventoryViewer() {
      super(false);
      addChildren(this.stockPanel = new GoodsLocationPanel.LocationViewPanel());
      addChildren(this.orderPolicyPanel = new OrderPointEditor.OrderPointLabelPanel());
      addChildren(this.replenishPanel = new GoodsFillUpEditor.FillUpViewer());
      
      create();
    }
  }

  /** 商品在庫ダイアログ */
  public static class InventoryDialog extends GoodsPanel implements BaseDialog.ParamDialog {

    /**
     * Wraps a fresh read-only viewer in a goods panel titled for inventory.
     */
    public InventoryDialog(Control parentControl) {
      super(parentControl, "商品在庫", new InventoryViewer());
    }
  }
}
