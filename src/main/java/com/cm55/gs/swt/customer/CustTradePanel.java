/*
 * Shows a customer trade model as a multi-select grid in which goods lines and subtotal group rows
 * appear in model order. setTradeModel stores the model and collects the ids of the goods line
 * records. It fetches their current state summaries into goodsInfoMap in one store call, then sets
 * the row count so the grid pulls every cell through the column objects' getText. Each column
 * fetches the row from the model and branches on whether it is a TradeItem (a CustomerTradeGoods
 * record) or a group row (a TradeGroup record). TradeDialog wraps the panel and calls init before
 * setTradeModel, because setTradeModel reads the session.
 */
package com.cm55.gs.swt.customer;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.TradeGroup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 販売取引モデルの表示
 *
 */
public class CustTradePanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(CustTradePanel.class);
  
  /**
   * Bound to the FieldItem of the same name built in the constructor.
   */
  @Bound
  public Grid tradeGrid;
	
  private GoodsInfoButton infoButton;
  
  //元の販売取引
  private TradeModel tradeModel;
  
  /**
   * Current state summaries keyed by the f_id of each goods line record; null while no model is
   * set.
   */
  private Map<Long, CustomerTradeGoods.StateSummary> goodsInfoMap;
  
  public CustTradePanel() {

    // The assignment happens inside the call so that infoButton.getItem() on the next statement
    // has an object to read.
    addChildren(infoButton = new GoodsInfoButton());

    // The bottom row holds the info button and an empty slot. It holds a button wired by name to
    // debugCustTrade only when debugEnabled is set.
    Item bottomItem = new Layouts.CompositeItemBuilder(
        infoButton.getPanelItem(),
        null,
        AppContext.debugEnabled ? new ButtonItem(null, "#表示", "debugCustTrade") : null  
        );
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        null,
        new FieldItem("tradeGrid", Grid.class),
        bottomItem
        ));
    
  }
  
  @Override
  protected void initialize() {
    initGrid();
  }
  
  private final void initGrid() {
    // This array order is the on-screen column order.
    tradeGrid.setColumns(new Column[] {codeColumn, nameColumn, taxColumn, listPriceColumn, discountColumn, salesPriceColumn, quantityColumn, amountColumn, salesDateColumn, statusColumn, costColumn, actualPriceColumn, grossProfitColumn, grossProfitRateColumn, actualTotalColumn});
    tradeGrid.setRowSelect(true);
    // The handler is found by its method name, so renaming gridSelection breaks selection
    // handling.
    tradeGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
  }
  
  public void setTradeModel(TradeModel tradeModel) {
    this.tradeModel = tradeModel;
    // A null model also clears the map and leaves the grid with no rows for the columns to read.
    if (tradeModel ==null) {
      goodsInfoMap = null;
      tradeGrid.setRowCount(0);
      return;
    }
    
    if (log.isTraceEnabled())  log.trace("setCustTradeModel "+tradeModel.getCustTrade().f_id);
    
    // Only TradeItem rows contribute ids, and the set keeps each id once for the batch lookup.
    Set<Long>goodsIdSet = new HashSet<>();
    for (int i = 0; i < tradeModel.getItemCount(); i++) {
      TradeModel.TradeRow<?> item = tradeModel.getItem(i);
      if (!(item instanceof TradeModel.TradeItem)) continue;
      goodsIdSet.add(((Record)item.getRecord()).f_id);
    }
    
    CustomerTradeGoods.CustomerTradeGoodsStore goodsStore = (CustomerTradeGoods.CustomerTradeGoodsStore)session.getStore(CustomerTradeGoods.class);
    // statusColumn reads this map and shows a blank cell for any id the store did not return.
    goodsInfoMap = goodsStore.getStateSummaries(goodsIdSet);
    
    // Goods and group rows are counted together; for example, 3 goods lines and 1 subtotal give 4
    // rows.
    tradeGrid.setRowCount(tradeModel.getItemCount());
    // Repaints so the cells re-read the new model even when the row count is unchanged.
    tradeGrid.redraw();
  }
  
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected; group rows are ignored below, so only goods lines
    // load goods.
    if (e.row<0) return;
    
    TradeModel.TradeRow<?> item = tradeModel.getItem(e.row);
    if (!(item instanceof TradeModel.TradeItem)) return;
    
    CustomerTradeGoods tradeGoods = (CustomerTradeGoods)item.getRecord();
    Goods.GoodsStore goodsStore = (Goods.GoodsStore)session.getStore(Goods.class);
    goodsStore.select(null, tradeGoods.getGoods());
  }

  @EventHandler 
  public void debugCustTrade(SelectionEvent e) {
    // The button exists only in debug mode; it prints every field name and value of the trade
    // record to standard output.
    if (tradeModel == null) return;
    CustomerTrade custTrade = tradeModel.getCustTrade();
    for (Pair<String, String>s: custTrade.getFieldPairs()) {
      System.out.println(s.first+"="+s.second);
    }
  }
  
  /**
   * Any row that is not a TradeItem is treated as a group row by getTradeGroup.
   */
  private boolean isGoodsRow(int row) {
    return (tradeModel.getItem(row) instanceof TradeModel.TradeItem);
  }
  
  /**
   * The cast holds only for rows where isGoodsRow is true; getTradeGroup needs the opposite.
   */
  private CustomerTradeGoods getTradeGoods(int row) {
    return (CustomerTradeGoods)tradeModel.getItem(row).getRecord();
  }
  
  private TradeGroup getTradeGroup(int row) {
    return (TradeGroup)tradeModel.getItem(row).getRecord();
  }
  
  private Column codeColumn = new RightTextColumn("コード", "12345678") {

    @Override
    protected String getText(int row) {
      if (isGoodsRow(row)) return getTradeGoods(row).getGoods().gds_code+"";
      return "";
    }};

  private Column nameColumn = new Column("商品名・規格", null) {

    @Override
    protected String getText(int row) {
      if(isGoodsRow(row)) return getTradeGoods(row).getDisplayName();
      return "--------小計--------";
    }

    @Override
    public int getAlignment(int row) {
      if (isGoodsRow(row)) return 0;
      return 1;
    }};


  private Column taxColumn = new TextColumn("税", "税 ") {
    @Override
    protected String getText(int row) {
      if (isGoodsRow(row)) {
        return getTradeGoods(row).ctg_nontaxable ? "非" : "";
      }
      return "--";
    }};
  
  private Column listPriceColumn = new RightTextColumn("価格","1,000,000") {

    @Override
    protected String getText(int row) {
      TradeModel.TradeItem goodsItem = tradeModel.getGoodsItem(row);
      // A null result from getGoodsItem gives a blank cell.
      if (goodsItem == null) return "";
      return goodsItem.getRecord().ctg_list_price.toString();
    }
  };

  private Column discountColumn = new RightTextColumn("引", "1,000,000円") {
    @Override
    protected String getText(int row) {
      
      GsPrice discount_price;
      int discount_rate;
      if (isGoodsRow(row)) {
        CustomerTradeGoods tradeGoods = getTradeGoods(row);
        discount_price = tradeGoods.ctg_discount_price;
        discount_rate = tradeGoods.ctg_discount_rate;
      } else {
        TradeGroup tradeGoods = getTradeGroup(row);
        // The group discount is converted with toPrice so both branches test the same GsPrice
        // type.
        discount_price = tradeGoods.ctp_discount_price.toPrice();
        discount_rate = tradeGoods.ctp_discount_rate;
      }

      // An amount discount wins over a rate. Price 500 with rate 10 shows "500円", price 0 with
      // rate 10 shows "10％", and both zero show blank.
      if (discount_price.isPositive()) {
        return discount_price.toString()+"円";
      } else if (discount_rate > 0) {
        return discount_rate+"％";
      }
      return "";
    }
  };

  private Column salesPriceColumn = new RightTextColumn("変更価","1,000,000") {

    @Override
    protected String getText(int row) {
      TradeModel.TradeRow<?> item = tradeModel.getItem(row);
      if (item instanceof TradeModel.TradeItem) {
        CustomerTradeGoods tradeGoods = (CustomerTradeGoods)item.getRecord();
        return tradeGoods.ctg_sales_price.toString();
      }
      return "";
    }
    
  };
  
  private Column quantityColumn = new RightTextColumn("数量","12345。23") {

    @Override
    protected String getText(int row) {
      TradeModel.TradeRow<?> item = tradeModel.getItem(row);
      if (item instanceof TradeModel.TradeItem) {
        return ((CustomerTradeGoods)item.getRecord()).ctg_quantity+"";
      }
      return "";
    }
  };
  
  
  private Column amountColumn = new RightTextColumn("金額", "1234567890") {
    @Override
    protected String getText(int row) {
      if (isGoodsRow(row)) {
        CustomerTradeGoods tradeGoods = getTradeGoods(row);
        return tradeGoods.getSalesPriceTotal().toString();
      }
      // Group rows show their total after discount.
      return getTradeGroup(row).getAfterDiscount().toString();
    }
  };
  
  private Column salesDateColumn = new Column("販売時", "販売時*") {

    @Override
    protected String getText(int row) {
      if (!isGoodsRow(row)) return "";
      CustomerTradeGoods goods = getTradeGoods(row);
      // Shows the state recorded at sale time; statusColumn shows the current state from
      // goodsInfoMap.
      return goods.getMethod().desc;
    }
  };
  
  private Column statusColumn = new Column("現在状態", null) {

    @Override
    protected String getText(int row) {
      if (!isGoodsRow(row)) return "";
      CustomerTradeGoods goods = getTradeGoods(row);
      CustomerTradeGoods.StateSummary info = goodsInfoMap.get(goods.f_id);
      if (info == null) return "";
      return info.getSummary();
    }
    
  };
  
  
  private Column costColumn = new RightTextColumn("原価(別)", "1,000,000。00") {

    @Override
    protected String getText(int row) {
      // The permission check comes before the row check, so group rows are masked too when cost
      // access is denied.
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      TradeModel.TradeRow<?> item = tradeModel.getItem(row);
      if (item instanceof TradeModel.TradeItem) {
        CustomerTradeGoods tradeGoods = (CustomerTradeGoods)item.getRecord();
        return tradeGoods.ctg_cost_price.toString();
      }
      return "";
    }
  };
  
  
  private Column actualPriceColumn = new RightTextColumn("実態(込)","1,000,000。00") {

    @Override
    protected String getText(int row) {
      TradeModel.TradeRow<?> item = tradeModel.getItem(row);
      if (item instanceof TradeModel.TradeItem) {
        CustomerTradeGoods tradeGoods = (CustomerTradeGoods)item.getRecord();
        return tradeGoods.ctg_real_price.toString();
      }
      return "";
    }
    
  };
  
  private Column grossProfitColumn = new RightTextColumn("粗利", "1,000,000。00") {

    @Override
    protected String getText(int row) {
      // Here the row check comes first, so group rows show "----" whatever the permission.
      if (!isGoodsRow(row)) return "----";
      if (!AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) return "◆◆◆";
      return getTradeGoods(row).ctg_gross_profit.toString();
    }
  }; 
  
  private Column grossProfitRateColumn = new RightTextColumn("粗利率", "粗利率*") {
    @Override
    protected String getText(int row) {
      if (!isGoodsRow(row)) return "----";
      if (!AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) return "◆◆◆";
      // The rate is rounded to the nearest whole number; for example, 23.5 shows "24%".
      return Math.round(getTradeGoods(row).ctg_gross_profit_rate)+"%";
    }
  };
  
  private Column actualTotalColumn = new RightTextColumn("実態合計", "12345678。00") {

    @Override
    protected String getText(int row) {
      TradeModel.TradeRow<?> item = tradeModel.getItem(row);
      if (item instanceof TradeModel.TradeItem) {
        CustomerTradeGoods tradeGoods = (CustomerTradeGoods)item.getRecord();
        // Line total is real price times quantity; for example, 1,200 × 3 gives 3,600. Group rows
        // stay blank.
        return tradeGoods.ctg_real_price.multiplyBy(tradeGoods.ctg_quantity).toString();
      }
      return "";
    }
  };
  
  public static class TradeDialog extends BaseDialog {
    
    protected CustTradePanel tradePanel = new CustTradePanel();
    
    public TradeDialog(Control parentControl) {
      super(parentControl, "顧客取引表示", DialogMode.PRIMARY_MODAL, true);
      DialogBuilder builder = new DialogBuilder();

      // The close button is wired by name to the close(SelectionEvent) method below.
      builder.createControl(contentArea, this, new Layouts.ColumnLayout(
          null,
          tradePanel.getPanelItem(),
          new ActionItem(new ButtonItem(null, "閉じる", "close"))
        ));
    }
    
    /**
     * init must run first so the session exists when setTradeModel queries the store; window
     * bounds are restored last.
     */
    public void show(Session session, TradeModel tradeModel) {
      tradePanel.init(session, getShell());
      tradePanel.setTradeModel(tradeModel);
      restoreBounds(session);
    }
    
    
    public void close(SelectionEvent e) {
      close();
    }
    
    
  }
}
