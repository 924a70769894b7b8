/*
 * Prints receipts, slips, barcodes and register reports on a receipt printer reached through a
 * ReceiptPrinter2 manager. Each print method gets a fresh ReceiptWriter from the manager and
 * writes a sequence of size changes, titles, pairs and rules. The writer is closed in a finally
 * block, so it is released even when a step throws. Most slips wrap their body in the header and
 * footer held by the ReceiptHeadFoot instance, which is loaded from the session's store. Methods
 * that take a copy count first pass it through resolveCopies, then run the matching private "Once"
 * method once per copy. setRpManager must be called before any print method, because every one of
 * them dereferences rpManager.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.bl.closing.ReceivableModel;
import com.cm55.gs.bl.closing.ReturnReceipt;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.counting.RegisterReport;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.register.RegisterActivity;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.dev.rp.BarcodeType;
import com.cm55.gs.dev.rp.ReceiptHeadFoot;
import com.cm55.gs.dev.rp.ReceiptPrinter2;
import com.cm55.gs.dev.rp.ReceiptSetting;
import com.cm55.gs.dev.rp.ReceiptWriter;
import com.cm55.gs.dev.rp.TextSize;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.register.denomination.DenominationGroup;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.Formatter;

public class ReceiptPrinterImpl implements ReceiptPrinter {
  private static final Logger LOG = LoggerFactory.getLogger(ReceiptPrinter.class);
  
  /**
   * Set only by setRpManager and null until then. It supplies every ReceiptWriter, and it supplies
   * the session for printReceiptBody and printJanBarcode, which have no model to take one from.
   */
  private ReceiptPrinter2 rpManager;
  /**
   * Loaded once in the constructor and reused for the sales title, the tax display flag and the
   * default copy count.
   */
  private ReceiptSetting receiptSetting;

  /**
   * コンストラクタ
   */
  public ReceiptPrinterImpl(Session session) {
    receiptSetting = DbUtil.getInstance(session, ReceiptSetting.class, true);
  }
  
  @Override
  public void setRpManager(ReceiptPrinter2 rpManager) {
    this.rpManager = rpManager;
  }

  @Override
  public ReceiptPrinter2 getRpManager() {
    return rpManager;
  }
  
  @Override
  public void startPrinting() {
    // Opens a writer, calls only start and closes it, with no content written in between.
    // resolveCopies runs this in place of printing when the copy count is zero or less.
    ReceiptWriter printer = rpManager.createPrinter();
    try {
      printer.start();
    } finally {
      printer.close();
    }
  }
  
  @Override
  public void printSalesSlip(TradeModel model, Integer copies) {
    // A null result means nothing should be printed. For example, copies null with a configured
    // count of 2 prints twice, while copies 0 only calls startPrinting.
    copies = resolveCopies(copies);
    if (copies == null) return;
    // Each copy opens and closes its own writer, and each copy reloads the header and footer.
    for (int i=0;i<copies;i++) printSalesSlipOnce(model);
  }
  
  private void printSalesSlipOnce(TradeModel model) {

    Session session = model.getSession();
    DbUtil.BasicStoreAccess prefStore = session.getRelated(DbUtil.class);
    ReceiptHeadFoot headFoot = prefStore.getInstance(ReceiptHeadFoot.class, true);
    
    final ReceiptWriter printer = rpManager.createPrinter();
    try {
      printer.start();
      headFoot.printHead(printer);
      String salesTitle = receiptSetting.getSalesTitle();
      
      // A null or blank title skips the title block, so the text size is just set to NORMAL.
      if (StringUtil.blankToNull(salesTitle) != null) {
        printer.setSize(TextSize.WIDE);
        printer.printTitle(salesTitle);
        printer.setSize(TextSize.NORMAL);
        printer.feed();
      } else {
        printer.setSize(TextSize.NORMAL);
      }
      // The model writes the trade's own lines, and the setting decides whether tax is shown.
      model.printReceipt(printer, receiptSetting.isTaxDisplay());
      printer.feed();
      headFoot.printFoot(printer);
      
      // JANが存在する場合にはバーコードも印刷
      String janCode = model.getCustTrade().getTradeJan();
      // The barcode is written after the footer, so it lands at the bottom of the slip, and only
      // when the customer trade has a JAN.
      if (janCode != null) {
        printer.printBarcode(BarcodeType.SMALL_JAN13, janCode);
      }
      
      // finish comes last inside try. The finally block still closes the writer if any earlier
      // step throws.
      printer.finish();      
    } finally {
      printer.close();
    }
  }
  
  @Override
  public void printReturnSlip(ReturnReceipt model, Integer copies) {
    if (LOG.isTraceEnabled()) LOG.trace("printReturn ... ");
    copies = resolveCopies(copies);
    if (copies == null) return;
    for (int i=0;i<copies;i++) printReturnSlipOnce(model);
  }
  
  private void printReturnSlipOnce(ReturnReceipt model) {
    if (LOG.isTraceEnabled()) LOG.trace("printReturn ... ");
    
    Session session = model.getSession();
    DbUtil.BasicStoreAccess prefStore = session.getRelated(DbUtil.class);
    ReceiptHeadFoot headFoot = prefStore.getInstance(ReceiptHeadFoot.class, true);
    
    final ReceiptWriter printer = rpManager.createPrinter();
    try {
      printer.start();
      headFoot.printHead(printer);
      printer.setSize(TextSize.WIDE);
      printer.printTitle("＊＊ 返品 ＊＊");
      printer.setSize(TextSize.NORMAL);
      printer.feed();
      model.printReceipt(printer);
      printer.feed();
      headFoot.printFoot(printer);
      printer.finish();
    } finally {
      printer.close();
    }
    
    // This runs after the writer is closed and once per copy. When the original trade's sales
    // price exceeds ctd_on_sales_receiving, a table built by the model is printed once through
    // PrintDialogs. For example, price 1000 and received 600 prints the table, while price 1000
    // and received 1000 does not.
    if (model.getOldTrade().ctd_sales_price.compareTo(model.getOldTrade().ctd_on_sales_receiving) > 0) {
      Table2 table = model.buildTable();
      PrintDialogs.printCopies("売掛返品伝票", new Table2[]{table}, 1);
    }

  }
    
  @Override
  public void printCashRecordSlip(RegisterActivity rec) {
    
    Session session = rec.getSession();
    DbUtil.BasicStoreAccess prefStore = session.getRelated(DbUtil.class);
    ReceiptHeadFoot headFoot = prefStore.getInstance(ReceiptHeadFoot.class, true);
    
    final ReceiptWriter printer = rpManager.createPrinter();
    try {
      printer.start();
      headFoot.printHead(printer);
      printer.setSize(TextSize.WIDE);

      // A kind type not listed here prints no title, and the WIDE size stays set until the next
      // line resets it.
      switch(rec.getKind().getType()) {
      case RECEIVED: printer.printTitle("＊＊ 入金 ＊＊"); break;
      case DISBURSED: printer.printTitle("＊＊ 出金 ＊＊"); break;
      case SETTING: printer.printTitle("＊＊ 設定 ＊＊"); break;
      }

      printer.setSize(TextSize.NORMAL);
      printer.feed();
      
      // Prints the recording date, time, terminal and staff from the activity's trace.
      printTraceHeader(printer, rec.getTrace());
      
      printer.printRule();
      printer.printPair("種別：", rec.getKind().rak_name);
      printer.printPair("金種：", rec.getMethod().cpm_name);
      printer.printPair("金額：", rec.rac_amount.toString());
      printer.printRule();

      printer.feed();
      headFoot.printFoot(printer);
      
            
      printer.finish();
    } finally {
      printer.close();
    }
    
  }
  
  @Override
  public void printCustomerPointSlip(Customer customer, Integer copies) {
    copies = resolveCopies(copies);
    if (copies == null) return;
    for (int i=0;i<copies;i++) printCustomerPointSlipOnce(customer);
  }
  
  private void printCustomerPointSlipOnce(Customer customer) {
    
    Session session = customer.getSession();
    DbUtil.BasicStoreAccess prefStore = session.getRelated(DbUtil.class);
    ReceiptHeadFoot headFoot = prefStore.getInstance(ReceiptHeadFoot.class, true);

    final ReceiptWriter printer = rpManager.createPrinter();
    try {
      headFoot.printHead(printer);
      printer.setSize(TextSize.WIDE);
      printer.printTitle("＊ ポイント ＊");
      printer.setSize(TextSize.NORMAL);
      printer.feed();

      // 今まで貯めてきたポイントを表示する ...
      CustomerReward.CustomerRewardStore store = session.getRelated(CustomerReward.class);
      // The balance is read from the reward store at print time, so the slip shows the current
      // balance rather than one passed in.
      CustomerReward.RewardBalance summary = store.getBalance(customer);
      printer.println(summary.toString());
      printer.printRule();

      printer.feed();
      headFoot.printFoot(printer);
      
      printer.finish();
    } finally {
      printer.close();
    }
  }
  
  /**
   * Writes two lines. The first pairs the trace date and time with the terminal name; the second
   * has an empty left side and the staff name on the right. It sets NORMAL size itself, so callers
   * need not.
   */
  protected void printTraceHeader(ReceiptWriter printer, Trace trace) {
    Terminal terminal = trace.getTerminal();
    Person staffPerson = trace.getPerson();
    printer.setSize(TextSize.NORMAL);
    printer.printPair(trace.trc_date.toString() + " " + trace.trc_time.toString(), terminal.trm_name);
    printer.printPair("", "担当:" + staffPerson.psn_name);
  }

  @Override
  public void printPaymentReceipt(
    CustomerReceiving rec, ReceivableModel.ReconcileResult[] results, Integer copies) {
    copies = resolveCopies(copies);
    if (copies == null) return;
    for (int i=0;i<copies;i++) printPaymentReceiptOnce(rec, results);
  }
  
  private void printPaymentReceiptOnce(CustomerReceiving rec, ReceivableModel.ReconcileResult[] results) {
     
    Session session = rec.getSession();
    DbUtil.BasicStoreAccess prefStore = session.getRelated(DbUtil.class);
    ReceiptHeadFoot headFoot = prefStore.getInstance(ReceiptHeadFoot.class, true);
    
    final ReceiptWriter printer = rpManager.createPrinter();
    try {
      printer.start();
      
      headFoot.printHead(printer);
      
      printer.setSize(TextSize.WIDE);
      printer.printTitle("＊ 売掛入金 ＊");
      printer.setSize(TextSize.NORMAL);
      printer.feed();
      
      printTraceHeader(printer, rec.getTrace());
      printer.feed();
      
      Customer customer = rec.getCustomer();
      if (customer != null) {
        printer.printTitle(customer.getName() + " 様");
      }
      printer.printRule();
      
      // The tendered amount is crc_amount plus crc_change. For example, amount 800 and change 200
      // show 1000 tendered.
      printer.printPair("お預かり　" + rec.getMethod().cpm_name, rec.crc_amount.add(rec.crc_change).toString());
      // The change line appears only for a positive change; zero change prints nothing.
      if (rec.crc_change.isPositive()) {
        printer.printPair("お釣り", rec.crc_change.toString());
      }
      
      printer.printRule();      
      printer.println("但し");
      
      // Prints one line per reconciled trade, showing that trade's recorded date and time and the
      // amount applied to it.
      for (ReceivableModel.ReconcileResult result: results) {
        Trace trace = result.trade.getTrace();
        printer.printPair(
          "　" + trace.trc_date.toString() + " " + trace.trc_time.toString() + "販売分として", "\\" + result.amount.toString() + "円"
        );
      }
      printer.feed();
      
      Customer rewardCustomer = rec.getCustomer();
      CustomerReward.Setting setting = CustomerReward.Setting.load(session);
      // The reward balance block is printed only when the loaded reward setting reports the
      // customer as applicable.
      if (setting.isApplicable(rewardCustomer)) {
        CustomerReward.CustomerRewardStore store = session.getRelated(CustomerReward.class);
        CustomerReward.RewardBalance summary = store.getBalance(rewardCustomer);
        printer.println(summary.toString());
        printer.feed();
      }
      headFoot.printFoot(printer);
          
      printer.finish();
    } finally {
      printer.close();
    }
  }
    
  @Override
  public void printReceipt(TradeModel model) {
    // Stays empty when the trade has no customer, so the name line prints only the honorific.
    String customerName = "";
    Customer customer = model.getCustTrade().getCustomer();
    if (customer != null) customerName = customer.getName();
    Trace trace = model.getCustTrade().getTrace();
    // Uses the trade's recorded date and time, not the current clock.
    printReceiptBody(trace.trc_date, trace.trc_time, customerName, model.getCustTrade().ctd_sales_price);
  }
  
  @Override
  public void printAmountReceipt(GsMoney salesPrice) {
    // With no trade behind it, the current date and time are printed.
    printReceiptBody(new EDate(), new ETime(), "", salesPrice);
  }
  
  private void printReceiptBody(EDate date, ETime time, String customerName, GsMoney salesPrice) {
    // The session comes from the printer manager, because neither caller passes a model.
    DbUtil.BasicStoreAccess prefStore = rpManager.getSession().getRelated(DbUtil.class);
    ReceiptHeadFoot headFoot = prefStore.getInstance(ReceiptHeadFoot.class, true);
    final ReceiptWriter printer = rpManager.createPrinter();
    try {
      headFoot.printHead(printer);
      printer.setSize(TextSize.BIG);
      printer.printTitle("領 収 書");
      printer.setSize(TextSize.NORMAL);
      printer.feed();
      printer.println("　" + date.toString() + " " + time.toString());
      // The brackets and the full-width-space lines below them leave fixed empty space on the
      // slip.
      printer.println("　┌　　　┐");
      printer.println("　");
      printer.println("　");
      printer.println("　");
      printer.println("　└　　　┘");
      printer.setSize(TextSize.TALL);
      printer.feed();
      printer.printPair("　　" + customerName, "様　　");
      printer.printRule();
      printer.setSize(TextSize.BIG);
      String priceString = "";
      if (salesPrice.isPositive()) priceString = salesPrice.toString();
      printer.printPair("", priceString + "円" + "　");
      printer.printRule();
      printer.setSize(TextSize.NORMAL);
      printer.println("　　内訳");
      printer.printRule();
      // The blank lines under the breakdown heading leave room below the rule.
      printer.println("　");
      printer.println("　");
      printer.println("　");
      printer.println("　");
      printer.println("　");
      printer.println("　");
      printer.println("　");
      printer.println("　");
      printer.finish();
    } finally {
      printer.close();
    }
  }

  @Override
  public String printJanBarcode(String janCode) {
    // check length
    int janLength = janCode.length();
    Session session = rpManager.getSession();
    
    // The length is checked before any lookup. Any length other than 8, 12 or 13 (for example 10)
    // returns the error text and prints nothing; null return means success.
    if ((janLength != 8) && (janLength != 12) && (janLength != 13)) return "バーコードが不適当です";
    
    InstoreJan instoreJan = InstoreJan.load(session);
    // 商品名・顧客名を調べる ...
    String title = null;
    
    Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
    // A 13-digit code is tried first against the in-store goods prefix, then against the customer
    // prefix. If neither matches, title stays null and the plain JAN search below runs.
    if (janLength == 13) {
      // 商品を取得
      Integer code = instoreJan.getGoodsHeadAccessor().parseCode(janCode);
      if (code != null) {
        Goods goods = goodsStore.findByCodeFiltered(code, false);
        
        if (goods != null) {
          title = goodsTitle(new Goods[]{goods});
        } else {
          // The goods prefix matched but no goods record was found, so the empty array yields the
          // unknown-goods title.
          title = goodsTitle(new Goods[]{});
        }
      } else {
        // 顧客を取得
        code = instoreJan.getCustomerHeadAccessor().parseCode(janCode);
        if (code != null) {
          Customer.CustomerStore custStore = session.getRelated(Customer.class);
          Customer customer = custStore.findByCode(code);
          // The customer prefix matched, so the title is the customer code and name, or the
          // unknown-customer text when no record exists.
          if (customer != null) title = customer.cst_code + "：" + customer.getName() + " 様";
          else title = "（顧客不明）"; // 不明ならば
        }
      }
    }
    
    // Reached for 8- and 12-digit input and for 13-digit codes that matched neither prefix.
    if (title == null) {
      Goods[] goods = goodsStore.findByJan(janCode);
      title = goodsTitle(goods);
    }
 
    final ReceiptWriter printer = rpManager.createPrinter();
    try {
      printer.setSize(TextSize.NORMAL);
      printer.println(title);
      
      BarcodeType barcode = null;
      // The length is already limited to 8, 12 or 13, so one of these cases always sets barcode.
      switch(janLength) {
      case 8: barcode = BarcodeType.MEDIUM_JAN8; break;
      case 12: barcode = BarcodeType.MEDIUM_UPC_A; break;
      case 13: barcode = BarcodeType.MEDIUM_JAN13; break;
      }
      if (barcode != null) {
        printer.printBarcode(barcode, janCode);
      }
      
      printer.finish();
    } finally {
      printer.close();
    }
    return null;
  }  
  
  /**
   * Zero matches give the unknown-goods text and more than one gives the duplicate-registration
   * text. Only exactly one match builds a detailed title.
   */
  protected static String goodsTitle(Goods[] goods) {
    
    switch(goods.length) {
    case 0: return "（商品不明）";
    case 1:
      StringBuilder title = new StringBuilder();
      // The detailed title is the code and full name, followed by maker and main supplier. An
      // empty name is replaced by fixed fallback text.
      title.append(goods[0].gds_code + "：" + goods[0].getFullName());
      
      String makerName = goods[0].getMakerName();
      if (makerName.length() == 0) makerName = "メーカー不明";
      
      String supplierName = goods[0].getMainSupplierName();
      if (supplierName.length() == 0) supplierName = "仕入先不明";
      
      title.append("(" + makerName + "、" + supplierName + ")");
      
      PriceSlot.PriceSlotDao dao = goods[0].getSession().getRelated(PriceSlot.class);
      
      // 現在の商品のデフォルト販売価格を表示する
      GsPrice salesPrice = dao.valueOfKind(goods[0], PriceKind.Selling, new EDate()).getBody();
      if (salesPrice.isNonZero()) title.append(" \\" + salesPrice.toString() + "円(込)");
      
      return title.toString();
      
    default:
      return "（JANコード重複登録）";      
    }
  }
  
  @Override
  public void printRegisterReport(EDate date, RegisterReport report, Staff staff, boolean noCostInfo) {

    EDate today = new EDate();
    // A null date means today.
    if (date == null) date = today; // 指定なければ今日
    
    // Only today's report shows the current time; other dates print the "--:--:--" placeholder.
    boolean isToday = date.equals(today);
    final ReceiptWriter printer = rpManager.createPrinter();
    printer.setSize(TextSize.NORMAL);
    try {
      printer.setSize(TextSize.NORMAL);
      printer.printRule();
      printer.setSize(TextSize.WIDE);
      printer.println("レジ集計 ");
      printer.setSize(TextSize.NORMAL);
      
      Terminal terminal = Terminal.loadCurrent(staff.getSession());
      printer.printPair(date.toStringWithWeekday(), terminal.trm_name);
      if (isToday) {
        printer.printPair(new ETime().toString(), "担当：" + staff.getName());
      } else {
        printer.printPair("--:--:--", "担当：" + staff.getName());
      }
      printer.printRule();
      
      printer.feed();
      
      printer.setSize(TextSize.WIDE);  
      printer.println("集計");
      printer.setSize(TextSize.NORMAL);
      printer.printRule();
      
      // 売上合計
      int rowSize = report.buildRows();
      for (int i=0 ; i < rowSize ; i++) {
        RegisterReport.ReportRow slot = report.getRow(i);
        // 原価非表示の場合は、一部表示しない
        if (noCostInfo == true && slot.costFlag == true)
          continue;
        printer.printPair(slot.name, slot.value);
      }
      printer.feed();
      
      // names[0] is a column header that is never printed. The loop starts at 1, so names[j]
      // labels values[j], and each slot's array must hold at least names.length entries.
      final String[] names = new String[]{"名称", "販売入+", "返金-", "[純売上]", "売掛入+", "入金+", "出金-", "合計"};
      
      printer.setSize(TextSize.WIDE);  
      printer.println("金種別");
      printer.setSize(TextSize.NORMAL);
      printer.printRule();
      
      int x = report.getSlotCount(staff.getSession());
      for (int i=0; i<x; i++) {
        RegisterReport.MethodSlot slot = report.getSlot(i);
        if (slot.isEmpty()) continue;
        
        String[] values = slot.toStringArray();

        // The cash-total slot is left out of the per-method list.
        if (values[0].equals("[現金類合計]"))
          continue;
        printer.println(values[0]);
        for (int j=1; j<names.length; j++) {
          // Empty and "----" cells are skipped, so only amounts that are present get a line.
          if(values[j].equals("") || values[j].equals("----"))
            continue;
          printer.printPair("  " + names[j], values[j]);
        }                       
      }
      
      printer.feed();
      printer.finish();      
    } finally {
      printer.close();
    }
  }
  
  @Override
  public void printCashCheck(DenominationGroup.DenominationGroupList dqs) {
    final ReceiptWriter printer = rpManager.createPrinter();
    try {
      printer.setSize(TextSize.TALL);
      printer.printTitle("現金類在高確認");
      printer.setSize(TextSize.NORMAL);
      
      // The terminal comes from Terminal.getCurrent rather than from a session.
      printer.printPair("端末：", Terminal.getCurrent().trm_name);
      printer.printPair("日時：", new ETimestamp().toString());
      printer.println("");
      
      for (DenominationGroup dq: dqs) {
        printer.setSize(TextSize.WIDE);
        printer.println(dq.category);
        printer.setSize(TextSize.NORMAL);
        printer.printRule();
        for (int i=0;i<dq.size();i++) {
          Formatter formatter = new Formatter();
          // Each line gets the quantity and the amount right-aligned in 10 characters. For
          // example, 3 and "3000" give "3枚       3000".
          formatter.format("%d枚 %10s", dq.getQuantity(i), dq.getAmount(i).toString());
          printer.printPair(" " + dq.getName(i), formatter.toString());
        }
        printer.printPair("合計在高：", dq.getTotal().toString());
        printer.printPair("計算値：", dq.getCalculated().toString());
        printer.printPair("過不足：", dq.getDifference().toString());
        printer.println("");
      }
      
      printer.setSize(TextSize.WIDE);
      printer.println("[合計]");
      printer.setSize(TextSize.NORMAL);
      printer.printRule();
      printer.printPair("在高：", dqs.getTotal().toString());
      printer.printPair("計算値：", dqs.getCalculated().toString());
      printer.printPair("過不足：", dqs.getDifference().toString());
    } finally {
      // finish is in the finally block here, so it runs before close even when printing throws.
      printer.finish();   
      printer.close();
    }
  }
  
  /**
   * A null count falls back to the configured receiptCopies. A count of zero or less runs
   * startPrinting and returns null so callers print nothing; any positive count is returned
   * unchanged.
   */
  private Integer resolveCopies(Integer copies) {
    if (copies == null) copies = receiptSetting.receiptCopies;
    if (copies <= 0) {
      startPrinting();
      return null;
    }
    return copies;
  }
  
}
