/*
 * Builds the SWT panels that show and edit one customer trade: its customer and person in charge,
 * return trades with their goods, payment allocations, an amount summary, and delivery and
 * collection details. Each panel declares its layout in its constructor as a FormItem whose item
 * names match its @Bound fields. initialize() builds any stores the panel needs from session. The
 * editing panels follow one pattern: check the trade's lock, open a dialog on the current values,
 * write the result back through the CustomerTrade, then call reset() to redraw the labels from the
 * trade.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReceiving.CustomerReceivingStore;
import com.cm55.gs.db.customer.CustomerReturnGoods;
import com.cm55.gs.db.customer.CustomerReturnGoods.ReturnGoodsStore;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.ReturnTradeQuery;
import com.cm55.gs.db.customer.PayAllocation.PayAllocationMapping;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeColumn.DateColumn;
import com.cm55.gs.orm.data.TradeColumn.MoneyColumn;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.TradeColumn.ObjectCell;
import com.cm55.gs.orm.data.TradeColumn.QuantityCell;
import com.cm55.gs.orm.data.TradeColumn.SerialColumn;
import com.cm55.gs.orm.data.TradeColumn.TimeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.AmountLabel;
import com.cm55.gs.swt.customer.trade.TradeGroupPanel.Editor;
import com.cm55.gs.swt.customer.trade.DeliveryEditPanel.DeliveryEditDialog;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 *
 * 取引にかかわる各種パネル。
 *
 */
public class TradePanels {

  /**
   * Within this file only DeliveryInfoPanel writes to it, and only at trace level.
   */
  private static final Logger log = LoggerFactory.getLogger(TradePanels.class);

  /**
   * The base setEditable does nothing and returns this, so panels without edit controls can still
   * take the call in a chain; panels with an edit button override it.
   */
  public static abstract class EditablePanel extends com.cm55.gs.swt.panel.BasePanel {

    public EditablePanel setEditable(boolean editable) {
      return this;
    }

  }

  /**
   * Shows the trade's customer code, name and description, plus the person in charge for a
   * customer that has a group; its button opens an Editor that can change either.
   */
  public static class CustomerInfoPanel extends EditablePanel {

    /**
     * Stays null until setCustTrade; reset() tolerates null, but edit() dereferences it directly
     * and so needs it set first.
     */
    private CustomerTrade custTrade;

    @Bound public Label2 label;

    @Bound public Button button;

    public CustomerInfoPanel() {
      // The item names "label" and "button" match the @Bound fields, and "edit" matches the
      // @EventHandler method below.
      panelItem = new FormItem(this, new CompositeItemBuilder(null,
        new LabelItem("label", ""),
        new ButtonItem("button", "変更", "edit")));
    }

    @Override
    protected void initialize() {
    }
    
    @Override
    public CustomerInfoPanel setEditable(boolean editable) {
      // Only the change button follows the editable flag; the label is always shown.
      button.setEnabled(editable);
      return this;
    }


    public void setCustTrade(CustomerTrade custTrade) {
      this.custTrade = custTrade;
      reset();
    }

    /**
     * The label is cleared first, so a null trade or a trade without a customer leaves it blank
     * instead of showing the previous trade's text.
     */
    protected void reset() {
      label.setText("");
      if (custTrade == null) return;

      var customer = custTrade.getCustomer();
      if (customer == null) return;

      // Customer details are looked up by customer id through the session on every reset, so they
      // reflect what is stored at that moment.
      CustomerInfo info = CustomerInfo.find(session, customer.f_id);
      var s = new StringBuilder();
      s.append(info.code + "：" + info.name + "　　" + info.describe());

      // グループ情報を表示
      if (customer.getGroup() != null) {
        // The person in charge is appended only when the customer has a group; for a customer
        // without a group it is not shown even if set.
        Person inCharge = custTrade.getInChargePerson();
        if (inCharge != null) {
          s.append("　　担当者：" + inCharge.psn_name);
        }
      }
      label.setText(s.toString());
    }

