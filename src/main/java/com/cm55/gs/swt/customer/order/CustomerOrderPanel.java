/*
 * Builds an SWT form for editing one customer order: a goods grid whose rows are either goods
 * lines or subtotal groups, a total label, and buttons that call handler methods of this panel by
 * name. Two nested dialogs wrap the panel: one loads an existing OrderEditor, the other builds a
 * new editor from a customer and category, and both return whatever commitOrder returns. The
 * OrderEditor in orderModel is the shared state. Grid columns read it row by row, button handlers
 * change it, and its TradeEvent notifications reach modelEvent, which resizes or repaints the grid
 * and refreshes the total.
 */
package com.cm55.gs.swt.customer.order;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.SingleItem;
import com.cm55.gs.bl.trade.CustomerView;
import com.cm55.gs.bl.trade.edit.CustomerAndCategory;
import com.cm55.gs.bl.trade.GoodsItem;
import com.cm55.gs.bl.trade.GroupItem;
import com.cm55.gs.bl.trade.OrderEditor;
import com.cm55.gs.bl.trade.TradeEvent;
import com.cm55.gs.bl.trade.TradeItem;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerOrder;
import com.cm55.gs.db.customer.CustomerOrderGoods;
import com.cm55.gs.db.customer.CustomerOrderGroup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tempprice.PriceStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.CustomerSelector;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 受注編集パネル
 */
