/*
 * Lists stock allocations from a StockAllocList built on the session, one grid row per slot, with
 * a goods info button and a customer tab set as child panels. Selecting a row enables exactly one
 * of two buttons, depending on whether the allocation is a sale (○) or a return (×). It also
 * reports the row's goods, and its customer if present, to the session stores. The buttons open
 * the customer trade view or a read-only supplier order dialog for the selected row.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.StockAllocList;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 引当の一覧を表示するパネル。
 */
public class StockAllocListPanel  extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(StockAllocListPanel.class);

  /** 引当リスト */
  private StockAllocList stockAllocs;

  /** リスト */
  @Bound public Grid listGrid;

  /** 取引表示 */
  @Bound public Button showTradeButton;
  /** 申請表示 */
  @Bound public Button showOrderButton;

  /** 商品フィルタ */
  private GoodsInfoButton goodsFilter;

  /** 顧客フィルタ */
  private CustomerTabSet customerFilter;

  public StockAllocListPanel() {
    // The child panels are created here because their panel items are put into the layout just
    // below.
    addChildren(goodsFilter = new GoodsInfoButton());
    addChildren(customerFilter = new CustomerTabSet());
 
 
    panelItem = new FormItem(this, new ColumnLayout(
      null,
      new FieldItem("listGrid", Grid.class),
      new CompositeItemBuilder(
        new ItemGroup(
          goodsFilter.getPanelItem(),
          customerFilter.getPanelItem()
        ),
        new LabelItem(null, "○：販売引当　　×：返品引当"),
        new ItemGroup(
          new ButtonItem("showTradeButton", "顧客取引表示", "showTrade"),
          new ButtonItem("showOrderButton", "返品申請表示", "showOrder")
        )
      )
    ));
  }

  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/StockAllocList.html");
  }

  @Override
  protected void initialize() {
    // Both buttons stay disabled until listSelection sees a row.
    showTradeButton.setEnabled(false);
    showOrderButton.setEnabled(false);

    // The list is loaded once here, and the grid row count is taken from its size at that moment.
    stockAllocs = new StockAllocList(session);
    listGrid.setRowSelect(true);
    listGrid.setColumns(new Column[] {
      new Column("デポ", "デポデポデポ") { @Override protected String getText(int row) {
        return stockAllocs.get(row).depotName;
      }},
      new Column("商品", null) { @Override protected String getText(int row) {
        return stockAllocs.get(row).getGoodsName();
      }},
      new RightTextColumn("数量", "1234567890") {@Override protected String getText(int row) {
        return stockAllocs.get(row).quantity.toString();
      }},
      new TextColumn("種類", "種類＊") { @Override protected String getText(int row) {
        // ○ marks a sale allocation and × a return, matching the legend label.
        return stockAllocs.get(row).isForSale() ? "○": "×";
      }},
      new Column("対象", null) {@Override protected String getText(int row) {
        return stockAllocs.get(row).getTarget();
      }}
    });
    listGrid.setRowCount(stockAllocs.size());
    listGrid.addListener(GridSelectionEvent.class, this, "listSelection");
  }

  @EventHandler
  public void listSelection(GridSelectionEvent e) {
    // For a valid row exactly one button is enabled. For -1 both are disabled before the early
    // return.
    showTradeButton.setEnabled(e.row >= 0 && stockAllocs.get(e.row).isForSale());
    showOrderButton.setEnabled(e.row >= 0 && !stockAllocs.get(e.row).isForSale());
    if (e.row < 0) return;
    StockAllocList.Slot slot = stockAllocs.get(e.row);
    ((Goods.GoodsStore) session.getStore(Goods.class)).select(this, slot.getStockAlloc().sal_goods_id);
    // Customer selection happens only for slots that carry a customer id.
    if (slot.customerId != null) {
      ((Customer.CustomerStore) session.getStore(Customer.class)).select(this, slot.customerId);
    }
  }

  @EventHandler
  public void showTrade(SelectionEvent e) {
    int idx = listGrid.getSelectedRow();
    if (idx < 0) return;

    // The allocation stores a trade goods id, which is resolved here to reach the parent trade id
    // the window needs.
    CustomerTradeGoods tradeGoods = session.getById(stockAllocs.get(idx).getStockAlloc().sal_cust_trade_goods_id);

    TradeDetailPanel.TradeViewWindow window = new TradeDetailPanel.TradeViewWindow(getShell());
    window.showTrade(session, tradeGoods.ctg_cust_trade_id);
  }

  @EventHandler
  public void showOrder(SelectionEvent e) {
    int idx = listGrid.getSelectedRow();
    if (idx < 0) return;

    // Follows the allocation to its supplier order goods and then to the order group, which is
    // shown with editing disabled.
    OrderGroup orderGroup = stockAllocs.get(idx).getStockAlloc().getSuppOrderGoods().getOrderGroup();

    new SupplierOrderPanel2.SupplierOrderDialog(getShell())
      .withEditable(false)
      .showGroup(session, orderGroup)
    ;
  }

  /**
   * Wraps a new panel in a dialog titled "引当一覧".
   */
  public static class StockAllocListPanelFactory extends AbstractPanelDialog<StockAllocListPanel> {
    public StockAllocListPanelFactory(Control parent) {
      super(parent, "引当一覧", new StockAllocListPanel());
    }
  }

}
