/*
 * Builds a return slip for a customer trade that records a return, drawing on the return trade,
 * the trade it came from, the return reason and the returned goods. The constructor loads all of
 * these once and sums the returned amount. printReceipt (printer lines) and buildTable (a titled
 * table with headers, rows and a footer) both read that same cached state. Each returned item is
 * valued at the source goods line's real price times the returned quantity. A refund appears only
 * when the trade's on-sales receiving amount is below zero.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReturnGoods;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.ReturnReason;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.dev.rp.ReceiptWriter;
import com.cm55.gs.dev.rp.TextSize;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 返品伝票
 */
public class ReturnReceipt {

  private static final Logger log = LoggerFactory.getLogger(ReturnReceipt.class);
  
  /** セッション */
  private Session session;
  
  /** 返品取引データ */
  private CustomerTrade returnTrade;
  
  /** 元となった取引データ */
  private CustomerTrade oldTrade;
  
  /** 返品理由 */
  private ReturnReason returnReason;
  
  /** 商品返品データ */
  private CustomerReturnGoods [] returnGoods;
  
  /** 返品商品金額小計 */
  private GsPrice returnTotal;
  
  /**
   * コンストラクタ。
   * @param returnTrade 返品取引データ
   */
  public ReturnReceipt(CustomerTrade returnTrade) {
    
    // 返品取引レコードでないといけない
    assert returnTrade.ctd_return_trade_id != null;
    
    // The return trade's session is kept and used to look up the return reason record by its id.
    this.session = returnTrade.getSession();
    this.returnTrade = returnTrade;
    
    // 基となった取引を取得
    oldTrade = returnTrade.getReturnTrade();
    
    // 返品理由を取得
    returnReason = (ReturnReason) session.getById(returnTrade.ctd_return_reason_id);
    
    // 返品商品一覧を取得、から合計
    returnGoods = returnTrade.getTradeCharges();
    
    // The total starts at zero and adds price × quantity for each item. For example, items of 300
    // × 2 and 150 × 1 give 750. With no returned goods it stays zero.
    returnTotal = GsPrice.ZERO;
    for (CustomerReturnGoods returnGoods: this.returnGoods) {
      // The price comes from the original sale's goods line, reached through the return record,
      // not from the return record itself.
      CustomerTradeGoods srcTradeGoods = returnGoods.getTradeGoods();
      returnTotal = returnTotal.add(srcTradeGoods.ctg_real_price.multiplyBy(returnGoods.crg_quantity));
    }
  }

  public Session getSession() {
    return session;
  }

  /**
   * もとの取引、すなわち返品元の取引データを返す
   */
  public CustomerTrade getOldTrade() {
    return oldTrade;
  }
  
  /**
   * 返品伝票をプリンタに出力する
   */
  public void printReceipt(ReceiptWriter printer) {
    
    Trace trace = returnTrade.getTrace();
    Terminal terminal = trace.getTerminal();
    Person staffPerson = trace.getPerson();
    
    printer.setSize(TextSize.NORMAL);
    // The first two lines hold the date and time with the terminal name, then the return trade's
    // serial with the staff name.
    printer.printPair(trace.trc_date.toString() + " " + trace.trc_time.toString(), terminal.trm_name);
    printer.printPair("No." + returnTrade.ctd_serial, "担当:" + staffPerson.psn_name);
    printer.feed();
    
    Trace oldTrace = oldTrade.getTrace();
    // Names the source trade by its date, time and serial number.
    printer.printPair(oldTrace.trc_date.toString() + " " + oldTrace.trc_time.toString(), "No." + oldTrade.ctd_serial + " からの返品");
    printer.println("返品理由：" + returnReason.crr_reason);
    printer.feed();

    // 返品商品明細を印刷
    for (CustomerReturnGoods returnGoods: this.returnGoods) {
      printGoods(printer, returnGoods);
    }
    printer.feed();
    
    printer.printPair("返品商品額計", returnTotal.toString());
    
    // 返金額があれば印刷
    if (log.isTraceEnabled()) log.trace("on_sales_receiving " + returnTrade.ctd_on_sales_receiving);
    // A negative on-sales receiving means money goes back. For example, -750 is negated and
    // printed as \750. Zero or a positive amount prints the no-refund note instead.
    if (returnTrade.ctd_on_sales_receiving.compareTo(GsMoney.ZERO) < 0) {
      printer.printPair("返金額", "\\" + returnTrade.ctd_on_sales_receiving.negate().toString());
      CustomerReceiving [] receivings = returnTrade.getReceivings();
      for (CustomerReceiving rec: receivings) {
        // Each receiving is printed with its method name and its amount negated, so a -500
        // receiving shows as 500.
        printer.printPair("　" + rec.getMethod().cpm_name, rec.crc_amount.negate().toString());
      }
    } else {
      printer.println("※返金はありません。");
    }
  }
  