    @EventHandler
    public void edit(SelectionEvent e) {
      // A non-null lock result is shown as a warning and stops the edit before any dialog opens.
      var locked = custTrade.synchronize(null);
      if (locked != null) {
        MessageDialogs.showWarning(getShell(), "" + locked);
        return;
      }

      var param = new Editor(getShell()).executeWith(session, custTrade);
      // A null result from the dialog ends the edit with nothing written.
      if (param == null) return;

      // おなじ顧客だった場合、単に担当者のみ変更する
      if (param.customer == custTrade.getCustomer()) {
        if (custTrade.getInChargePerson() == param.inCharge) return;
        custTrade.setInChargePerson(param.inCharge);
        custTrade.write(this);
        reset();
        return;
      }

      // 顧客変更のための処理を実行する
      try {
        // A real customer change goes through changeCustomer. On DbException a warning is shown
        // and reset() is skipped, so the label keeps the old customer.
        custTrade.changeCustomer(param.customer, param.inCharge);
        reset();
      } catch (DbException ex) {
        MessageDialogs.showWarning(getShell(), "変更できません");
      }
    }

  }

  /**
   * Two grids side by side in equal shares: the left lists return trades for a customer, and the
   * right lists the returned goods of the trade selected on the left.
   */
  public static class TradeListPanel  extends EditablePanel {

    @Bound
    public TradeListGrid tradeGrid;

    protected ReturnTradeQuery tradeStore;

    @Bound
    public TradeListGrid goodsGrid;

    protected ReturnGoodsStore goodsStore;

    public TradeListPanel() {
      panelItem = new FormItem(this, new HorizontalLayout(null,
        new Item[] {
          new FieldItem("tradeGrid", TradeListGrid.class),
          new FieldItem("goodsGrid", TradeListGrid.class)
        }, new int[] {50, 50}));
    }

    @Override
    protected void initialize() {
      // Both stores must exist before initGrids(), because every column is built from their joins
      // and tables.
      tradeStore = new ReturnTradeQuery(session);
      goodsStore = new ReturnGoodsStore(session);
      initGrids();
    }

    private void initGrids() {
      // Date, time, staff and terminal come through the trace, person and server joins; the amount
      // column reads ctd_sales_price from the trade table.
      tradeGrid.loadTableData(
        new TradeGridModel(tradeStore, new TradeColumn[] {
          new DateColumn("日付", tradeStore.traceJoin, "trc_date"),
          new TimeColumn("時刻", tradeStore.traceJoin, "trc_time"),
          new NameColumn("スタッフ", tradeStore.personJoin, "psn_name"),
          new NameColumn("端末", tradeStore.serverJoin, "trm_name"),
          new MoneyColumn("取引額", tradeStore.query, "ctd_sales_price"),
          new MoneyColumn("返金額", tradeStore.query) {
            // The refund amount is not a stored column. For each row it queries CustomerReceiving
            // records whose crc_trace_id equals the trade's ctd_trace_id. It shows 0 when none
            // match, otherwise the amount of the first record; with two matching records, only the
            // first one's amount appears.
            @Override protected Object getObject(int row) {
              CustomerTrade trade = (CustomerTrade)getRecord(row);
              CustomerReceivingStore recStore = (CustomerReceivingStore)tradeStore.getSession().getStore(CustomerReceiving.class);
              CustomerReceiving recs[] = recStore.getWhere(null, "crc_trace_id="+trade.ctd_trace_id);
              if (recs.length == 0) return 0;
              return recs[0].crc_amount.getNumber();
            }
          }
        }),
        new String[] {"1111/11/11/","11:11:11:","＊＊＊＊＊＊＊","＊＊＊＊＊＊＊","123456789012","123456789012"}
      );

      // Selection events are routed by method name to tradeSelection.
      tradeGrid.addListener(GridSelectionEvent.class, this, "tradeSelection");

      // 明細テーブル初期化
      goodsGrid.loadTableData(
        new TradeGridModel(goodsStore, new TradeColumn[] {
          new SerialColumn("ｺｰﾄﾞ", goodsStore.goodsMasterMapping, "gds_code"),
          new NameColumn("商品", goodsStore.query, "gds_name") {
            // The goods name column ignores gds_name and shows getTradeGoodsName() of the
            // return-goods record at that row.
            @Override
            public String format(int row) {
              var rec = (CustomerReturnGoods)getRecord(row);
              return rec.getTradeGoodsName();
            }
          },
          new QuantityCell("返品数量", goodsStore.query, "crg_quantity"),
          new QuantityCell("(ｷｬﾝｾﾙ)", goodsStore.query, "crg_canceled")
        }),
        new String[] {"123456789",null,"返品数量 ","(ｷｬﾝｾﾙ) "}
      );
    }

