/*
 * Shows one customer trade split into sections: trade lines, amounts, delivery, collection,
 * payments and refunds, returns and customer info. The constructor creates the section panels,
 * registers them with add() and places their items in the layout. load() fills a header with trace
 * and serial number and, if permitted, gross profit on a second line, then gives each section the trade, a
 * TradeModel or the trade id. A null trade clears every section. TradeDetailDialog wraps the panel
 * with a close button; showTrade must call init before loadById because loading reads the session.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.customer.CustTradePanel;
import com.cm55.gs.swt.customer.trade.TradePanels.CollectionInfoPanel;
import com.cm55.gs.swt.customer.trade.TradePanels.CustomerInfoPanel;
import com.cm55.gs.swt.customer.trade.TradePanels.DeliveryInfoPanel;
import com.cm55.gs.swt.customer.trade.TradePanels.PayAllocationPanel;
import com.cm55.gs.swt.customer.trade.TradePanels.SummaryPanel;
import com.cm55.gs.swt.customer.trade.TradePanels.TradeListPanel;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.ActionItem;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 *
 * 顧客取引の詳細表示
 */
public class TradeDetailPanel2 extends AbstractEditor<CustomerTrade> {
  
  private static final Logger log = LoggerFactory.getLogger(TradeDetailPanel2.class);

  protected CustomerTrade currentTrade;
  
  /**
   * 取引情報モデル
   */
  protected TradeModel tradeModel;

  @Bound
  public Label traceLabel;

  private CustTradePanel traceDetail;
  private SummaryPanel priceSection;
  private PayAllocationPanel paymentSection;
  private DeliveryInfoPanel deliverySection;
  private CollectionInfoPanel recoverySection;
  private TradeListPanel returnSection;
  private CustomerInfoPanel customerSection;
  
  public TradeDetailPanel2() {
    super(CustomerTrade.class, false);
    // Each section is both registered with add() and kept in a field, because load and setEditable
    // call into it later.
    addChildren(traceDetail = new CustTradePanel());
    addChildren(deliverySection = new DeliveryInfoPanel());
    addChildren(recoverySection = new CollectionInfoPanel());
    addChildren(paymentSection = new PayAllocationPanel());
    addChildren(priceSection = new SummaryPanel());
    addChildren(returnSection = new TradeListPanel());
    addChildren(customerSection = new CustomerInfoPanel());
    
    {
    Item tradeDetailItem = new LabeledItem(null, "取引明細",
      new Layouts.ColumnLayout(
        new SpacerItem("traceLabel", ""), traceDetail.getPanelItem(), null
      )
    );
    
    Item sumItem = new LabeledItem(null, "金額", priceSection.getPanelItem());
    Item paymentItem = new LabeledItem(null, "入金・返金履歴", paymentSection.getPanelItem());
    Item customerItem = new LabeledItem(null, "顧客情報", customerSection.getPanelItem());
    Item deliveryItem = new LabeledItem(null, "配送予定", deliverySection.getPanelItem());
    Item recoveryItem = new LabeledItem(null, "回収予定", recoverySection.getPanelItem());
    // Weights follow the item order: the amounts get 25 (at the register's font their labels and
    // figures need a quarter of the width), delivery and collection 20 each, the payment history 35.
    Item priceItem = new HorizontalLayout(
      new Item[] {sumItem, deliveryItem, recoveryItem, paymentItem},
      new int[] {25, 20,20,35} 
    );
    Item retItem = new LabeledItem(null, "返品履歴", returnSection.getPanelItem());
    Item listAndPrice = new ItemList(priceItem, retItem);

      panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
          null,
          new Layouts.ColumnLayout(customerItem, tradeDetailItem, null),
          listAndPrice 
        )
      );
    }
  }
  
  /**
   * Returns this so it can be chained after construction. The return section is switched with
   * setEnabled instead of setEditable.
   */
  public TradeDetailPanel2 setEditable(boolean editable) {
    if (log.isTraceEnabled()) log.trace("setEditable " + editable);
    priceSection.setEditable(editable);
    paymentSection.setEditable(editable);
    deliverySection.setEditable(editable);
    recoverySection.setEditable(editable);
    returnSection.setEnabled(editable);
    customerSection.setEditable(editable);
    return this;
  }

  @Override
  protected void initialize() {
    initializeContents();
  }

  /**
   * 初期化
   */
  protected void initializeContents() {

  }
    
  @Override
  public boolean loadById(Long id) {
    // A null id clears the panel through load(null).
    if (id == null) return load(null);
    CustomerTrade.TradeStore store = (CustomerTrade.TradeStore)session.getRelated(CustomerTrade.class);
    // If findById finds nothing, the same clearing path runs.
    return load(store.findById(id));
  }
  
  @Override
  public boolean load(CustomerTrade currentTrade) {
    this.currentTrade = currentTrade;
    
    // Clears every section and the header so nothing from a previous trade stays shown.
    if (currentTrade == null) {
      traceLabel.setText("");
      traceDetail.setTradeModel(null);
      priceSection.setTradeModel(null);
      deliverySection.setCustTrade(null);
      recoverySection.setCustTrade(null);
      paymentSection.setCustomerId(null);
      returnSection.setCustomerId(null);
      customerSection.setCustTrade(null);
      return true;
    }
    
    
    Trace trace = currentTrade.getTrace();
    StringBuilder s = new StringBuilder();
    s.append(trace.describe() + "  ");
    s.append("No." + currentTrade.ctd_serial + "  ");
    // Gross profit is added only with the GROSS_PROFIT permission, on a line of its own (the whole
    // header is wider than the register's window at its font). The rate is stored as a percent
    // and shown rounded, so 23.6 shows as 24%.
    if (AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) {
      s.append("\n粗利額："+ currentTrade.ctd_gross_profit +"円　" + 
          "粗利率："+ Math.round(currentTrade.ctd_gross_profit_rate) +"%　");
    }
    traceLabel.setText(s.toString());
    
    // A new TradeModel is built for each load, and the same instance is shared by traceDetail and
    // priceSection.
    tradeModel = new TradeModel(session, currentTrade.f_id);
    traceDetail.setTradeModel(tradeModel);
    priceSection.setTradeModel(tradeModel);
    deliverySection.setCustTrade(currentTrade);
    recoverySection.setCustTrade(currentTrade);
    // The payment and return sections receive currentTrade.f_id through setCustomerId.
    paymentSection.setCustomerId(currentTrade.f_id);
    returnSection.setCustomerId(currentTrade.f_id);
    customerSection.setCustTrade(currentTrade);
    // Always returns true, whether or not a trade was found.
    return true;
  }
  
  public static class TradeDetailDialog extends BaseDialog {
    
    /**
     * Created with the dialog but unusable until showTrade calls init with a session.
     */
    protected TradeDetailPanel2 detailPanel = new TradeDetailPanel2();

    public TradeDetailDialog(Control parent) {
      super(parent, "顧客取引表示", DialogMode.PRIMARY_MODAL, true);
      // The close button's action name matches the close handler below.
      new DialogBuilder().applyMarginLayout(contentArea, this,
          new MenuBarLayout(
                new Layouts.ColumnLayout(null, detailPanel.getPanelItem(), new ActionItem(new ButtonItem(null, "閉じる", "close")))
              )
        );
    }
    
    public void showTrade(Session session, Long trade_id) {
      // init must come first because loadById reads the panel's session. The saved bounds are
      // restored after the content is loaded.
      detailPanel.init(session, getShell());
      detailPanel.loadById(trade_id);
      restoreBounds(session);
    }
    
    @EventHandler
    public void close(SelectionEvent e) { close(); }
  }
}
