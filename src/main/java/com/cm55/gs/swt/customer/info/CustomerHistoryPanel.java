/*
 * Shows a customer's sales history one goods line per row, taking rows from a
 * CustomerHistoryModel, with a check box that limits the list to undelivered lines. initialize
 * builds the model from the session and applies the shared filter setting, refresh loads the
 * edited customer into the model, and reset resizes the grid and scrolls to the newest row.
 * Selecting a row enables whichever of the three buttons has data to show and tells the goods
 * store about that row's goods. The buttons open the trade view, read-only supplier order dialogs,
 * or a message listing the deliveries. The two nested dialog classes save the filter setting when
 * their input is saved.
 */
package com.cm55.gs.swt.customer.info;

import com.cm55.gs.bl.sales.CustomerHistoryModel;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.customer.CustomerPicker2;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel.TradeViewWindow;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2.SupplierOrderDialog;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerHistoryPanel extends AbstractEditor<Customer> {

  private static final Logger logger = LoggerFactory.getLogger(CustomerHistoryPanel.class);

	public CustomerHistoryPanel() {

		super(Customer.class, false);

    // The string ids given to these items match the @Bound field names and @EventHandler method
    // names declared below, so renaming either side alone breaks the binding.
    Item left = new CompositeItemBuilder(
        new ButtonItem2("undeliveredOnlyCheck", "未引渡しのみ", "undeliveredOnly"),
        null,
        null
      );

    Item middle = new ItemGroup(new Item[] {
        new ButtonItem("showCustTradeButton", "顧客取引表示", "showCustTrade"),
        new ButtonItem("showSuppOrderButton", "仕入先発注表示", "showSuppOrder"),
        new ButtonItem("showDeliveryingButton", "配送中表示", "showDeliverying")
      });

    panelItem = new FormItem(
		    this ,
		    new LabeledItem(null, "",
		      new ColumnLayout(
		        left,
		        new FieldItem("historyGrid", Grid.class),
		        new ActionItem(middle)
		      )));
	}

  @Bound
  public Button undeliveredOnlyCheck;
  @Bound
  public Grid historyGrid;
  @Bound
  public Button showCustTradeButton;
  @Bound
  public Button showSuppOrderButton;
  @Bound
  public Button showDeliveryingButton;

  /**
   * Every grid column callback and every handler reads rows from this model by grid row index, so
   * grid rows and model records must stay in step through reset.
   */
  private CustomerHistoryModel historyModel;

  @Override
  protected void refresh() {
    // setInput must run before reset, because reset sizes the grid from the model's count for the
    // new customer.
    historyModel.setInput(record);
    undeliveredOnlyCheck.setSelection(historyModel.isUndeliveredOnly());
    reset();
  }

  @EventHandler
  public void undeliveredOnly(SelectionEvent e) {
    // The model re-filters, and reset then resizes the grid, because the old row indexes no longer
    // match.
    historyModel.setUndeliveredOnly(undeliveredOnlyCheck.getSelection());
    reset();
  }




	@Override
	protected void initialize() {

    // settings is static, so only the first panel created loads it from the store; later panels
    // and saveSettings all share that same object.
    if (settings == null) settings = SettingsStore.getByClass(session, Setting.class);

    historyModel = new CustomerHistoryModel(session);
    // The saved filter is applied before any customer is loaded, so the first refresh already uses
    // it.
    historyModel.setUndeliveredOnly(settings.undeliveredOnly);

    historyGrid.setRowSelect(true);
    // The handler is named by string and must match the historySelection method.
    historyGrid.addListener(GridSelectionEvent.class, this, "historySelection");

    historyGrid.setColumns(
      new Column("取引日時", "1111/11/11 11:11:11**") {
        @Override protected String getText(int index) {
          Trace trace = historyModel.getRecord(index).getTrace();
          return trace.trc_date.toString() + " " + trace.trc_time.toString();
        }
      },
      new NumberColumn("取引No.", "123456789") {
        @Override protected Number getNumber(int index) {
          return historyModel.getRecord(index).getCustomerTrade().ctd_serial;
        }
      },
      new NumberColumn("ｺｰﾄﾞ", "12345678") {
        @Override protected Number getNumber(int index) {
          return historyModel.getRecord(index).getGoods().gds_code;
        }
      },
      new Column("商品", null) {
        @Override protected String getText(int index) {
          return historyModel.getRecord(index).getGoodsLine().getDisplayName();
        }
      },
      new RightTextColumn("数量", "123456789") {
        @Override protected String getText(int index) {
          return historyModel.getRecord(index).getGoodsLine().ctg_quantity.toString();
        }
      },
      new Column("販売状態", "販売状態*") {
        @Override protected String getText(int index) {
          return historyModel.getRecord(index).getGoodsLine().getMethod().desc;
        }
      },
      new Column("現在状態", null) {
        @Override protected String getText(int index) {
          return historyModel.getRecord(index).getCurrentState().getSummary();
        }
      }
    );

    // The buttons stay disabled until a row is selected, because each handler needs a selected
    // row.
    showCustTradeButton.setEnabled(false);
    showSuppOrderButton.setEnabled(false);
    showDeliveryingButton.setEnabled(false);
	}

  protected void reset() {
    int count = historyModel.getCount();
    historyGrid.setRowCount(count);
    historyGrid.setSelection(-1, -1);
    // This scrolls the newest row to the top, so with 5 rows row 4 is shown. The count check keeps
    // an empty list from asking for row -1.
    if (count > 0)historyGrid.showRowAtTop(count - 1);
  }


  @EventHandler
  public void historySelection(GridSelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    showCustTradeButton.setEnabled(row >= 0);
    // The supplier order button is enabled only when the row has at least one chain, and the
    // delivery button only when it has at least one delivery.
    showSuppOrderButton.setEnabled(row >= 0 && historyModel.getRecord(row).getChains().length > 0);
    showDeliveryingButton.setEnabled(row >= 0 && historyModel.getRecord(row).getDeliveries().length > 0);
    // With no selection only the button states change, and no goods are pushed to the store.
    if (row < 0) return;

    // 商品表示
    GoodsStore goodsStore = (GoodsStore)session.getStore(Goods.class);
    // The selected row's goods are passed to the goods store, with this panel as the first
    // argument.
    goodsStore.select(this, historyModel.getRecord(row).getGoods());
  }

  @EventHandler
  public void showCustTrade(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    new TradeViewWindow(getShell()).showTrade(
      session,
      historyModel.getRecord(row).getCustomerTrade().f_id
    );
  }

  @EventHandler
  public void showSuppOrder(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;
    // Each supplier order for the row opens its own non-editable dialog, in array order, so two
    // orders give two dialogs.
    SuppOrderGoods[] orders = historyModel.getRecord(row).getSuppOrders();
    // The guard skips the loop and the string building when trace logging is off.
    if (logger.isTraceEnabled()) {
      for (SuppOrderGoods order:orders) logger.trace(" "+order);
    }
    for (SuppOrderGoods order:orders) {
      new SupplierOrderDialog(getShell()).withEditable(false).showGroup(session,order.getOrderGroup());
    }

  }


  /**
   * 配送中表示
   */
  @EventHandler
  public void showDeliverying(SelectionEvent e) {
    int row = historyGrid.getSelectedRow();
    if (row < 0) return;

    // One line is built per delivery from its trace date, time and staff name, and all the lines
    // go into a single info message.
    StringBuilder buf = new StringBuilder();
    for (DeliveryRecord deliveryGoods: historyModel.getRecord(row).getDeliveries()) {
      Delivery delivery = deliveryGoods.getDelivery();
      Trace trace = delivery.getTrace();
      buf.append(trace.trc_date+" "+trace.trc_time+" 担当者："+trace.getStaff().getName()+"\n");
    }

    MessageDialogs.showInfo((Control)getShell(), buf.toString());

  }

  /**
   * This copies the current filter into the shared static setting and stores it through a new
   * database session, not the panel's own session. The finally block closes that session even if
   * storing or committing throws. It needs initialize to have run, because settings and
   * historyModel are set there.
   */
  public void saveSettings() {
    settings.undeliveredOnly = historyModel.isUndeliveredOnly();
    Session session = AppContext.database.openSession();
    try {
      SettingsStore.putObject(session, settings);
      session.commit(null);
    } finally {
      session.close();
    }
  }
  private static Setting settings;

  @Persistent
  public static class Setting implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean undeliveredOnly = false;
  }



  /**
   * Customer picker window around the panel. Its label shows the customer code and name joined by
   * a full-width colon.
   */
  public static class CustomerHistoryWindow extends CustomerPicker2 implements ParamDialog {

    public CustomerHistoryWindow(Control parent) {
      super(parent, "販売履歴", new CustomerHistoryPanel());
    }

    @Override
    protected String formatLabel(Customer customer) {
      return customer.cst_code+"："+customer.getName();
    }

    @Override
    protected void saveInput() {
      ((CustomerHistoryPanel)panel).saveSettings();
      super.saveInput();
    }
  }

  /**
   * Editor dialog variant of the same panel, which also saves the filter setting on saveInput.
   */
  public static class CustomerHistoryDialog extends AbstractEditor.EditorDialog<Customer> {

    public CustomerHistoryDialog(Control parent) {
      super(parent, "顧客販売履歴", new CustomerHistoryPanel());
    }

    @Override
    protected void saveInput() {
      ((CustomerHistoryPanel)panel).saveSettings();
      super.saveInput();
    }

  }


}
