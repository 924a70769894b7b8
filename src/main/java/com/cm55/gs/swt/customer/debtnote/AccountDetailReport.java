/*
 * Builds the billing detail sheet for one customer trade id. It loads a closing-state model and a
 * trade model for that same id and embeds two sub-reports, the item list and the detail history,
 * as template and data-source pairs. It then fills the inherited parameters map with a header
 * line, the trade amounts and an undelivered-goods summary. DetailBinderReport creates one of
 * these per trade and uses each instance as a bean row.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.gs.bl.closing.ClosingStateModel;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.InvoiceType;
import com.cm55.gs.db.value.GsAmount;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.slip.ItemListReport;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.Printable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 各トランザクションの請求明細書。
 * 一番上に当該トランザクションの詳細
 */
@Printable
public class AccountDetailReport extends ReportPanel {

  private static final Log log = LogFactory.getLog(AccountDetailReport.class);

  protected Session session;

  /**
   * Per-trade closing state, used here only to look up the undelivered quantity of each goods row
   * by its record id.
   */
  protected ClosingStateModel stateManager;

  /**
   * Rows of the trade; it supplies the trade record, the item-list sub-report data and the
   * consumption tax.
   */
  protected TradeModel itemList;
  protected CustomerTrade trade;


  protected ItemListReport itemListReport;
  protected DetailHistoryReport detailHistoryReport;

  public AccountDetailReport(Session session, Long custTradeId) throws Exception {
    super("accountDetail.jrxml", session);
    this.session = session;

    // Both models are built from the same custTradeId, so the slot lookup by goods id inside the
    // loop below matches rows of itemList.
    stateManager = new ClosingStateModel(session, custTradeId);
    itemList = new TradeModel(session, custTradeId);

    // The trade record is taken from the item model rather than loaded a second time.
    trade = itemList.getCustTrade();

    // アイテムリスト帳票
    itemListReport = new ItemListReport(session, itemList, true);

    // 詳細履歴帳票
    detailHistoryReport = new DetailHistoryReport(session, custTradeId);

    // サブ帳票
    parameters.put("itemListReport", itemListReport.getTemplate());
    // Each sub-report goes in as a template plus its own data source, stored under paired
    // parameter names.
    parameters.put("itemListDataSource", itemListReport.getDataSource());

    parameters.put("detailHistoryReport", detailHistoryReport.getTemplate());
    parameters.put("detailHistoryDataSource", detailHistoryReport.getDataSource());

    CustomerInfo custInfo = CustomerInfo.find(session, trade.ctd_customer_id);
    // Appends a full-width space and the honorific to the customer name.
    parameters.put("顧客名_様", custInfo.name + "　様");

    if (log.isTraceEnabled())
      log.trace("顧客：" + custInfo.name + ", 取引：" + custTradeId + ", trace:" + trade.ctd_trace_id);

    Trace trace = trade.getTrace();
    // 上部メモ
    {
      StringBuilder title = new StringBuilder();
      title.append("※ ");
      // Yields "※ <trace date> <trace time> No.<serial> お取引分明細", and "（請求書発行済）" is appended only
      // when the invoice type is BILL.
      title.append(trace.trc_date.toString() + " " + trace.trc_time + " No." + trade.ctd_serial + " ");
      title.append("お取引分明細");
      if (trade.getInvoiceType() == InvoiceType.BILL) {
        title.append("（請求書発行済）");
      }

      parameters.put("表題", title.toString());
    }

    {



      putAmount("御買上額", trade.ctd_sales_price);
      putAmount("うち消費税額", itemList.calcConsumptionTax());
      putAmount("御入金額", trade.ctd_received_amount);
      putAmount("返品額", trade.ctd_returned_amount);
      // The negated returns amount is cast back to GsAmount because putAmount accepts only
      // GsAmount.
      putAmount("返金額", (GsAmount) trade.getReceivedByReturns().negate());

      parameters.put("御請求額", trade.getReceivableMoney().toString());
      // 未納品の情報
      int undeliveredItems = 0;
      GsQuantity undeliveredCount = GsQuantity.ZERO;
      // Only CustomerTradeGoods rows are counted, and other record types are skipped. For example,
      // two goods rows with undelivered quantities 2 and 3 give "※未納品目：2、未納品数：5".
      for (int i = 0; i < itemList.getItemCount(); i++) {
        TradeModel.TradeRow<?> item = itemList.getItem(i);
        Record rec = item.getRecord();
        if (rec instanceof CustomerTradeGoods) {
          CustomerTradeGoods tradeGoods = (CustomerTradeGoods) rec;
          ClosingStateModel.StateSlot stateSlot = stateManager.findSlot(tradeGoods.f_id);
          if (stateSlot.getUndeliveredQuantity().isPositive()) {
            undeliveredItems++;
            undeliveredCount = undeliveredCount.add(stateSlot.getUndeliveredQuantity());
          }
        }
      }
      if (undeliveredItems > 0) {
        parameters.put("未納品情報", "※未納品目：" + undeliveredItems + "、未納品数：" + undeliveredCount);
      } else {
        // An empty string is put when nothing is undelivered, so the parameter is always present.
        parameters.put("未納品情報", "");
      }
    }
  }

  /** 金額を出力する。 */
  private void putAmount(String name, GsAmount value) {
    // Stores the amount's toString text, so the template receives formatting that is already done.
    parameters.put(name, value.toString());
  }
}
