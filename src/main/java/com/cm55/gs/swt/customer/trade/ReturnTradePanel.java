/*
 * Shows one return trade read-only: the customer panel, a trace line with serial, a line with gross
 * profit and the return reason, and the returned goods, plus a button that opens the original trade. load()
 * expects a trade whose ctd_return_trade_id is set, and showOriginal later passes that id to the
 * detail dialog. initialize() fetches the trade and reason stores from the session and creates the
 * goods store before initComponents() sets up the grid, so load must run after initialize.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.customer.CustomerReturnGoods;
import com.cm55.gs.db.customer.CustomerReturnGoods.ReturnGoodsStore;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.ReturnReason;
import com.cm55.gs.db.customer.ReturnReason.CustomerReturnReasonStore;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.TradeColumn.QuantityCell;
import com.cm55.gs.orm.data.TradeColumn.SerialColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.customer.trade.TradeDetailPanel2.TradeDetailDialog;
import com.cm55.gs.swt.customer.trade.TradePanels.CustomerInfoPanel;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;

/**
 * 返品取引パネル。
 *
 */
public class ReturnTradePanel  extends AbstractEditor<CustomerTrade>{

  protected CustomerTrade.TradeStore tradeStore;

  protected CustomerReturnReasonStore returnReasonStore;

  protected CustomerTrade custTrade;

  protected CustomerInfoPanel customerPanel;

  @Bound public Label traceLabel;

  @Bound public Label reasonLabel;

  @Bound public TradeListGrid goodsGrid;

  protected CustomerReturnGoods.ReturnGoodsStore goodsStore;

  public ReturnTradePanel() {
    super(CustomerTrade.class, false);
    // The customer panel is added as a child, and its panel item is embedded under the customer
    // heading of this layout.
    addChildren(customerPanel = new CustomerInfoPanel());

    // 画面レイアウト
    panelItem = new FormItem(this, new ColumnLayout(
      new LabeledItem(null, "顧客情報", customerPanel.getPanelItem()),
      new LabeledItem(null, "返品明細", new ColumnLayout(
        new ItemList(new Item[] {
          new SpacerItem("traceLabel", ""),
          new SpacerItem("reasonLabel","")
        }),
        new FieldItem("goodsGrid", TradeListGrid.class),
        null
      )),
      new ActionItem(new ButtonItem(null, "元取引表示", "showOriginal"))
    ));
  }

  /**
   * The flag is ignored and nothing changes, including the customer panel's change button.
   */
  public ReturnTradePanel setEditMode(boolean editable) {
    return this;
  }

  @Override
  protected void initialize() {

    tradeStore = (CustomerTrade.TradeStore)session.getStore(CustomerTrade.class);
    returnReasonStore = (CustomerReturnReasonStore)session.getStore(ReturnReason.class);

    // 返品明細テーブル初期化
    goodsStore = new ReturnGoodsStore(session);

    initComponents();
  }

  protected void initComponents() {
    goodsGrid.loadTableData(
      new TradeGridModel(goodsStore, new TradeColumn[] {
        new SerialColumn ("コード", goodsStore.goodsMasterMapping, "gds_code"),
        new NameColumn ("商品", goodsStore.goodsMasterMapping, "gds_name"),
        new QuantityCell ("数量", goodsStore.query, "crg_quantity")
      }),
      new String[] {"1234567890",null,"123456789012"}
    );
  }

  @Override
  public boolean loadById(Long rowId) {
    // Fetches the trade by id from the trade store and delegates to load.
    return load(tradeStore.getRecord(rowId));
  }

  @Override
  public boolean load(CustomerTrade custTrade) {

    // The assert is checked only when assertions are enabled; otherwise a non-return trade loads,
    // and showOriginal would pass a null id.
    assert(custTrade.ctd_return_trade_id != null);
    this.custTrade = custTrade;

    customerPanel.setCustTrade(custTrade);

    var trace = custTrade.getTrace();
    // トレースを表示（粗利は理由の行に置く。1行ではレジの字の大きさで窓の幅を超える）
    traceLabel.setText(trace.describe() + "No." + custTrade.ctd_serial);

    // 粗利と理由を表示
    reasonLabel.setText(
      "粗利額：" + custTrade.ctd_gross_profit + "円　" +
      "粗利率：" + Math.round(custTrade.ctd_gross_profit_rate) + "%　" +
      "返品理由："
      + returnReasonStore.getReasonText(custTrade.ctd_return_reason_id)
    );

    // 商品明細
    goodsStore.selectByTradeId(custTrade.f_id);
    return true;
  }

  @EventHandler
  public void showOriginal(SelectionEvent e) {
    // Opens the detail dialog on the goods grid's control, showing the original trade identified
    // by ctd_return_trade_id.
    new TradeDetailDialog(goodsGrid.getControl()).showTrade(session, custTrade.ctd_return_trade_id);
  }
}