    @EventHandler
    protected void tradeSelection() {
      // A negative row means nothing is selected, so the goods grid is emptied.
      int row = tradeGrid.getSelectedRow();
      if (row < 0) {
        goodsStore.clear();
        return;
      }
      // The selected row indexes the trade store's main table, and that record's id selects its
      // returned goods.
      var trade = tradeStore.query.getRecord(row);
      goodsStore.selectByTradeId(trade.f_id);
    }

    /**
     * Reloads the return trades for the given customer, then passes null to the goods store, since
     * no trade row is selected after the reload.
     */
    public void setCustomerId(Long customerId) {
      tradeStore.selectByReturnTrade(customerId);
      goodsStore.selectByTradeId(null);
    }

  }

  /**
   * Lists payment allocations with date, method, amount and paying customer. The date and customer
   * columns receive this panel so that they can read allocStore when formatting a row.
   */
  public static class PayAllocationPanel extends EditablePanel {

    @Bound public TradeListGrid payAllocGrid;

    protected PayAllocationMapping allocStore;

    public PayAllocationPanel() {
      panelItem = new FormItem(this, new FieldItem("payAllocGrid", TradeListGrid.class));
    }

    @Override
    protected void initialize() {
      // allocStore is assigned before initGrid() because the columns take its tables and joins,
      // and PayDateColumn reads it again on every format call.
      this.allocStore = new PayAllocationMapping(session);
      initGrid();
    }

    private void initGrid() {

      payAllocGrid.loadTableData(
        new TradeGridModel(allocStore, new ColumnDef[] {
        new PayDateColumn(this, "入金日", allocStore.query),
        new NameColumn("方法", allocStore.paymentMethodMapping, "cpm_name"),
        new ObjectCell("金額", allocStore.query, "cpa_amount"),
        new PayCustomerColumn(this, allocStore.customerRef, "入金顧客")
      }),
      new String[] {"1111/11/11**","＊＊＊＊＊＊","01234567890"});
    }

    public void setCustomerId(Long customerId) {
      // The given id is handed straight to refreshByTradeId, which reloads the grid's rows.
      allocStore.refreshByTradeId(customerId);
    }

  }

  /**
   * Displays a trade's amounts in one column of label and value rows: total, returned, effective
   * and received amounts and the receivable balance.
   */
  public static class SummaryPanel extends EditablePanel {

    @Bound public AmountLabel totalAmountLabel;

    @Bound public AmountLabel receivedAmountLabel;

    @Bound public AmountLabel returnedLabel;

    @Bound public AmountLabel effectiveLabel;

    @Bound public AmountLabel receivableLabel;