  /**
   * 商品ごとに印刷する。数量が１でなければ数量と単価の行を追加する
   */
  protected void printGoods(ReceiptWriter printer, CustomerReturnGoods returnGoods) {
    
    CustomerTradeGoods tradeGoods = returnGoods.getTradeGoods();
    
    GsPrice realPrice = tradeGoods.ctg_real_price;
    // A quantity of one gives a single line with the label and price. Otherwise, a quantity of 2
    // at 300 prints the label, then "  2ｹ × 300@" paired with 600.
    if (returnGoods.crg_quantity.hasSameSignificant(GsQuantity.ONE)) {
      printer.printPair(tradeGoods.getDisplayName(), realPrice.toString());
    } else {
      printer.println(tradeGoods.getDisplayName());
      printer.printPair(
        "  " + returnGoods.crg_quantity + "ｹ × " + realPrice.toString() + "@", 
        realPrice.multiplyBy(returnGoods.crg_quantity).toString()
      );
    }
  }
  
  /**
   * テーブルを取得
   */
  public Table2 buildTable() {

    Table2 table = new Table2();
    table.setTitle("売掛返品伝票");
    
    Trace trace = returnTrade.getTrace();
    Terminal terminal = trace.getTerminal();
    
    Customer customer = oldTrade.getCustomer();
    // The customer header is added only when the original trade has a customer; without one, the
    // table starts with the trade header.
    if (customer != null) {
      // 元の取引の顧客
      table.addHeader(
        customer.cst_code + "：" + customer.getName() + " 様" + 
        "　" + customer.getContactPhone() + 
        "　" + customer.getContactName(), 
          3, 2
      );
    }
    
    table.addHeader(
      trace.trc_date.toString() + " " + 
      trace.trc_time.toString() + " " + 
      "端末：" + terminal.trm_name + " " +
      "No." + returnTrade.ctd_serial + " " + 
      "担当者：" + trace.getStaff().getName()
      , 3, 2
    );
    
    Trace oldTrace = oldTrade.getTrace();
    table.addHeader(
      oldTrace.trc_date.toString() + " " + oldTrace.trc_time.toString() + " No." + oldTrade.ctd_serial + " からの返品 " + 
      "返品理由：" + returnReason.crr_reason,
      3, 2
    );

    table.setColumns(new Column[]{
      new Column("コード", 5, 2),
      new Column("商品名", -100, 0),
      new Column("実態単価", 5, 2),
      new Column("数量", 3, 2),
      new Column("合計", 5, 2)
    });
    
    // One row per returned item, in the same order as printReceipt. The last cell is the same
    // price × quantity that went into returnTotal.
    for (CustomerReturnGoods returnGoods: this.returnGoods) {

      CustomerTradeGoods tradeGoods = returnGoods.getTradeGoods();
      
      GsPrice realPrice = tradeGoods.ctg_real_price;
      
      Goods goods = tradeGoods.getGoods();

      Row row = table.addRow();
      row.addCell().setObject(goods.gds_code + "");
      row.addCell().setObject(goods.getFullName());
      row.addCell().setObject(realPrice.toString());
      row.addCell().setObject(returnGoods.crg_quantity + "");
      row.addCell().setObject(realPrice.multiplyBy(returnGoods.crg_quantity).toString());   
    }

    String f = "返品商品額計：" + returnTotal.toString();
    
    // 返金額があれば表示する
    if (returnTrade.ctd_on_sales_receiving.isNegative()) {
      f += "　　返金額：\\" + returnTrade.ctd_on_sales_receiving.negate().toString(); 
    } else {
      f += "　　※返金はありません。";
    }
    table.addFooter(f, 3, 2);
    
    return table;
  }
  
}
