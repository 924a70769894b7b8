/*
 * Lists the goods rows produced by ClosingOrderBuilder and turns them into supplier orders. The
 * user can toggle direct delivery on a row, enter a custom unit price and edit the selected goods,
 * after which that row's supplier is reset to the goods' main supplier. doOrder creates the orders
 * for the chosen order kind inside a save point, shows the print/export dialog and then calls
 * closing(). The constructor builds only the layout; initialize builds the rows and grid columns
 * because it needs the session. AssumedOrderDialog overrides closing so that a finished order
 * closes the dialog without the cancel prompt.
 */
package com.cm55.gs.swt.customer.order2;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.DialogMode;
import com.cm55.gs.bl.closing.ClosingOrderBuilder;
import com.cm55.gs.bl.supplier.OrderBuilder.CustomerRow;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SupplierOrderKind;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ValueInputDialog;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.goods.GoodsEditTabs;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.gs.swt.supplier.order.PrintExportPanel;
import com.cm55.gs.swt.supplier.order.OrderKindPanel2;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 仮注パネル。
 * まず、選択商品一覧表が表示される。ここからひとつを選択可である。
 * 「商品編集」ボタンでは一覧表で選択された商品が修正される。
 * 「発注実行」ボタンにより発注書が作成される。
 */
public class AssumedOrderPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(AssumedOrderPanel.class);

  /** 発注書種類選択 */
  private OrderKindPanel2 orderTypeSelector;

  /** 商品一覧 */
  @Bound public Grid goodsGrid;

  /**
   * Shows the missing-supplier warning text, set by updateWarning and drawn in the warning color
   * set in initialize.
   */
  @Bound public Label warningLabel;

  /** 商品選択ボタン、実際は商品情報ボタン */
  private GoodsInfoButton goodsSelector;

  /** 顧客選択/修正ボタン */
  private CustomerTabSet customerSelector;

  /** 商品修正ボタン */
  @Bound public Button editGoodsButton;

  /** 仮注処理スロット */
  private ClosingOrderBuilder slots;

  public AssumedOrderPanel() {
    addChildren(orderTypeSelector = new OrderKindPanel2());
    addChildren(goodsSelector = new GoodsInfoButton());
    addChildren(customerSelector = new CustomerTabSet());

    // The grid and the warning label are stacked in one column under the 仮注商品 label.
    Item gridItem =
        new LabeledItem(
            null,
            "仮注商品",
            new Layouts.ColumnLayout(
                null, new FieldItem("goodsGrid", Grid.class), new SpacerItem("warningLabel", "")));

    // The customer and goods selector panels sit on the left and the two buttons on the right. The
    // third ButtonItem argument matches the editGoods and doOrder handler methods below.
    Item ctrlItem =
        new LabeledItem(
            null, "",
            new Layouts.CompositeItemBuilder(
                new ItemGroup(
                    new Item[] {
                      customerSelector.getPanelItem(),
                      goodsSelector.getPanelItem(),
                    }),
                null,
                new ItemGroup(
                    new Item[] {
                      new ButtonItem("editGoodsButton", "商品編集", "editGoods"),
                      new ButtonItem(null, "発注実行", "doOrder")
                    })));

    panelItem =
        new FormItem(
            this,
            new Layouts.ColumnLayout(
                new LabeledItem(null, "発注書種類", orderTypeSelector.getPanelItem()),
                gridItem,
                ctrlItem));
  }

  /*
   * アセンブルする
   * スロットを作る
   * テーブルを構築する
   */
  @Override
  protected void initialize() {
    // The builder is created here from the session, and the grid's row count is taken from it
    // once, at the end of this method.
    slots = new ClosingOrderBuilder(session);
    // Every column reads its value through getSlot(row), so a grid row index is also a builder row
    // index.
    goodsGrid.setColumns(
        new Column[] {
          new Column("仕入先", "＊＊＊＊＊＊＊＊") {
            @Override
            protected String getText(int row) {
              return getSlot(row).getSupplierName();
            }
          },
          new Column("顧客", "＊＊＊＊＊＊＊＊") {
            @Override
            protected String getText(int row) {
              return getSlot(row).getCustomerOfTrade().getName();
            }
          },
          new TextColumn("直送", "直送**") {
            @Override
            protected String getText(int row) {
              // A circle mark is shown for a direct-delivery row, and the cell is blank otherwise.
              return getSlot(row).isDirect() ? "○" : "";
            }

            @Override
            protected void onClick(int row) {
              // A click flips the direct flag on the builder row itself and redraws only that row.
              CustomerRow slot = getSlot(row);
              slot.setDirect(!slot.isDirect());
              getGrid().invalidateRow(row);
            }

            @Override
            protected boolean isEditable(int row) {
              return true;
            }
          },
          new NumberColumn("ｺｰﾄﾞ", "0123456789") {
            @Override
            protected Number getNumber(int row) {
              return getSlot(row).getGoods().gds_code;
            }
          },
          new Column("商品", null) {
            @Override
            protected String getText(int row) {
              return getSlot(row).getTradeGoods().getDisplayName();
            }
          },
          new TextColumn("税", "税 ") {
            @Override
            protected String getText(int row) {
              // 非 marks non-taxable goods.
              return getSlot(row).getTradeGoods().getGoods().gds_nontaxable ? "非" : "";
            }
          },
          new RightTextColumn("仕入単価", "1234567890") {
            @Override
            protected String getText(int row) {
              return getSlot(row).getPurchasePrice().toString();
            }
          },
          new RightTextColumn("今回単価", "1234567890") {
            @Override
            protected String getText(int row) {
              GsPrice price = getSlot(row).getCustomPrice();
              // The cell stays blank until a custom price has been entered.
              return price == null ? "" : price.toString();
            }

            @Override
            protected boolean isEditable(int row) {
              return true;
            }

            @Override
            protected void onClick(int row) {
              GsPrice price =
                  new ValueInputDialog<GsPrice>(AssumedOrderPanel.this.getShell(), "今回単価", GsPrice.class)
                      .setValue(true)
                      .open();
              // A null result leaves the row unchanged, and so does a negative price; zero is
              // accepted.
              if (price == null) return;
              if (price.isNegative()) return;
              slots.getRow(row).setCustomPrice(price);
              invalidateRow(row);
            }
          },
          new RightTextColumn("数量", "12345678") {
            @Override
            protected String getText(int row) {
              return getSlot(row).getQuantity().toString();
            }
          },
          new RightTextColumn("合計", "123456789012") {
            @Override
            protected String getText(int row) {
              return getSlot(row).getTotalAmount().toString();
            }
          }
        });
    goodsGrid.setRowCount(slots.getRowCount());
    goodsGrid.setRowSelect(true);
    // gridSelection is the handler method that receives selection events.
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    warningLabel.setForeground(Colors.WARNING);
    updateWarning();
    // Editing stays disabled until a row is selected.
    editGoodsButton.setEnabled(false);
  }

  /** 警告を表示する */
  private void updateWarning() {
    // Rows without a supplier are counted, and the message tells the user they are ignored when
    // ordering.
    if (slots.countWithoutSupplier() > 0) {
      warningLabel.setText("仕入先未指定の行があり、これらは無視されます。");
    } else {
      warningLabel.setText("");
    }
  }

  /** テーブル選択変更 */
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means no selection: the edit button is disabled and nothing else happens.
    int row = goodsGrid.getSelectedRow();
    editGoodsButton.setEnabled(row >= 0);
    if (row < 0) return;
    // ストアの該当タプルをキャッシュする。
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    // Passes the selected row's goods and trade customer to the session's goods and customer
    // stores through their select method.
    goodsStore.select(null, slots.getRow(row).getGoods());
    Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getStore(Customer.class);
    customerStore.select(null, slots.getRow(row).getCustomerOfTrade());
  }

  /** 選択されている商品を修正する */
  @EventHandler
  public void editGoods(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    Goods goods = getSlot(row).getGoods();
    // The goods are edited in a separate window by id. The row's supplier is then reset to the
    // goods' main supplier and the warning is recomputed, because the edit may have added or
    // changed a supplier.
    new GoodsEditTabs.EditWindow(getShell()).edit(session, goods.f_id);
    CustomerRow slot = getSlot(row);
    slot.setSupplier(goods.getMainSupplier());
    goodsGrid.invalidateRow(row);
    updateWarning();
  }

  /** 発注する */
  @EventHandler
  public void doOrder(SelectionEvent e) {

    if (log.isTraceEnabled()) log.trace("doOrder");

    SupplierOrderKind orderKind = orderTypeSelector.getValue();
    // An order kind must be chosen before anything is written.
    if (orderKind == null) {
      MessageDialogs.showInfo(getShell(), "発注書種類が設定されていません");
      return;
    }
    if (!MessageDialogs.askConfirm(getShell(), "発注書を作成しますか？")) return;
    // The trace lookup and order creation run inside this save point, and commit is reached only
    // if both return normally; a DbException is rethrown.
    Transaction trans = session.setSavePoint();
    SupplierOrder[] orders;
    try {
      Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
      orders = slots.createOrders(null, trace, orderKind);
      trans.commit();
    } catch (DbException ex) {
      throw ex;
    } finally {
      trans.rollback();
    }
    // The created orders are handed to the print/export dialog, and closing() runs after it.
    new PrintExportPanel.PrintExportDialog(getShell(), "発注書").loadContent(session, orders);
    closing();
  }

  protected void onInit() {}

  /**
   * Empty hook; AssumedOrderDialog overrides it to close itself.
   */
  protected void closing() {}

  private CustomerRow getSlot(int row) {
    return slots.getRow(row);
  }

  public static class AssumedOrderDialog extends BaseDialog {

    /**
     * The anonymous subclass sets closeRequested before closing, so canClose lets the dialog close
     * without asking.
     */
    protected AssumedOrderPanel panel =
        new AssumedOrderPanel() {
          @Override
          public void closing() {
            AssumedOrderDialog.this.closeRequested = true;
            AssumedOrderDialog.this.close();
          }
        };
    protected boolean closeRequested;

    public AssumedOrderDialog(Control parentControl) {
      super(parentControl, "客注振分", DialogMode.PRIMARY_MODAL, true);

      new DialogBuilder()
          .applyMarginLayout(
              contentArea,
              this,
              new MenuBarLayout(
                  new Layouts.ColumnLayout(
                      null,
                      panel.getPanelItem(),
                      new Layouts.CompositeItemBuilder(
                          new ButtonItem(null, "ヘルプ", "help"),
                          null,
                          new ButtonItem(null, "閉じる", "close")))));
    }

    @EventHandler
    public void help(SelectionEvent e) {
      new HelpLauncher("window/buying/AssumedOrder.html").show();
    }

    public void loadSession(Session session) {
      // The panel is given the session and shell before the dialog opens, since the panel's rows
      // and grid depend on the session.
      panel.init(session, getShell());
      open(session);
    }

    @Override
    protected boolean canClose() {
      if (closeRequested) return true;
      // A close that the user starts asks for confirmation, and the order is abandoned only if the
      // user confirms.
      return MessageDialogs.askConfirm(getShell(), "発注を取りやめますか？");
    }

    @EventHandler
    public void close(SelectionEvent e) {
      // Handler for the 閉じる button.
      close();
    }

    @Override
    protected void onDisposed() {
      // The panel is disposed along with the dialog, before the superclass cleanup runs.
      panel.dispose2();
      super.onDisposed();
    }
  }
}