    public SummaryPanel() {
      // 取引金額サマリ
      var summaryItem = new RowItems(new Item[] {
        new SpacerItem(null, "　合計金額："),
        new FieldItem("totalAmountLabel", AmountLabel.class),
        new SpacerItem(null, "　返品済額："),
        new FieldItem("returnedLabel", AmountLabel.class),
        new SpacerItem(null, "　実効取引額："),
        new FieldItem("effectiveLabel", AmountLabel.class),
        new SpacerItem(null, "　入金済金額："),
        new FieldItem("receivedAmountLabel", AmountLabel.class),
        new SpacerItem(null, "　売掛残額："),
        new FieldItem("receivableLabel", AmountLabel.class)
      });

      panelItem = new FormItem(this, summaryItem);
    }

    @Override
    protected void initialize() {
      initSummary();
    }

    private void initSummary() {
    }

    /**
     * A null model clears all five amount labels, so no figures from a previous trade remain.
     */
    public void setTradeModel(TradeModel model) {
      if (model == null) {
        totalAmountLabel.clear();
        receivedAmountLabel.clear();
        returnedLabel.clear();
        effectiveLabel.clear();
        receivableLabel.clear();
        return;
      }
      var custTrade = model.getCustTrade();
      // Total, received and returned amounts are stored fields of the trade; the effective and
      // receivable amounts are computed by CustomerTrade's getNetSalesPrice and
      // getReceivableMoney.
      totalAmountLabel.setAmount(custTrade.ctd_sales_price);
      receivedAmountLabel.setAmount(custTrade.ctd_received_amount);
      returnedLabel.setAmount(custTrade.ctd_returned_amount);
      effectiveLabel.setAmount(custTrade.getNetSalesPrice());
      receivableLabel.setAmount(custTrade.getReceivableMoney());
    }
  }

  /**
   * Shows a trade's delivery date, time slot and remarks, with an edit button that opens
   * DeliveryEditDialog.
   */
  public static class DeliveryInfoPanel extends EditablePanel {

    protected CustomerTrade custTrade;

    @Bound public Label dateLabel;

    @Bound public Label timeLabel;

    @Bound public Label remarksLabel;

    @Bound public Button editButton;

    public DeliveryInfoPanel() {
      var labels = new RowItems(new Item[] {
        new SpacerItem(null, "配送日："), new SpacerItem("dateLabel", ""),
        new SpacerItem(null,"時間帯："), new SpacerItem("timeLabel", ""),
        new SpacerItem(null, "備考："), new SpacerItem("remarksLabel", "")
      });

      panelItem = new FormItem(this, new ColumnLayout(null,
        labels,
        new ActionItem(new ButtonItem("editButton", "編集", "edit"))
      ));
    }

    @Override
    protected void initialize() {
    }

    private void initPanel() {
    }
  
    /**
     * Unlike the other panels, the flag is kept in a field, because reset() disables the button
     * first and then re-enables it from this flag.
     */
    private boolean editable = true;
    
    @Override
    public DeliveryInfoPanel setEditable(boolean editable) {
      if (log.isTraceEnabled()) {
        log.trace("DeliveryInfoPanel.setEditable " + editable);
      }
      // An unchanged value returns early, so no redundant reset happens.
      if (this.editable == editable) return this;
      this.editable = editable;
      reset();
      return this;
    }

    // 取引の設定
    public void setCustTrade(CustomerTrade custTrade) {
      if (log.isTraceEnabled()) {
        log.trace("DeliveryInfoPanel.setCustTrade " + custTrade);
      }
      this.custTrade = custTrade;
      reset();
    }

    /**
     * Clears every label and disables the button; the button comes back only when a trade is set
     * and editable is true. Example: after setEditable(false) and then setCustTrade(t), the labels
     * fill but the button stays disabled.
     */
    protected void reset() {
      // 上段を初期化
      dateLabel.setText("");
      timeLabel.setText("");
      remarksLabel.setText("");
      editButton.setEnabled(false);
      if (custTrade == null) return;

      // Each delivery field is shown only when it is non-null, so a partly filled record leaves
      // the other labels blank.
      var info = custTrade.getDelivery();
      // 情報

      if (info.getDate() != null) dateLabel.setText(info.getDate().toString());
      if (info.getTimeSlot() != null) timeLabel.setText(info.getTimeSlot().tsl_name);
      if (info.getRemarks() != null) remarksLabel.setText(info.getRemarks());
      editButton.setEnabled(editable);
    }

