/*
 * Builds one exportable table of customer trade detail lines, with one row per goods line of each
 * trade id given. The columns are the goods columns of the first variable-column set, followed by
 * the fixed trade and detail columns from createExtraColumns. Ordinary trades are read item by
 * item through a TradeModel. Return trades are read from their trade charges, with quantity and
 * amounts negated. Progress advances once per trade id and is marked done after the last one.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Persistent
public class CustTradeListExporter extends GoodsExporter<Long[]> {
  
  private static final long serialVersionUID = 1L;

  private static final Logger log = LoggerFactory.getLogger(CustTradeListExporter.class);
  
  @Override
  public String getDefaultTitle() {
    return "取引詳細の各列は自動で追加されます。";
  }

  @Override
  public Table2[] createTables(ProgressInfo progRoot, Session session, Long[] tradeIds) {
    if (log.isTraceEnabled()) log.trace("getTables " + tradeIds.length);
    // A missing progress root is replaced by a local one, so the later addChild, inc and done
    // calls need no null checks.
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // The counter is sized to the number of ids and is advanced once per id in the loop below.
    var progCounter = progRoot.addChild(null, tradeIds.length);
    
    var varColArray = columns.getFirst();
    // The session is set before the rows are built, because getRowData in addGoodsCells reads the
    // goods values through this column set.
    varColArray.setSession(session);
    
    var table = new Table2();
    var colList = new ArrayList<Column>();
    for (VarColumn<?, ?> column: varColArray) {
      colList.add(new Column(column.getTitle(), -column.getWidth(), column.getAlignment().ordinal()));
    }
    colList.addAll(createExtraColumns());
    table.setColumns(colList.toArray(new Column[0]));
    
    for (Long tradeId: tradeIds) {
      // The cast assumes that every id names a CustomerTrade record.
      var custTrade = (CustomerTrade)session.getById(tradeId);
      
      progCounter.inc();
      // A null return-trade id marks an ordinary trade; any other value routes the trade to
      // addReturnRows.
      if (custTrade.ctd_return_trade_id == null) {
        addTradeRows(varColArray, table, new TradeModel(session, custTrade.f_id));
      } else {
        addReturnRows(varColArray, table, custTrade);
      }
    }
    
    progRoot.done();
    return new Table2[] {table};
  }

  // 通常の取引の場合
  private void addTradeRows(VarColArray varColArray, Table2 table, TradeModel tradeModel) {
    var custTrade = tradeModel.getCustTrade();
    
    for (int i =0; i<tradeModel.getItemCount(); i++) {
      var item = tradeModel.getItem(i);
      // Items that are not goods lines add no row.
      if (!(item instanceof TradeModel.TradeItem)) continue;
      
      TradeModel.TradeItem goodsItem = (TradeModel.TradeItem)item;
      CustomerTradeGoods tradeGoods = goodsItem.getRecord();
      
      // 商品関連
      var row = addGoodsCells(varColArray, table, custTrade, tradeGoods.getGoods());

      // 取引系
      row.addCell().setObject(tradeGoods.ctg_real_price);
      row.addCell().setObject(tradeGoods.ctg_quantity);
      // Line amount is real price times quantity, for example 1000 × 3 = 3000.
      row.addCell().setObject(tradeGoods.ctg_real_price.multiplyBy(tradeGoods.ctg_quantity));
      row.addCell().setObject(tradeGoods.ctg_cost_price);
      row.addCell().setObject(tradeGoods.ctg_gross_profit);
      row.addCell().setObject(tradeGoods.ctg_gross_profit_rate);
      
      row.addCell().setObject(tradeGoods.getMethod().desc);
      
      CustomerTradeGoods.CustomerTradeGoodsStore ctgStore = (CustomerTradeGoods.CustomerTradeGoodsStore)tradeGoods.getStore();
      CustomerTradeGoods.StateSummary info = ctgStore.getStateSummary(tradeGoods.f_id);
      // An empty string keeps the state column filled, so later cells stay under their own
      // headers.
      if (info == null) {
        row.addCell().setObject("");
      } else {
        row.addCell().setObject(info.getSummary());
      }

      row.addCell().setObject(tradeGoods.ctg_list_price);
      row.addCell().setObject(tradeGoods.getDiscountText());
      row.addCell().setObject(tradeGoods.ctg_sales_price);
      row.addCell().setObject(tradeGoods.getSalesPriceTotal());
    }
  }
  
  private void addReturnRows(VarColArray varColArray, Table2 table, CustomerTrade custTrade) {
    // Only called from createTables when the return-trade id is set.
    assert custTrade.ctd_return_trade_id != null;
    var charges = custTrade.getTradeCharges();
    for (var charge: charges) {
      CustomerTradeGoods tradeGoods = charge.getTradeGoods();
      var row = addGoodsCells(varColArray, table, custTrade, tradeGoods.getGoods());

      // 取引系
      row.addCell().setObject(tradeGoods.ctg_real_price);
      // Quantities and amounts of a return are shown as negatives; a charge quantity of 2 at real
      // price 1000 gives -2 and -2000.
      row.addCell().setObject(charge.crg_quantity.negate());
      row.addCell().setObject(tradeGoods.ctg_real_price.multiplyBy(charge.crg_quantity).negate());
      row.addCell().setObject(tradeGoods.ctg_cost_price);
      row.addCell().setObject(tradeGoods.ctg_gross_profit);
      row.addCell().setObject(tradeGoods.ctg_gross_profit_rate);
      
      // Return lines have no method and no state summary, so placeholders keep the two state
      // columns aligned.
      row.addCell().setObject("----");
      
      row.addCell().setObject("----");

      row.addCell().setObject(tradeGoods.ctg_list_price.negate());
      row.addCell().setObject(tradeGoods.getDiscountText());
      row.addCell().setObject(tradeGoods.ctg_sales_price);
      row.addCell().setObject(tradeGoods.ctg_real_price.multiplyBy(charge.crg_quantity).negate());
    }
  }

  /**
   * Starts a row with the goods cells and the nine trade cells, then returns it so the caller
   * appends twelve detail cells in the order of createExtraColumns.
   */
  private Row addGoodsCells(VarColArray varColArray, Table2 table, CustomerTrade custTrade, Goods goods) {
    var row = table.addRow();
    for (Object value: varColArray.getRowData(goods.f_id)) {
      row.addCell().setObject(value);
    }
    row.addCell().setObject(custTrade.ctd_serial);
    row.addCell().setObject(custTrade.getState().desc);
    var trace = custTrade.getTrace();
    row.addCell().setObject(trace.trc_date);
    row.addCell().setObject(trace.trc_time);
    row.addCell().setObject(trace.getStaff().getName());
    row.addCell().setObject(trace.getTerminal().trm_name);

    Customer customer = custTrade.getCustomer();
    // A trade without a customer still gets two cells, so the customer code and name columns stay
    // aligned.
    if (customer == null) {
      row.addCell().setObject(null);
      row.addCell().setObject(null);
    } else {
      row.addCell().setObject(customer.cst_code);
      row.addCell().setObject(customer.getName());
    }
    row.addCell().setObject(custTrade.getTradeType().desc);
    return row;
  }
  /**
   * Order must match the cells added in addGoodsCells and the row builders: nine trade columns,
   * then twelve detail columns.
   */
  private List<Column> createExtraColumns() {
    return Arrays.asList(
      // 取引関連
      new Column("レシート番号", 1, 2),

      new Column("取引状態", 1, 0),
      new Column("日付", 1, 0),
      new Column("時刻", 1, 0),
      new Column("スタッフ", 1, 0),
      new Column("端末", 1, 0),
      new Column("顧客コード", 1, 2),
      new Column("顧客名", 1, 0),
      new Column("種別", 1, 0),
      
      // 取引詳細関連
      new Column("実態(込)", 1, 2),
      new Column("数量", 1, 2),
      new Column("実態(込)×数量", 1, 2),
      new Column("単品原価(別)", 1, 2),
      new Column("単品粗利", 1, 2),
      new Column("粗利率", 1, 2),
      new Column("販売時状態", 1, 0),
      new Column("現在状態", 1, 0),
      new Column("価格(込)", 1, 0),
      new Column("引", 1, 2),
      new Column("変更価(込)", 1, 2),
      new Column("金額(込)", 1, 2)
    );  
  }
}
