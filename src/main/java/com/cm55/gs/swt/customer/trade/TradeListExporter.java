/*
 * Writes the given trades as a spreadsheet titled 取引リスト. The constructor keeps a copy of the ids
 * and records whether any repeat. writeTradeList gives two equal progress steps: TableBuilder
 * loads each trade by id and turns it into one row, then PrintDialogs.exportExcel writes the table
 * to the file.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.CustomerTradeGoodsStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 取引リストをファイルに出力する。
 */
public class TradeListExporter {

  private static final Logger log = LoggerFactory.getLogger(TradeListExporter.class);

  /**
   * セッション
   */
  private Session session;

  
  /**
   * エクスポート対象となる取引IDの配列
   */
  private Long[] tradeIds;
  
  /**
   * 重複取引
   */
  private boolean hasDuplicates;
  
  public TradeListExporter(
    Session session,
    Long[] tradeIds
  )
  {
    this.session = session;
    this.tradeIds = new Long[tradeIds.length];
    // Copying means later changes to the caller's array do not change what is exported.
    System.arraycopy(tradeIds, 0, this.tradeIds, 0, tradeIds.length);
    
    Set<Long> idSet = new HashSet<>(Arrays.asList(tradeIds));
    // Example: ids {1, 2, 2} give a set of size 2 against length 3, so duplicates are flagged. A
    // repeated id still produces one row per occurrence, because buildTable loops over tradeIds.
    hasDuplicates = idSet.size() != tradeIds.length;
  }
  
  public String getDuplicateMessage() {
    if(hasDuplicates) return "取引が重複しています";
    // null means no duplicates were found.
    return null;
  }
  
  /**
   * 取引リストをファイルに出力する。
   * @param progRoot 進捗
   * @param file 出力ファイル
   */
  public void writeTradeList(
      ProgressInfo progRoot,
      File file
  )
    throws Exception
  {
    // A null progress is allowed; a local ProgressInfo is used in its place.
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // Two children of weight 1 each: table building and file writing.
    ProgressInfo progArray = progRoot.addChild(null, 2);
    
    TableBuilder tableBuilder = new TableBuilder();
    Table2 table2 = tableBuilder.buildTable(progArray.addChild("一時データ作成中", 1));
   
    PrintDialogs.exportExcel(progArray.addChild("ファイル作成中", 1), "取引リスト", table2, file);
    progRoot.done();
  }

  
  private class TableBuilder {
    private CustomerTradeGoodsStore customerStore;
    
    private TableBuilder() { customerStore = (CustomerTradeGoodsStore)session.getRelated(CustomerTradeGoods.class); }
    
    private Table2 table;    
    private Row row;
    
    private Table2 buildTable(ProgressInfo progRoot) {
      if (progRoot == null) progRoot = new ProgressInfo();
      
      table = new Table2();
      table.setTitle("取引リスト");
      
      table.addColumns(
        new Column("番号", 1, 2),
        new Column("取引状態", 1, 0),
        new Column("日付", 1, 0),
        new Column("時刻", 1, 0),
        new Column("スタッフ", 1, 0),
        new Column("端末", 1, 0),
        new Column("顧客コード", 1, 2),
        new Column("顧客名", 1, 0),
        new Column("種別", 1, 0),
        new Column("合計金額", 1, 0),
        new Column("粗利額", 1, 0),
        new Column("粗利率", 1, 0),
        new Column("販売時入金額", 1, 0)
      );
      
      // One progress step per id. inc() is called before each trade is loaded.
      ProgressInfo counter = progRoot.addChild(null, tradeIds.length);
      for (Long tradeId: tradeIds) {
        counter.inc();
        CustomerTrade custTrade = (CustomerTrade)session.getById(tradeId);
        addRow(custTrade);
      }
      progRoot.done();
      return table;
    }
    
    private void addRow(CustomerTrade custTrade) {
      row = table.addRow();
      // The thirteen cells are added in the same order as the columns in buildTable, so adding or
      // moving a column means changing both places.
      row.addCell().setObject(custTrade.ctd_serial);
      row.addCell().setObject(custTrade.getState().desc);
      Trace trace = custTrade.getTrace();
      row.addCell().setObject(trace.trc_date);
      row.addCell().setObject(trace.trc_time);
      row.addCell().setObject(trace.getPerson().getDisplayName());
      row.addCell().setObject(trace.getTerminal().trm_name);
      Customer customer = custTrade.getCustomer();
      // Two null cells stand in for the missing customer's code and name so the later cells stay
      // under their columns.
      if (customer == null) {
        row.addCell().setObject(null);
        row.addCell().setObject(null);
      } else {
        row.addCell().setObject(customer.cst_code);
        row.addCell().setObject(customer.getName());
      }
      row.addCell().setObject(custTrade.getTradeType().desc);
      row.addCell().setObject(custTrade.ctd_sales_price);
      row.addCell().setObject(custTrade.ctd_gross_profit);
      row.addCell().setObject(custTrade.ctd_gross_profit_rate);
      row.addCell().setObject(custTrade.ctd_on_sales_receiving);
    }
  }
}
