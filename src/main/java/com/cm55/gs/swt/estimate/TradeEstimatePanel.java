/*
 * Shows a customer trade held in a TradeModel and lets the user edit it in a dialog, then finish
 * it as an estimate, a completed sale or a dated sales-history entry. The grid columns read the
 * model's rows, which are either goods rows or subtotal group rows, and the buttons call model
 * operations. The model answers with TradeEvents, which modelEvent turns into grid resizes, row
 * redraws and a refresh of the total labels. setModel must run before the grid or any handler is
 * used, because they all read tradeModel. TradeEditorFactory passes the model in through setModel
 * and gets the result from confirmTrade, which picks a save path from the mode radio buttons.
 */
package com.cm55.gs.swt.estimate;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.gs.bl.closing.Settlement;
import com.cm55.gs.bl.closing.Settlement.SettlementStatus;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.bl.closing.TradeModel.TradeEvent;
import com.cm55.gs.bl.closing.TradeModel.TradeItem;
import com.cm55.gs.bl.closing.TradeModel.TradeRow;
import com.cm55.gs.bl.closing.TradeModel.TradeRowAdded;
import com.cm55.gs.bl.closing.TradeModel.TradeRowCountChanged;
import com.cm55.gs.bl.closing.TradeModel.TradeRowUpdated;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.Delivery;
import com.cm55.gs.db.customer.CustomerTrade.Recovery;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.DeliveryMethod;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.TradeGroup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.tempprice.PriceStore;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.bl.t.TransactionList;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.customer.CustomerSelector;
import com.cm55.gs.swt.customer.slip.InvoiceReport;
import com.cm55.gs.swt.customer.trade.DeliveryEditPanel.DeliveryEditDialog;
import com.cm55.gs.swt.customer.trade.RecoveryEdit;
import com.cm55.gs.swt.customer.trade.TradeGroupPanel;
import com.cm55.gs.swt.estimate.PaymentEditDialog.ReceiveDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class TradeEstimatePanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(TradeEstimatePanel.class);

  /**
   * Set only by setModel. Every column and handler reads it, so nothing that touches rows works
   * before setModel has run.
   */
  private TradeModel tradeModel;

  /**
   * Taken once in setModel from toCashily(). The sale and history checks read its status, while
   * showTotal and receiveEdit call toCashily() again each time.
   */
  private Settlement settlement;

  @Bound public Label totalLabel;

  @Bound public Label receiveLabel;

  @Bound public Label recoveryLabel;

  @Bound public Label deliveryLabel;


  /*
   * ここに下位パネルをフィールドとして作成
   */
  private TradeGroupPanel tradeGroupPanel;

  private GoodsInfoButton goodsSearchPanel;
  private GoodsSelectPanel goodsPanel;

  /**
   * 商品行の一覧
   */
  @Bound public Grid itemGrid;

  @Bound public Button receiveButton;
  @Bound public Button deliveryButton;
  @Bound public Button recoveryButton;

  @Bound public RadioGroup modeButtons;

  /**
   * These indexes follow the order of the three radio labels in the constructor, and confirmTrade
   * switches on them.
   */
  private static final int MODE_ESTIMATE = 0;
  private static final int MODE_SALE = 1;
  private static final int MODE_HISTORY = 2;

  /**
   * 幅指定用の文字列
   */
  private static final String WIDTH_PATTERN = "12,345,678";

  /**
   * Shows the discount-method description of a goods row, and blank for marked rows. For a
   * subtotal row getItemAt gives null, the dereference throws, and the catch turns that into blank
   * text.
   */
  private Column statusColumn = new GridControl.Column("状態","状態状態") {
    @Override
    protected String getText(int row) {
      try {
        TradeItem goodsItem = getItemAt(row);
        if (goodsItem.isMarked()) return "";
        return goodsItem.getRecord().getMethod().desc;
      } catch(Exception ex) {
        return "";
      }
    }

    // Asks the model to reset the discount method of the clicked row. Marked rows are left alone,
    // and any exception, such as one from a subtotal row, is swallowed so the click does nothing.
    @Override
    protected void onClick(int row) {
      try {
        TradeItem goodsItem = getItemAt(row);
        if (goodsItem.isMarked()) return;
        tradeModel.resetDiscountMethod(row);
      } catch(Exception ex) {
      }
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }
  };

  /**
   * Looks up the goods in the session store each time the cell is drawn. The cell is blank for
   * subtotal rows or when the store finds no goods.
   */
  private Column codeColumn = new RightTextColumn("コード", "1234567890") {
    @Override
    protected String getText(int row) {
      Goods goods = findGoodsAt(row);
      if (goods != null) {
        return goods.gds_code+"";
      }
      return "";
    }
  };

  /**
   * No width pattern is given for this column. The assert records the rule that a row that is not
   * a goods row must be a subtotal group row, and such rows show a fixed label.
   */
  private Column nameColumn = new GridControl.Column("商品名・規格", null) {
    @Override
    protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods != null) return tradeGoods.getDisplayName();
      assert getTradeGroupAt(row)!=null;
      return "　　----　小計　----";
    }
  };

  private Column costPriceColumn = new RightTextColumn("原価(別)", WIDTH_PATTERN) {
    @Override
    protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods != null) return tradeGoods.ctg_cost_price.toString();
      return "";
    }

  };

  private Column realPriceColumn = new RightTextColumn("実態", WIDTH_PATTERN) {
    @Override
    protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods != null) return tradeGoods.ctg_real_price.toString();
      return "";
    }

  };

  /**
   * A goods row shows its list price. Any other row is taken to be a group row and shows the
   * group's sales total, so a row holding neither kind of record would throw here.
   */
  private Column listPriceColumn = new RightTextColumn("価格", WIDTH_PATTERN) {
    @Override
    protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods != null) return tradeGoods.ctg_list_price.toString();

      TradeGroup tradeGroup = getTradeGroupAt(row);
      return tradeGroup.ctp_sales_total.toString();

    }
  };

  /**
   * A rate wins over an amount. For example, rate 10 with price 500 shows "10%", rate 0 with price
   * 500 shows "500円", and both zero shows blank. A group row's discount price is converted with
   * toPrice() before the zero test.
   */
  private Column discountColumn = new RightTextColumn("引", WIDTH_PATTERN) {
    @Override
    protected String getText(int row) {
      int discountRate;
      GsPrice discountPrice;

      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods != null) {
        discountRate = tradeGoods.ctg_discount_rate;
        discountPrice = tradeGoods.ctg_discount_price;

      }
      else {
        TradeGroup tradeGroup = getTradeGroupAt(row);
        discountRate = tradeGroup.ctp_discount_rate;
        discountPrice = tradeGroup.ctp_discount_price.toPrice();

      }
      if (discountRate != 0) return discountRate + "%";
      if (!discountPrice.isZero()) return discountPrice.toString() +"円";
      return "";
    }
  };

  /**
   * A goods row shows its changed sales price, and a group row shows its total after the group
   * discount.
   */
  private Column salesPriceColumn = new RightTextColumn("変更価", WIDTH_PATTERN) {

    @Override
    protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods != null) return tradeGoods.ctg_sales_price.toString();

      TradeGroup tradeGroup = getTradeGroupAt(row);
      return tradeGroup.getAfterDiscount().toString();
    }
  };

  private Column grossProfitColumn = new RightTextColumn("粗利額", WIDTH_PATTERN) {

    @Override
    protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods != null) return tradeGoods.ctg_gross_profit.toString();
      return "";
    }

  };

  /**
   * The rate is rounded to a whole percent, so 23.6 shows as "24%".
   */
  private Column grossProfitRateColumn = new RightTextColumn("粗利率", WIDTH_PATTERN) {

    @Override
    protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods != null) return Math.round(tradeGoods.ctg_gross_profit_rate)+"%";
      return "";
    }
  };


  /**
   * The quantity column is editable. A click opens a dialog whose starting value is the goods'
   * gds_frac_quantity, not the row's current quantity.
   */
  private Column quantityColumn = new RightTextColumn("数量", "12345678") {

    @Override
    protected String getText(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods != null) return tradeGoods.ctg_quantity+"";
      return "";
    }

    @Override
    protected void onClick(int row) {
      CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
      if (tradeGoods == null) return;

      GsQuantity qty = new QuantityDialog(getShell(), "数量")
          .setValue(tradeGoods.getGoods().gds_frac_quantity)
          .open();
      // Cancelling the dialog or entering zero leaves the quantity unchanged. Otherwise the
      // model's update event redraws the row.
      if (qty == null || qty.isZero()) return;
      tradeModel.setQuantity(row, qty);
      goodsPanel.setFocus();
    }


    @Override
    protected boolean isEditable(int row) {
      return true;
    }
  };

  /**
   * The line total is worked out at draw time from sales price times quantity, so a price of 1200
   * with quantity 3 shows 3600. Group rows are blank.
   */
  private Column totalColumn = new RightTextColumn("合計", WIDTH_PATTERN) {

    @Override
    public String getText(int row) {
      Record rec = tradeModel.getItem(row).getRecord();
      if (!(rec instanceof CustomerTradeGoods)) return "";
      CustomerTradeGoods item = (CustomerTradeGoods)rec;
      return item.ctg_sales_price.multiplyBy(item.ctg_quantity).toString();
    }

  };

  /**
   * Goods ordered by the ASSUMED_ORDER method show dashes instead of a depot name. A click asks
   * the model to rotate that row's depot.
   */
  public Column depotColumn = new GridControl.Column("デポ", "1111-1111******") {
    @Override
    public String getText(int row) {
      TradeItem item = getItemAt(row);
      if (item == null) return "";
      if (item.getMethod() == DeliveryMethod.ASSUMED_ORDER) return "----";
      return item.getDepot().dpt_name;
    }

    @Override
    protected void onClick(int row) {
      TradeItem item = getItemAt(row);
      if (item == null) return;
      tradeModel.rotateDepot(row);
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }
  };

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/EstimateList.html#Edit");
  }

  public TradeEstimatePanel() {
    addChildren(tradeGroupPanel = new TradeGroupPanel());
    addChildren(goodsPanel = new GoodsSelectPanel());
    addChildren(goodsSearchPanel = new GoodsInfoButton());

    ArrayList<String> stateStrings = new ArrayList<>();
    for (TradeState state:TradeState.values()) stateStrings.add(state.desc);

    Item custItem = tradeGroupPanel.getPanelItem();

    // Caption spacers alternate with named value spacers. The value spacers are the labels that
    // showTotal keeps up to date.
    Item stateItem = new LabeledItem("取引情報", new RowItems(
        new SpacerItem(null,"販売額："),
        new SpacerItem("totalLabel", ""),
        new SpacerItem(null,"入金（内金）："),
        new SpacerItem("receiveLabel", ""),
        new SpacerItem(null,"回収方法："),
        new SpacerItem("recoveryLabel", ""),
        new SpacerItem(null,"配送日："),
        new SpacerItem("deliveryLabel", "")
        ));

    // The customer panel gets 30 parts and the trade information gets 70 parts of the width.
    Item infoItem = new HorizontalLayout(
        new Item[] {custItem,stateItem},
        new int[] {30,70});

    Item addItem = new LabeledItem(null, "商品追加",
      new Layouts.CompositeItemBuilder(
        goodsSearchPanel.getPanelItem(),
        goodsPanel.getPanelItem(),
        null));

    // The third ButtonItem argument names the @EventHandler method of this class that runs on
    // click, for example "getClip" runs getClip.
    Item editItem = new LabeledItem(null, "商品編集", new ItemGroup(new Item[] {
        new ButtonItem(null, "ｸﾘｯﾌﾟ取得","getClip"),
        new ButtonItem(null, "状態","changeAllMethod"),
        new ButtonItem(null, "追加商品名", "extraNameEdit"),
        new ButtonItem(null, "売価変更", "setListPrice"),
        new ButtonItem(null, "割引設定", "discountRate"),
        new ButtonItem(null, "値引設定", "discountPrice"),
        new ButtonItem(null, "原価変更", "setCostPrice"),
        new ButtonItem(null, "小計挿入", "addGroup"),
        new ButtonItem(null, "デポ指定", "changeAllDepot"),
        new ButtonItem(null, "行削除", "deleteItem")
        } ));

    Item tradeItem = new LabeledItem(null, "取引編集", new ItemGroup(new Item[] {
        new ButtonItem("receiveButton", "入金編集", "receiveEdit"),
        new ButtonItem("recoveryButton", "回収編集","recoveryEdit"),
        new ButtonItem("deliveryButton", "配送編集","deliveryEdit"),
        } ));

    // Changing the radio choice calls modeChanged. Only the selected index matters, and it is read
    // later by confirmTrade.
    Item endItem = new LabeledItem(null, "終了状態", new Layouts.CompositeItemBuilder(null, null,
        new RadioOptions(
            "modeButtons",
            new String[] {"見積", "販売", "履歴"},
            "modeChanged")));

    Item bodyItem = new Layouts.ColumnLayout(
        infoItem,
        new Layouts.ColumnLayout(
            null,
            new FieldItem("itemGrid",Grid.class),
            new Layouts.CompositeItemBuilder(
                null,
                new ItemList(editItem, addItem),
                new ItemList(tradeItem, endItem))),
        null
    );

    panelItem =
        new FormItem(this, new Layouts.CompositeItemBuilder(
            null,
            bodyItem,
            null));
  }

  /**
   * Runs once the bound widgets exist. It fixes the column order, connects the listeners by method
   * name, and starts in estimate mode (index 0).
   */
  @Override
  protected void initialize() {
    if (log.isTraceEnabled()) log.trace("sessionSet");

    itemGrid.setRowSelect(true);
    itemGrid.setColumns(new Column[] {
        codeColumn, nameColumn, listPriceColumn,
        discountColumn, salesPriceColumn, quantityColumn,
        totalColumn,statusColumn, costPriceColumn, realPriceColumn,
        grossProfitColumn, grossProfitRateColumn,
        depotColumn });

    itemGrid.addListener(GridSelectionEvent.class, this, "gridSelection");

    goodsPanel.addListener(GoodsSelectEvent.class, this, "goodsSelection");

    modeButtons.select(0);
    goodsPanel.setFocus();
  }

  private final void reset() {
  }

  /**
   * The model must be non-null. It is stored before showTotal is called, because showTotal reads
   * it, and then the customer panel, the totals and the grid row count are loaded from it.
   */
  public void setModel(TradeModel tradeModel) {
    assert tradeModel != null;
    this.tradeModel = tradeModel;
    settlement = tradeModel.toCashily();
    tradeModel.addListener(TradeEvent.class, this, "modelEvent");

    tradeGroupPanel.load(tradeModel.getCustTrade());

    showTotal();
    tradeModel.getCustTrade().getCustomer();
    itemGrid.setRowCount(tradeModel.getItemCount());
  }

  /**
   * Only logs and moves focus back to the goods panel. The chosen mode has no effect until
   * confirmTrade.
   */
  @EventHandler
  public void modeChanged(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("modeChanged:"+modeButtons.getSelectionIndex());
    goodsPanel.setFocus();
  }

  public void editCustomer(SelectionEvent e) {
    new CustomerSelector.CustomerEditDialog(getShell()).open(session, tradeModel.getCustTrade().getCustomer());
    goodsPanel.setFocus();
  }

  /**
   * 商品選択パネルからの「商品選択」イベント
   */
  @EventHandler public void goodsSelection(GoodsSelectEvent e) {
    addGoods(e.goods);
  }

  /**
   * Prompts in order for an extra name, a variable sales price and then a variable purchase price,
   * each only if the goods calls for it. Cancelling any prompt, or entering a price of zero or
   * less, adds nothing. The quantity is always one.
   */
  protected void addGoods(Goods goods) {

    if (log.isTraceEnabled()) log.trace("goodsEntry "+goods.getFullName());
    // Returns before any prompt if the panel has already been disposed.
    if (this.isDisposed()) return;

    /** 追加商品名 */
    String extraName = null;
    if (goods.gds_has_extra_name) {
      extraName = InputDialogs.showInput(getShell(), "商品追加名", "商品の追加名を入力してください", null);
      if (extraName == null) return;
      // The entered extra name is passed through normalizeWhitespace before it is stored.
      extraName = StringUtil.normalizeWhitespace(extraName);
    }

    /** 可変売価金額 */
    GsPrice salesPrice = null;
    String message = null;
    // The message doubles as a flag: it is non-null only for goods with a variable sales price.
    if (goods.gds_var_sales_price) message = "可変売価商品です。税込価格";

    if (message != null) {
      Integer value = new PriceInputDialog(getShell(), message).open();
      if (value == null) return;
      if (value <= 0) return;
      salesPrice = new GsPrice(value);
    }

    /** 可変仕入額 */
    GsPrice purchasePrice = null;
    if (goods.gds_var_purchase_price) {
      Integer value = new PriceInputDialog(getShell(), "可変仕入価商品です。税別仕入価格").open();
      if (value == null) return;
      if (value <= 0) return;
      purchasePrice = new GsPrice(value);
    }

    // The model then fires TradeRowAdded, and modelEvent grows the grid and selects the new last
    // row.
    tradeModel.addGoods(goods, salesPrice, purchasePrice,
        GsQuantity.ONE, extraName);
     showTotal();
    goodsPanel.setFocus();
  }


  /**
   * itemGridの選択行変更を監視する。
   * 選択行に商品があれば、その商品を商品ストアに通知する。
   * @param e 選択イベント
   */
  @EventHandler protected void gridSelection(GridSelectionEvent e) {
    if (e.row < 0) return;
    Goods goods = findGoodsAt(e.row);
    if (goods == null) return;
    GoodsStore goodsStore = (GoodsStore)session.getStore(Goods.class);
    goodsStore.select(null, goods);
  }

  /**
   * モデルからのイベントを監視する。
   * @param e イベント
   */
  @EventHandler protected void modelEvent(TradeEvent e) {
    if (log.isTraceEnabled()) log.trace("modelEvent "+e);
    if (e instanceof TradeRowAdded) {
      itemGrid.setRowCount(tradeModel.getItemCount());
      itemGrid.setSelection(tradeModel.getItemCount()-1, 0);
    }
    else if (e instanceof TradeRowCountChanged) {
      int count = tradeModel.getItemCount();
      itemGrid.setRowCount(count);
      if (log.isTraceEnabled()) log.trace("itemCount "+tradeModel.getItemCount());
    }
    else if (e instanceof TradeRowUpdated) {
      TradeRowUpdated event = (TradeRowUpdated)e;
      itemGrid.invalidateRow(event.row);
    }
    else if (log.isTraceEnabled()) log.trace("ignored event "+e);
    showTotal();
  }

  @EventHandler
  public void receiveEdit(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("receiveEdit");
    (new ReceiveDialog(getShell())).open(session, tradeModel);;
    receiveLabel.setText(tradeModel.toCashily().toReceiptText()+"");
    goodsPanel.setFocus();
  }

  @EventHandler
  public void deliveryEdit(SelectionEvent e) {
    CustomerTrade custTrade = tradeModel.getCustTrade();
    Delivery info =
        (new DeliveryEditDialog(getShell())).executeWith(session, custTrade.getDelivery());
    if (info != null) {
      custTrade.setDelivery(info);
      showTotal();
    }
    goodsPanel.setFocus();
  }

  @EventHandler
  public void recoveryEdit(SelectionEvent e) {
    CustomerTrade custTrade = tradeModel.getCustTrade();
    Recovery info =
        (new RecoveryEdit.MethodField(getShell())).executeWith(session, custTrade.getRecovery());
    if (info != null) {
      custTrade.setRecovery(info);
      showTotal();
    }
    goodsPanel.setFocus();
  }


  /**
   * Builds one line of totals separated by full-width spaces. The cost total and gross profit rate
   * appear only when a cost total exists. The discount total is list minus sales, so a list of
   * 10000 and sales of 9000 show 1000.
   */
  protected void showTotal() {
    if (log.isTraceEnabled()) log.trace("calcTotal ... ");
    StringBuilder text = new StringBuilder();
    CustomerTrade custTrade = tradeModel.getCustTrade();
    if (custTrade.ctd_cost_price != null) {
      text.append("原価合計(別)：" + custTrade.ctd_cost_price.toString() + "　　");
    }
    text.append("値引前計(込)：" +custTrade.ctd_list_price.toString()+ "　　");
    text.append("値引合計(込)：" +custTrade.ctd_list_price.subtract(custTrade.ctd_sales_price.toPrice() ).toString()+ "　　");
    text.append("販売合計(込)：" +custTrade.ctd_sales_price.toString()+ "　　");
    if (custTrade.ctd_cost_price != null) {
      text.append("粗利率：" + Math.round(custTrade.ctd_gross_profit_rate) + "%　　");
    }
    totalLabel.setText(text.toString());

    receiveLabel.setText(tradeModel.toCashily().toReceiptText());
    recoveryLabel.setText(custTrade.getRecovery().toString());

    deliveryLabel.setText(custTrade.getDelivery().toString());
  }

  @EventHandler
  public void discountPrice(SelectionEvent e) {
    int row = itemGrid.getSelectedRow();
    if (row <0) return;
    Integer value = new PriceInputDialog(getShell(), "値引額").open();
    if (value == null) return;
    GsMoney money = new GsMoney(value);
    if (money.isNegative()) return;
    tradeModel.setDiscountPrice(row, money);
    goodsPanel.setFocus();
  }

  @EventHandler
  public void changeAllMethod(SelectionEvent e) {
    tradeModel.unifyDiscountMethod();
    goodsPanel.setFocus();
  }

  @EventHandler
  public void setCostPrice(SelectionEvent e) {
    TradeItem goodsItem = getSelectedItem();
    if (goodsItem == null) return;
    if (!goodsItem.getGoods().gds_var_purchase_price) return;
    Integer value = new PriceInputDialog(getShell(), "商品原価(税別)").open();
    if (value == null) return;
    if (value <= 0) return;
    tradeModel.setItemCost(itemGrid.getSelectedRow(), new GsPrice(value));
  }

  @EventHandler
  public void setListPrice(SelectionEvent e) {
    int row = itemGrid.getSelectedRow();
    TradeItem goodsItem = getSelectedItem();
    if (goodsItem == null) return;


    Goods goods = goodsItem.getGoods();

    boolean recordChange = false;
    String message;
    if (goods.gds_var_sales_price) {
      message = "可変売価商品です。税込価格";
    }
    else {
      message = "商品単価（税込）";
      recordChange = true;
    }
    Integer value = new PriceInputDialog(getShell(), message).open();
    if (value == null) return;
    if (value <= 0) return;
    tradeModel.setItemPrice(row, new GsPrice(value));

    if (recordChange) {
      Terminal terminal = Terminal.getCurrent();
      Staff staff = StaffManager.chooseStaff(getShell(), session);
      PriceStore.PriceStoreImpl priceStore = (PriceStore.PriceStoreImpl)session.getStore(PriceStore.class);
      priceStore.addRecord(terminal.f_id, goodsItem.getGoodsId(), value, staff.f_id);
    }
  }

  @EventHandler
  public void changeAllDepot(SelectionEvent e) {
    tradeModel.rotateAllDepots();
    goodsPanel.setFocus();
  }

  @EventHandler
  public void discountRate(SelectionEvent e) {
    int row = itemGrid.getSelectedRow();
    if (row <0) return;
    Integer value = new PriceInputDialog(getShell(), "割引率").open();
    if (value == null) return;
    if (value < 0) return;
    tradeModel.setDiscountRate(row, value);
    goodsPanel.setFocus();
  }

  @EventHandler
  public void addGroup(SelectionEvent e) {
    final String error = tradeModel.getSubtotalError();
    if (error != null) {
      MessageDialogs.showWarning(getShell(), error);
      return;
    }
    tradeModel.addGroup();
    goodsPanel.setFocus();
  }

  @EventHandler
  public void deleteItem(SelectionEvent e) {

    int row = itemGrid.getSelectedRow();
    if (row<0) return;
    if (log.isTraceEnabled()) log.trace("deleteItem "+row);

    TradeRow<?> item = tradeModel.getItem(row);
    if (item.isMarked()) {
      MessageDialogs.showWarning(getShell(), "削除できません");
      return;
    }

    Record rec = item.getRecord();
    if (rec instanceof TradeGroup && row < tradeModel.getItemCount()-1) {
      boolean yes = MessageDialogs.askConfirm(getShell(),  "途中の小計行を削除して良いのですか？");
      if (!yes) return;
    }

    if (log.isTraceEnabled()) log.trace("deletetem "+row);
    tradeModel.deleteItem(row);
    goodsPanel.setFocus();
  }

  @EventHandler
  public void extraNameEdit(SelectionEvent e) {
    TradeItem goodsItem = getSelectedItem();
    if (goodsItem == null) return;
    if (!goodsItem.getGoods().gds_has_extra_name) return;
    String extraName = goodsItem.getRecord().getExtraName();
    extraName = InputDialogs.showInput(getShell(), "追加商品名", "追加商品名を編集してください",extraName);
    if (extraName == null) return;
    goodsItem.setExtraName(extraName);
    refreshSelectedRow();
  }

  /**
   * Returns null when no row is selected. Otherwise the model decides which goods item matches
   * that row.
   */
  private TradeItem getSelectedItem() {
    int row = itemGrid.getSelectedRow();
    if (row <0) return null;
    return tradeModel.getGoodsItem(row);
  }

  private void refreshSelectedRow() {
    int row = itemGrid.getSelectedRow();
    if (row<0) return;
    itemGrid.invalidateRow(row);
  }

  /**
   * Each clipboard goods goes through addGoods, so each one may prompt. Cancelling skips only that
   * goods, and the loop carries on.
   */
  @EventHandler public void getClip(SelectionEvent e) {
    Goods[] gs = GoodsClipboard.loadGoods(session);
    for (Goods g : gs) addGoods(g);
  }




  /**
   * Returns the model when the chosen save path succeeds. It returns null when a check fails or
   * the user declines.
   */
  public TradeModel confirmTrade() {
    boolean result = false;
    switch(modeButtons.getSelectionIndex()) {
    case MODE_ESTIMATE:
      result = saveEstimate();
      break;
    case MODE_SALE:
      result = saveSales();
      break;
    case MODE_HISTORY:
      result = saveSalesHistory();
      break;
    }
    if (!result) return null;
    return tradeModel;
  }

  /**
   * Needs at least one row and a confirmation. The estimate step runs inside a savepoint, and then
   * a quotation is printed.
   */
  protected boolean saveEstimate() {

    if (tradeModel.getItemCount() == 0) {
      MessageDialogs.showWarning(getShell(), "商品登録がありません");
      return false;
    }

    boolean yes = MessageDialogs.askConfirm(getShell(),  "見積編集を終了します。\n\n見積は後ほど何度でも修正が可能です。");
    if (!yes) return false;

    Transaction savept = session.setSavePoint();
    try {
      tradeModel.estimate();
      savept.commit();
    } finally {
      savept.rollback();
    }

    InvoiceReport.printInvoiceWithDialog(getShell(), session, tradeModel, "御見積書", true);
    return true;
  }

  /**
   * Checks run in a fixed order: rows present, delivery, settlement, recovery method, and a final
   * confirmation. Any failure or refusal returns false before anything is saved.
   */
  protected boolean saveSales() {

    CustomerTrade custTrade = tradeModel.getCustTrade();

    //*********************
    // 商品登録チェック
    //*********************
    if (tradeModel.getItemCount() == 0) {
      MessageDialogs.showWarning(getShell(), "商品登録がありません");
      return false;
    }

    //*********************
    // 配送チェック
    //*********************
    Delivery info = tradeModel.getCustTrade().getDelivery();
    // If any goods is not brought back by the customer, a delivery date is required. Otherwise an
    // existing delivery date is cleared, after the user confirms.
    if (tradeModel.hasNonBringBackGoods()) {
      if (info.getDate() == null) {
        MessageDialogs.showWarning(getShell(), "配送指定がありません");
        return false;
      }
    }
    else {
      if (info.getDate() != null) {
        boolean yes = MessageDialogs.askConfirm(getShell(),
            "配送商品が無いのに配送指定があります。削除されます。");
        if (!yes) return false;
        info.clear();
        custTrade.setDelivery(info);
      }
    }

    //*********************
    // 入金チェック
    //*********************
    SettlementStatus status = settlement.getStatus();
    // The settlement computed in setModel must report settled-ok, or its own message is shown.
    if (!status.isSettledOk()) {
      MessageDialogs.showWarning(getShell(), status.toMessage());
      return false;
    }

    //***************************************
    // 回収方法指定のチェック
    //***************************************
    Recovery recovery = custTrade.getRecovery();
    GsMoney overOrShort = status.getOverOrShort();
    // A negative over-or-short amount is treated as a balance sold on account. It needs a recovery
    // method, and a confirmation when the customer's rank has a warning text.
    if (overOrShort.isNegative()) {
      if (recovery.getMethodId() == null) {
        MessageDialogs.showWarning(getShell(), "回収方法の指定がありません");
        return false;
      }

      Customer customer = custTrade.getCustomer();
      String warning = customer.getRank().getWarningText();
      if (warning != null) {
        boolean yes = MessageDialogs.askConfirm(getShell(),
          "この顧客は「"+warning+"」です。\n"+
          "売掛にして良いのですか？");
        if (!yes) return false;
      }
    }
    else if (recovery.getMethodId() != null) {
      boolean yes = MessageDialogs.askConfirm(getShell(),
        "回収方法の指定は不要です。削除されます。");
      if (!yes) return false;
      recovery.clear();
      custTrade.setRecovery(recovery);
    }

    boolean yes = MessageDialogs.askConfirm(getShell(), "この内容で販売を完了します。\n\n完了後の商品等の編集はできません。十分ご確認ください。");
    if (!yes) return false;

    // The inventory-affecting completion runs inside a savepoint, and then the whole session is
    // committed.
    Transaction savept = session.setSavePoint();
    try {
      tradeModel.completeWithInventory();
      savept.commit();
    } finally {
      savept.rollback();
    }
    session.commit(null);

    // charge is fixed to true, so the invoice title is the one printed.
    boolean charge = true;
    InvoiceReport.printInvoiceWithDialog(getShell(), session, tradeModel, charge?"請求書":"納品書", true);

    return true;
  }

  /**
   * Skips the item and delivery checks. It needs settled-ok, a negative over-or-short amount and a
   * recovery method, then a date from the picker. It only sets the trade date on the model, and
   * saves nothing here.
   */
  protected boolean saveSalesHistory() {
    CustomerTrade custTrade = tradeModel.getCustTrade();

    SettlementStatus status = settlement.getStatus();
    if (!status.isSettledOk()) {
      MessageDialogs.showWarning(getShell(), status.toMessage());
      return false;
    }

    GsMoney overOrShort = status.getOverOrShort();
    if (overOrShort.isNotNegative()) {
      MessageDialogs.showWarning(getShell(), "売掛になりません");
      return false;
    }

    Recovery recovery = custTrade.getRecovery();
    if (recovery.getMethodId() == null) {
      MessageDialogs.showWarning(getShell(), "回収方法の指定がありません");
      return false;
    }

    EDate date = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
    if (date == null) return false;

    boolean yes = MessageDialogs.askConfirm(getShell(), "販売日 "+date+" の販売履歴を作成しますか？");
    if (!yes) return false;

    tradeModel.setTradeDate(date);
    return true;
  }


  /**
   * Returns null for rows that are not TradeItem, such as subtotal rows.
   */
  private TradeItem getItemAt(int row) {
    TradeRow item = tradeModel.getItem(row);
    if (item instanceof TradeItem) return (TradeItem)item;
    return null;
  }

  /**
   * These two helpers tell row kinds apart by the type of record the row holds, and each returns
   * null for the other kind.
   */
  private CustomerTradeGoods getTradeGoodsAt(int row) {
    Record rec = tradeModel.getItem(row).getRecord();
    if (rec instanceof CustomerTradeGoods) return (CustomerTradeGoods)rec;
    return null;
  }

  private TradeGroup getTradeGroupAt(int row) {
    Record rec = tradeModel.getItem(row).getRecord();
    if (rec instanceof TradeGroup) return (TradeGroup)rec;
    return null;
  }

  /**
   * Returns null for non-goods rows. Otherwise the goods is resolved by id through the session's
   * goods store.
   */
  private Goods findGoodsAt(int row) {
    CustomerTradeGoods tradeGoods = getTradeGoodsAt(row);
    if (tradeGoods == null) return null;
    GoodsStore goodsStore = (GoodsStore)session.getStore(Goods.class);
    return goodsStore.findById(tradeGoods.ctg_goods_id);
  }

  /**
   * A dialog around a new panel. Its input goes to setModel, and its output is confirmTrade's
   * result, either the model or null.
   */
  public static class TradeEditorFactory extends BaseEditorDialog<TradeEstimatePanel,TradeModel> {

    public TradeEditorFactory(Control parent) {
      super(parent, "顧客取引", new TradeEstimatePanel());
    }

    @Override protected void setInput(TradeModel t) {
      panel.setModel(t);
    }

    @Override
    protected TradeModel getOutput() {
      return panel.confirmTrade();
    }
  }

}