    /**
     * Runs the lock check, opens the dialog on the current delivery info, and returns on null.
     * Otherwise it stores the edited info on the trade, writes it, and redraws.
     */
    @EventHandler
    public void edit(SelectionEvent e) {

      var locked = custTrade.synchronize(null);
      if (locked != null) {
        MessageDialogs.showWarning(getShell(), "" + locked);
        return;
      }

      var result = custTrade.getDelivery();
      var dialog = new DeliveryEditDialog(getShell());
      result = dialog.executeWith(session, result);
      if (result == null) return;

      // OK
      custTrade.setDelivery(result);
      custTrade.write(this);

      reset();
    }
  }

  /**
   * Shows a trade's collection method, date and remarks; its edit button opens
   * RecoveryEdit.MethodField on the trade's recovery info.
   */
  public static class CollectionInfoPanel extends EditablePanel {

    protected CustomerTrade custTrade;

    @Bound public Label methodLabel;

    @Bound public Label dateLabel;

    @Bound public Label remarksLabel;

    @Bound public Button editButton;

    public CollectionInfoPanel() {
      var labels = new RowItems(new Item[] {
        new SpacerItem(null, "回収方法："), new SpacerItem("methodLabel", ""),
        new SpacerItem(null,"回収日："), new SpacerItem("dateLabel", ""),
        new SpacerItem(null, "備考："), new SpacerItem("remarksLabel", "")
      });

      panelItem = new FormItem(this,
        new ColumnLayout(
          null,
          labels,
          new ActionItem(new ButtonItem("editButton", "編集", "edit"))
        )
      );
    }

    @Override
    protected void initialize() {
    }

    private void initPanel() {
    }
  
    @Override
    public CollectionInfoPanel setEditable(boolean editable) {
      // Here the button is toggled directly, and reset() never touches it, so the flag persists
      // across trade changes.
      editButton.setEnabled(editable);
      return this;
    }

    public void setCustTrade(CustomerTrade custTrade) {
      this.custTrade = custTrade;
      reset();
    }

    protected void reset() {
      // 上段を初期化
      methodLabel.setText("");
      dateLabel.setText("");
      remarksLabel.setText("");
      // Without ctd_recovery_method_id the three labels stay empty, and getRecovery is not
      // called.
      if (custTrade == null || custTrade.ctd_recovery_method_id == null) return;

      var info = custTrade.getRecovery();
      // 情報
      if (info.getRecoveryMethod() != null) {
        methodLabel.setText(info.getRecoveryMethod().rmd_name);
      }
      if (info.getDate() != null) dateLabel.setText(info.getDate().toString());
      if (info.getRemarks() != null) remarksLabel.setText(info.getRemarks());
    }

    @EventHandler
    public void edit(SelectionEvent e) {
      // Unlike the other edit handlers, a null trade is guarded here and the click does nothing.
      if (custTrade == null) return;

      var locked = custTrade.synchronize(null);
      if (locked != null) {
        MessageDialogs.showWarning(getShell(), "" + locked);
        return;
      }

      var result = custTrade.getRecovery();
      var dialog = new RecoveryEdit.MethodField(getShell());
      result = dialog.executeWith(session, result);
      if (result == null) return;

      // An empty result is rejected with a warning and nothing is saved, so collection details
      // cannot be cleared through this dialog.
      if (result.isEmpty()) {
        MessageDialogs.showWarning(getShell(), "回収予定の指定が必要です");
        return;
      }

      // ok
      custTrade.setRecovery(result);
      // The trade is written only after the new recovery info is set, and reset() then redraws the
      // labels from the saved values.
      custTrade.write(null);

      reset();
    }
  }


}
