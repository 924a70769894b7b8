/*
 * Builds the per-customer invoice for one debit note. It embeds a logo sub-report, a
 * billing-customer sub-report and a detail binder that holds one detail sheet per target trade. It
 * puts the closing date, a title chosen by the new charge, remarks from the debt-note preferences
 * and the period's money figures into the parameters map. Its own data source is a list of memo
 * rows taken from AccountSheet for the customer and the binder's close number, padded with one
 * blank row when that list is empty.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.customer.DeliveryNoteBinder;
import com.cm55.gs.db.customer.AccountSheet;
import com.cm55.gs.db.customer.CustomerDebitNote;
import com.cm55.gs.db.customer.DebtNotePref;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.slip.CustomerReport;
import com.cm55.gs.swt.customer.slip.LogoReport;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.Printable;

import java.text.SimpleDateFormat;
import java.util.Set;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 顧客ごと請求書。
 */
@Printable
public class AccountSheetReport extends ReportPanel {

  private static final Log log = LogFactory.getLog(AccountSheetReport.class);

  protected CustomerDebitNote accountNote;

  protected LogoReport logoReport;
  protected CustomerReport customerReport;
  protected DetailBinderReport detailBinderReport;

  public AccountSheetReport(Session session, CustomerDebitNote note, Set<Long> targetTrades) throws Exception {
    super("accountSheet.jrxml", session);

    if (log.isTraceEnabled())
      log.trace("AccountSheetReport " + note + ", " + targetTrades.size());

    // The binder is fetched once here because its close number is needed again for the memo
    // history at the end of the constructor.
    DeliveryNoteBinder dnBinder = note.getBinder();
    
    
    // ヘッダー
    
    // ロゴ
    logoReport = new LogoReport(session);
    // 請求先
    customerReport = new CustomerReport(session, note.cdn_customer_id);
    // 詳細帳票
    detailBinderReport = new DetailBinderReport(session, note, targetTrades);

    parameters.put("logoReport", logoReport.getTemplate());
    // The logo and customer sub-reports are passed their parameter maps, not data sources, unlike
    // the detail binder.
    parameters.put("parameters-logo", logoReport.getParameters());


    parameters.put("customerReport", customerReport.getTemplate());
    parameters.put("customerReportParameters", customerReport.getParameters()); 

    parameters.put("detailBinderReport", detailBinderReport.getTemplate());
    parameters.put("detailBinderDataSource", detailBinderReport.getDataSource());

    note.getTrace();
    EDate closedDate = note.getBinder().cdb_closed_date;
    String closedDateStr = closedDate.toString() + "締め";
    // The closed date's toString is followed by "締め".
    parameters.put("日付と時刻", closedDateStr);

    // A zero new charge makes the document a statement (御計算書); otherwise it is titled as an
    // invoice (御請求書).
    if (note.cdn_new_charge.isZero()) {
      parameters.put("表題", "御計算書");
    } else {
      parameters.put("表題", "御請求書");
    }

    // 告知メモ
    DebtNotePref pref = DbUtil.getInstance(session,DebtNotePref.class,true);
    // The remarks text comes from the DebtNotePref instance stored in the session.
    parameters.put("備考", pref.getRemarks());


    // それ以外
    {
      putMoney("前回御請求額", note.cdn_old_charge);
      // The correction amount is always printed as zero.
      putMoney("訂正額", GsMoney.ZERO);
      putMoney("今回入金額", note.getReceived());
      
      putMoney("繰越残高", note.getBalance());
      putMoney("今回御買上額", note.cdn_new_purchase);
      putMoney("今回返金額", note.getRefunded());
      
      // The tax comes from GsConsumptionTax.extractTaxOf, given the closing date and the sum of
      // this period's purchases and refunds converted to a price. The next step rounds it to
      // money.
      GsPrice tax = GsConsumptionTax.extractTaxOf(session, closedDate, note.cdn_new_purchase.add(note.getRefunded()).toPrice());
      
      putMoney("今回消費税", tax.roundToMoney());
      
      putMoney("今回御請求額", note.cdn_new_charge);
    }


    AccountSheet dnHistory = new AccountSheet(session, note.cdn_customer_id, dnBinder.cdb_close_number);
    AccountSheet.AccountSlot slots[] = dnHistory.getSlots();
    // One MemoRow per history slot, in the order getSlots returns them.
    Object memos[] = new Object[slots.length];
    for (int i = 0; i < slots.length; i++) {
      memos[i] = new MemoRow(slots[i]);
    }
    // With no slots, a single blank row replaces the empty array, so the data source always holds
    // at least one row.
    if (memos.length == 0) {
      memos = new Object[] { new EmptyMemoRow() };
    }
    dataSource = new JRBeanArrayDataSource(memos);
  }

  protected void putMoney(String name, GsMoney value) {
    parameters.put(name, value.toString());
  }

  @BeanMarker
  public class EmptyMemoRow {
    public String getDate() {
      return "";
    }

    public String getMemo() {
      return "";
    }

    public String getCredit() {
      return "";
    }

    public String getReceived() {
      return "";
    }
  }

  @BeanMarker
  public class MemoRow {
    AccountSheet.AccountSlot slot;

    protected MemoRow(AccountSheet.AccountSlot hisSlot) {
      slot = hisSlot;
    }

    public String getDate() {
      // Uses the MM月dd日 pattern, so the year is not shown.
      return slot.getDate().format(new SimpleDateFormat("MM月dd日"));
    }

    public String getMemo() {
      return slot.getMemo();
    }

    public String getCredit() {
      return slot.getPrice().toString();
    }

    public String getReceived() {
      return slot.getReceivedAmount().toString();
    }
  }
}