public class CustomerOrderPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(CustomerOrderPanel.class);

  // モデル
  private OrderEditor orderModel;
  /**
   * Rebuilt from the order's customer each time an editor is applied.
   */
  private CustomerView customerView;

  // 得意先表示コントロール群
  @Bound
  public Label categoryLabel;
  // 売上区分

  @Bound
  public TextEdit extOrderNoText;
  // 楽天等受注番号

  // 商品系コントロール郡
  private GoodsInfoButton goodsSearchPanel;
  /**
   * Most actions end by giving focus back to this list. Its selection events lead to addGoods.
   */
  private GoodsSelectPanel goodsListPanel;

  /**
   * Has one row per item of orderModel, and a row index is the same as the model's item index, so
   * the column code passes grid rows straight to the model.
   */
  @Bound
  public Grid itemGrid;

  // 金額表示
  @Bound
  public Label2 totalLabel;

  /**
   * Passed as the second column argument, the sample text that sizes the price and amount columns.
   */
  private static final String SAMPLE_WIDTH_TEXT = "123456789012";

  /**
   * Dialog for an existing order. The editor given as input goes straight to the panel, and the
   * output is the committed editor, or null when commitOrder refuses an order with no items.
   */
  public static class EditOrderPanel extends BasePanel.BaseEditorDialog<CustomerOrderPanel, OrderEditor> {

    public EditOrderPanel(Control parent) {
      super(parent, "受注編集", new CustomerOrderPanel());
    }

    @Override
    protected void setInput(OrderEditor model) {
      panel.setOrderModel(model);
    }

    @Override
    protected OrderEditor getOutput() {
      // コミット
      return panel.commitOrder();
    }

  }

  /**
   * Dialog for a new order. Its input is a customer and category pair, from which the panel builds
   * a fresh OrderEditor before the same commit path runs.
   */
  public static class NewOrderPanel extends BasePanel.AbstractInputDialog<CustomerOrderPanel, CustomerAndCategory, OrderEditor> {

    public NewOrderPanel(Control parent) {
      super(parent, "新規受注", new CustomerOrderPanel());
    }

    @Override
    protected void setInput(CustomerAndCategory model) {
      panel.setCustomerAndCategory(model);
    }

    @Override
    protected OrderEditor getOutput() {
      // コミット
      return panel.commitOrder();
    }

  }

  // コンストラクタ
  public CustomerOrderPanel() {

    // The child panels are created before the layout below, because their panel items are placed
    // inside it.
    addChildren(goodsListPanel = new GoodsSelectPanel());
    addChildren(goodsSearchPanel = new GoodsInfoButton());

    // Each button's third argument matches the name of a SelectionEvent handler on this panel, for
    // example discountRate.
    Item editItem = new ItemGroup(
      new ButtonItem(null, "追加商品名", "extraNameEdit"),
      new ButtonItem(null, "売価変更", "setListPrice"),
      new ButtonItem(null, "割引設定", "discountRate"),
      new ButtonItem(null, "値引設定", "discountPrice"),
      new ButtonItem(null, "小計挿入", "addGroup"),
      new ButtonItem(null, "行削除", "deleteItem")
    );

    Item addItem = new Layouts.CompositeItemBuilder(
      goodsSearchPanel.getPanelItem(),
      goodsListPanel.getPanelItem(),
      editItem
    );

    Item allocItem = new ItemGroup(
      new ButtonItem(null, "全引当済", "allocAll"),
      new ButtonItem(null, "全未引当", "allocNone")
    );

    Item goodsListItem = new Layouts.ColumnLayout(
      null,
      new FieldItem("itemGrid", Grid.class), 
      new ItemList(
        new ActionItem(allocItem), 
        addItem 
      )
    );

    Item totalItem = new LabeledItem(
      null,
      "金額", 
      new Layouts.CompositeItemBuilder(
        null, 
        new LabelItem("totalLabel", ""), 
        new ButtonItem(null, "ﾎﾟｲﾝﾄ使用額", "setUseRewards")
      )
    );

    
    // A header row holds the sales category label and the external order number field. Below it, a
    // GridItem splits the width 70 to 30 between the goods area and the recovery and delivery
    // buttons.
    Item bodyItem = new Layouts.ColumnLayout(
      // 先頭は空き
      new ItemList(
        (Item)null,
        new ItemGroup(
          new LabeledItem(
            null,
            "販売区分・受注区分",
            new SpacerItem("categoryLabel", "")
          ),
          new LabeledItem(
            null,
            "楽天等受注番号",
            new FieldItem("extOrderNoText", TextEdit.class)
          )
        )
      ),
      new GridItem(
        new Item[] {
          new Layouts.ColumnLayout(
            null,
            new LabeledItem(null, "商品", goodsListItem),
            totalItem
          ),
          new LabeledItem(
            null,
            "回収・配送・備考",
            new Layouts.CompositeItemBuilder(
              null,
              null,
              new SingleItem(
                new ItemList(
                  new ButtonItem(null, "回収", "editRecovery"),
                  new ButtonItem(null, "配送", "editDelivery")
                )
              )
            )
          )
        },
        new int[] { 70, 30 }
      ),
      null
    );
    
    // The @Bound fields share their names with the item names used in this layout, such as
    // itemGrid and totalLabel.
    panelItem = new FormItem(
      this,
      bodyItem
    );


  }

  @Override
  protected void initialize() {
    if (logger.isTraceEnabled()) logger.trace("sessionSet");
    itemGrid.setRowSelect(true);

    // The grid calls each column's getText once per row. The row helpers return null for the other
    // kind of row, so each column first tries the goods line and falls back to the group.
    itemGrid.setColumns(
      // コード
      new RightTextColumn("コード", "1234567890") {
        @Override
        protected String getText(int row) {
          Goods g = getGoodsAt(row);
          if (g != null)
            return g.gds_code + "";
          return "";
        }
      },

      // 名前
      new Column("商品名・規格", null) {
        @Override
        protected String getText(int row) {
          CustomerOrderGoods tradeGoods = getTradeGoodsAt(row);
          if (tradeGoods != null)
            return tradeGoods.getGoodsName(false);
          // Any row that is not a goods line is taken to be a subtotal group.
          assert (getTradeGroupAt(row) != null);
          return "　　----　小計　----";
        }
      },

      // 商品単価
      new RightTextColumn("価格", SAMPLE_WIDTH_TEXT) {
        @Override
        protected String getText(int row) {
          CustomerOrderGoods tradeItem = getTradeGoodsAt(row);
          if (tradeItem != null)
            return tradeItem.cog_list_price.toString();

          // On a group row the price column shows the group's sales total.
          CustomerOrderGroup group = getTradeGroupAt(row);
          return group.cop_sales_total.toString();
        }
      },

      // 特売
      new TextColumn("特", "特売") {

        @Override
        protected String getText(int row) {
          CustomerOrderGoods tradeItem = getTradeGoodsAt(row);
          if (tradeItem == null)
            return "";
          return tradeItem.cog_bargain_id != null ? "○" : "";
        }

      },

      // 割引・値引
      new RightTextColumn("引", SAMPLE_WIDTH_TEXT) {
        @Override
        protected String getText(int row) {
          CustomerOrderGoods tradeItem = getTradeGoodsAt(row);
          // A rate takes precedence over an amount. A rate of 10 with an amount of 50 shows "10%",
          // a rate of 0 with an amount of 50 shows "50円", and when both are zero the cell is
          // blank. A group's discount is stored as money and converted to a price for the zero
          // check.
          int rate = 0;
          GsPrice price = null;
          if (tradeItem != null) {
            rate = tradeItem.cog_discount_rate;
            price = tradeItem.cog_discount_price;
          } else {
            CustomerOrderGroup group = getTradeGroupAt(row);
            rate = group.cop_discount_rate;
            price = group.cop_discount_price.toPrice();
          }
          if (rate != 0)
            return rate + "%";
          if (!price.isZero())
            return price.toString() + "円";
          return "";
        }
      },

      // 変更価格
      new RightTextColumn("変更価", SAMPLE_WIDTH_TEXT) {
        @Override
        protected String getText(int row) {
          CustomerOrderGoods tradeItem = getTradeGoodsAt(row);
          if (tradeItem != null)
            return tradeItem.cog_sales_price.toString();
          // On a group row this column shows the group total after its discount.
          CustomerOrderGroup group = getTradeGroupAt(row);
          return group.discountedTotal().toString();

        }
      },

      // 数量
      new RightTextColumn("数量", "12345678") {
        @Override
        protected String getText(int row) {
          CustomerOrderGoods tradeItem = getTradeGoodsAt(row);
          return tradeItem != null ? tradeItem.cog_quantity + "" : "";
        }

        @Override
        protected boolean isEditable(int row) {
          if (getTradeGoodsAt(row) != null)
            return true;
          return false;
        }

        @Override
        protected void onClick(int row) {
          // Clicks on group rows are ignored. The dialog is preset with the goods' frac quantity,
          // and a cancelled or zero entry leaves the line unchanged.
          GoodsItem goodsItem = orderModel.getGoodsItem(row);
          if (goodsItem == null)
            return;

          if (!CustomerOrderPanel.this.isEditable())
            return;
          Goods goods = goodsItem.getGoods();

          GsQuantity qty = new QuantityDialog(getShell(), "数量").setValue(goods.gds_frac_quantity).open();
          if (qty == null)
            return;
          if (qty.isZero())
            return;
          goodsItem.setQuantity(qty);
          goodsListPanel.setFocus();
        }
      },

      // 金額
      new RightTextColumn("合計", SAMPLE_WIDTH_TEXT) {
        @Override
        public String getText(int row) {
          // Computed on each paint rather than read from a stored field: the sales price times the
          // quantity, converted to money. For example, a price of 120 with a quantity of 3 shows
          // 360. Group rows are left blank.
          TradeItem _item = orderModel.getItem(row);
          if (!(_item instanceof GoodsItem))
            return "";
          GoodsItem item = (GoodsItem) _item;
          CustomerOrderGoods cg = item.getTradeGoods();
          GsPrice p = cg.cog_sales_price;
          GsMoney m = p.multiplyBy(cg.cog_quantity).toMoney();
          return m.toString();
        }
      },

      // 実売価
      new RightTextColumn("実態", SAMPLE_WIDTH_TEXT) {
        @Override
        protected String getText(int row) {
          CustomerOrderGoods tradeItem = getTradeGoodsAt(row);
          return tradeItem != null ? tradeItem.cog_real_price.toString() : "";
        }
      },

      // 引当数量
      new RightTextColumn("引当数量", "1234567890") {
        @Override
        protected String getText(int row) {
          GoodsItem goodsItem = orderModel.getGoodsItem(row);
          if (goodsItem == null)
            return "----";
          return null;
        }

        @Override
        protected boolean isEditable(int row) {
          if (orderModel.getGoodsItem(row) != null)
            return true;
          return false;
        }

        @Override
        protected void onClick(int row) {
          // The finally block returns focus to the goods list even when the dialog returns null.
          try {
            GsQuantity newAlloc = new QuantityDialog(getShell(), "引当数量").open();
            if (newAlloc == null)
              return;
            orderModel.getGoodsItem(row);
            invalidateRow(row);
          } finally {
            goodsListPanel.setFocus();
          }
        }
      },

      // 引当状況
      new TextColumn("引当状況", "引当状況　") {
        @Override
        protected String getText(int row) {
          GoodsItem goodsItem = orderModel.getGoodsItem(row);
          if (goodsItem == null)
            return "----";
          return null;
        }
      }

    );

    // Listeners are registered by method name, so renaming gridSelection or goodsSelection breaks
    // the wiring.
    itemGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // 商品
    goodsListPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsSelection");
    goodsListPanel.setFocus();
    

    // 金額
    totalLabel.setAlignment(SWT.RIGHT);

  }

  /**
   * Every editing handler checks this gate first. Here it returns true, so all of them proceed.
   */
  public boolean isEditable() {
    return true;
  }

  /**
   * 顧客+カテゴリを内部コントロールにセットする。
   * @param custAndCat
   */
  public void setCustomerAndCategory(CustomerAndCategory custAndCat) {

    if (logger.isTraceEnabled())
      logger.trace("setCustomerAndCategory " + custAndCat);
    assert (custAndCat != null);

    // A new editor is built on the current session, and the customer and category are set before
    // the staff and terminal are assigned.
    orderModel = new OrderEditor(session);
    orderModel.setCustomer(custAndCat.customer);
    orderModel.setCategory(custAndCat.category);

    // スタッフを選択させる
    Staff staff = StaffManager.chooseStaff(getShell(), session);

    // The staff chosen in the dialog is passed on as it is, together with the current terminal.
    orderModel.assignTerminal(Terminal.getCurrent(), staff);

    CustomerOrder custTrade = orderModel.getOrder();
    // Totals are recalculated before applyOrderModel so that the label shows computed values.
    orderModel.recalculateTotal();

    applyOrderModel();
  }

  /**
   * 設定されたモデルによって各コントロールを初期化する。
   */
  public void setOrderModel(OrderEditor orderModel) {
    // Used by the edit dialog. The panel adopts the caller's editor rather than a copy.
    this.orderModel = orderModel;
    applyOrderModel();
  }

  /**
   * 受注モデルを設定されたこと
   */
  private void applyOrderModel() {

    CustomerOrder trade = orderModel.getOrder();

    // The listener is added on every apply. The new-order path always applies a freshly built
    // editor.
    orderModel.addListener(TradeEvent.class, this, "modelEvent");

    showTotal();

    // 得意先
    Customer customer = orderModel.getOrder().getCustomer();
    customerView = new CustomerView(customer);

    // Sets the grid's row count from the model's item count, so the grid shows the loaded items.
    itemGrid.setRowCount(orderModel.itemCount());
    Terminal terminal = Terminal.getCurrent();
    Depot depot = (Depot) session.getById(terminal.trm_depot_id);
  }

  /**
   * 得意先編集ダイアログを出す
   * @param e
   */
  public void showCustomerSelection(SelectionEvent e) {
    // Opens the customer edit dialog on the order's current customer, then focus goes back to the
    // goods list.
    new CustomerSelector.CustomerEditDialog(getShell()).open(session, orderModel.getOrder().getCustomer());
    goodsListPanel.setFocus();
  }

  @EventHandler
  public void goodsSelection(GoodsSelectPanel.GoodsSelectEvent e) {
    addGoods(e.goods);
  }

  /**
   * 商品登録イベント。
   * @param goods 商品。
   */
  protected void addGoods(Goods goods) {

    if (logger.isTraceEnabled())
      logger.trace("goodsEntry " + goods.getFullName());

    // Stops if the panel is already disposed or editing is not allowed.
    if (isDisposed())
      return;

    if (!isEditable())
      return;

    // Prompts run in order: extra name, variable sales price, variable purchase price. Cancelling
    // any prompt, or entering a price of zero or less, returns before anything is added.
    String extra = null;

    // 追加商品名。
    if (goods.gds_has_extra_name) {
      extra = InputDialogs.showInput(getShell(), "商品追加名", "商品の追加名を入力してください", null);
      if (extra == null)
        return;
      // Whitespace in the extra name is normalised before it is stored.
      extra = StringUtil.normalizeWhitespace(extra);
    }

    String message;
    GsPrice sales = null;

    // 可変販売価格。
    message = null;
    if (goods.gds_var_sales_price) {
      message = "可変売価商品です。税込価格";
    }

    if (message != null) {
      Integer p = new PriceInputDialog(getShell(), message).open();
      if (p == null)
        return;
      if (p <= 0)
        return;
      sales = new GsPrice(p);
    }

    GsPrice purchase = null;
    // 可変仕入価格。
    if (goods.gds_var_purchase_price) {
      Integer p = new PriceInputDialog(getShell(), "可変仕入価商品です。税別仕入価格").open();
      if (p == null)
        return;
      if (p <= 0)
        return;
      purchase = new GsPrice(p);
    }

    // 商品をモデルに追加する
    orderModel.addGoods(goods, sales, purchase, GsQuantity.ONE, extra);
    showTotal();
    goodsListPanel.setFocus();
  }

  @EventHandler
  protected void gridSelection(GridEvents.GridSelectionEvent e) {

    // A negative row means no row is selected.
    if (e.row < 0)
      return;

    Goods goods = getGoodsAt(e.row);
    if (goods == null)
      return;

    // Passes the selected row's goods to the goods store's select. Rows with no goods return
    // before this point.
    Goods.GoodsStore gstore = (Goods.GoodsStore) session.getStore(Goods.class);
    gstore.select(null, goods);

  }

  @EventHandler
  public void allocAll(SelectionEvent e) {
  }

  @EventHandler
  public void allocNone(SelectionEvent e) {
  }

  /**
   * 受注モデルイベント
   * @param e
   */
  @EventHandler
  protected void modelEvent(TradeEvent e) {
    if (logger.isTraceEnabled())
      logger.trace("modelEvent " + e);

    // After an insert the grid is resized and the last row is selected, so with 5 items row 4 is
    // selected. A removal only resizes the grid, and a change repaints only the given row. Every
    // event, handled or not, refreshes the total.
    if (e instanceof TradeEvent.Inserted) {
      itemGrid.setRowCount(orderModel.itemCount());
      itemGrid.setSelection(orderModel.itemCount() - 1, 0);

    } else if (e instanceof TradeEvent.Removed) {
      int rows = orderModel.itemCount();
      itemGrid.setRowCount(rows);
      if (logger.isTraceEnabled())
        logger.trace("itemCount " + orderModel.itemCount());

    } else if (e instanceof TradeEvent.Changed) {
      TradeEvent.Changed ce = (TradeEvent.Changed) e;
      itemGrid.invalidateRow(ce.row);
    } else {
      if (logger.isTraceEnabled())
        logger.trace("ignored event " + e);
    }
  
    showTotal();

  }
  
  // 受注の各合計を表示する
  protected void showTotal() {
    if (logger.isTraceEnabled()) logger.trace("calcTotal ... ");

    // Shows three figures separated by wide spaces: the list total, the discount as list total
    // minus sales total, and the sales total. A list total of 1000 and a sales total of 900 show a
    // discount of 100.
    StringBuilder s = new StringBuilder();
    CustomerOrder ord = orderModel.getOrder();
    
    s.append("値引前計："+ord.cod_list_price.toString() + "　　");
    s.append("値引合計："+(ord.cod_list_price.subtract(ord.cod_sales_price.toPrice())).toString() + "　　");
    s.append("販売合計："+ord.cod_sales_price.toString() + "　　");
    
    totalLabel.setText(s.toString());
  }

  @EventHandler
  public void setUseRewards(SelectionEvent e) {
  }

  @EventHandler
  public void editRecovery(SelectionEvent e) {
  }

  @EventHandler
  public void editDelivery(SelectionEvent e) {
  }

  /**
   * 値引
   */
  @EventHandler
  public void discountPrice(SelectionEvent e) {
    if (logger.isTraceEnabled())
      logger.trace("discountPrice");

    // Needs a selected row. The amount is set through TradeItem, so it applies to goods rows and
    // group rows alike. A negative amount is rejected and zero is accepted.
    int row = itemGrid.getSelectedRow();
    if (row < 0)
      return;

    if (!isEditable())
      return;

    Integer x = new PriceInputDialog(getShell(), "値引額").open();
    if (x == null)
      return;
    GsMoney m = new GsMoney(x);
    if (m.isNegative())
      return;
    orderModel.getItem(row).setDiscountPrice(m);
    goodsListPanel.setFocus();

  }

  /**
   * 商品単価を変更する。
   */
  @EventHandler
  public void setListPrice(SelectionEvent e) {
    if (logger.isTraceEnabled())
      logger.trace("setListPrice");

    // Needs a selected row and a current goods item, and the new price must be above zero.
    int row = itemGrid.getSelectedRow();
    if (row < 0)
      return;

    if (!isEditable())
      return;

    GoodsItem goodsItem = findCurrentGoodsItem();
    if (goodsItem == null)
      return;

    Goods goods = goodsItem.getGoods();
    boolean isRecord = false;
    String message;
    // Variable-price goods get a different prompt and are not recorded. Other goods are recorded
    // in the price store after the price is set, with the terminal, the goods id, the price and
    // the staff chosen here.
    if (goods.gds_var_sales_price) {
      message = "可変売価商品です。税込価格";
    } else {
      message = "商品単価（税込）";
      isRecord = true;
    }

    Integer x = new PriceInputDialog(getShell(), message).open();
    if (x == null)
      return;
    if (x > 0) {
      goodsItem.setListPrice(new GsPrice(x));
    } else {
      return;
    }

    if (isRecord) {
      Terminal terminal = Terminal.getCurrent();

      Staff staff = StaffManager.chooseStaff(getShell(), session);

      PriceStore.PriceStoreImpl store = (PriceStore.PriceStoreImpl) session.getStore(PriceStore.class);
      store.addRecord(terminal.f_id, goodsItem.getGoodsId(), x, staff.f_id);
    }
  }

  /**
   * 割引
   * @param e
   */
  @EventHandler
  public void discountRate(SelectionEvent e) {
    if (logger.isTraceEnabled())
      logger.trace("discountRate");

    // Needs a selected row. A negative rate is rejected, and there is no upper limit here. The
    // rate is set on any item type.
    int row = itemGrid.getSelectedRow();
    if (row < 0)
      return;

    if (!isEditable())
      return;

    Integer x = new PriceInputDialog(getShell(), "割引率").open();
    if (x == null)
      return;
    if (x < 0)
      return;

    orderModel.getItem(row).setDiscountRate(x);
    goodsListPanel.setFocus();
  }

  /**
   * 小計挿入。
   * @param e
   */
  @EventHandler
  public void addGroup(SelectionEvent e) {
    if (!isEditable())
      return;
    // 小計挿入可能な状態
    String message = orderModel.groupStatusMessage();
    if (message != null) {
      MessageDialogs.showError(getShell(), message);
      return;
    }

    orderModel.addGroup();

    goodsListPanel.setFocus();
  }

  @EventHandler
  public void deleteItem(SelectionEvent e) {
  }

  @EventHandler
  public void extraNameEdit(SelectionEvent e) {
  }

  private GoodsItem findCurrentGoodsItem() {
    return null;
  }

  /**
   * Repaints only the selected row and does nothing when no row is selected.
   */
  private void focusSelectedRow() {
    int row = itemGrid.getSelectedRow();
    if (row < 0)
      return;

    itemGrid.invalidateRow(row);
  }

  public OrderEditor commitOrder() {

    assert (orderModel.getCustomer() != null);

    // 商品があるかをチェックする
    if (orderModel.itemCount() == 0) {
      MessageDialogs.showError(getShell(), "商品がありません");
      return null;
    }

    // ペンディング小計があれば追加する。
    orderModel.addPendingGroup();

    // The model fills the transaction, the transaction runs against the session, and AccessChecker
    // then commits the session.
    Transaction3 trs = new Transaction3();
    CustomerOrder order = orderModel.getOrder();
    orderModel.write(trs);
    trs.tryExecute(session);

    AccessChecker.commit(getShell(), session);

    return orderModel;
  }

  /**
   * Returns null when the row holds a group.
   */
  private GoodsItem getGoodsItemAt(int row) {
    TradeItem item = orderModel.getItem(row);
    if (!(item instanceof GoodsItem))
      return null;
    return (GoodsItem) item;
  }

  /**
   * Returns null for group rows, and the columns rely on this to tell the row kinds apart.
   */
  private CustomerOrderGoods getTradeGoodsAt(int row) {
    GoodsItem item = orderModel.getGoodsItem(row);
    if (item == null)
      return null;
    return item.getTradeGoods();
  }

  /**
   * Returns null for goods rows.
   */
  private CustomerOrderGroup getTradeGroupAt(int row) {
    GroupItem grp = orderModel.getGroupItem(row);
    if (grp == null)
      return null;
    return grp.getTradeGroup();
  }

  /**
   * Looks the goods up by id through the session's goods store on every call. Group rows give
   * null.
   */
  private Goods getGoodsAt(int row) {
    CustomerOrderGoods item = getTradeGoodsAt(row);
    if (item == null)
      return null;
    Goods.GoodsStore gstore = (Goods.GoodsStore) session.getStore(Goods.class);
    return gstore.findById(item.cog_goods_id);
  }

}
