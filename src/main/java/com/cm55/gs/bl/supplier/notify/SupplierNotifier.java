/*
 * Sends each supplier that has mail notification enabled a sales summary mail, using the
 * supplier's notify rate to decide whether the target date triggers a send and which date range it
 * covers. notifySuppliers selects suppliers by the enabled flag and passes each to notifySupplier.
 * notifySupplier picks the range and calls sendSummary. sendSummary builds a SupplierSalesSummary,
 * attaches its Excel and/or CSV form as the format asks, and queues the mail through the mail log
 * store of the supplier's own session.
 */
package com.cm55.gs.bl.supplier.notify;

import com.cm55.gs.db.mail.MailBody;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.NotifyMailFormat;
import com.cm55.gs.db.supplier.Supplier.NotifyRate;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 卸業者へのメール通知
 */
public class SupplierNotifier {

  private final static Logger log = LoggerFactory.getLogger(SupplierNotifier.class);
  
  /**
   * Private constructor, since the class is used only through its static methods.
   */
  private SupplierNotifier() {
  }
  
  public static void notifySuppliers(Session session, EDate target) {

    Supplier.SupplierStore supplierSt = session.getStore(Supplier.class);

    for (Supplier supplier:supplierSt.getWhere(null, "sup_notify_mail_enabled=1")) {
      notifySupplier(supplier, target);
    }
  }
  
  /**
   * 指定の卸の通知メール処理を行なう
   * @param supplier
   * @param date
   */
  static void notifySupplier(Supplier supplier, EDate date) {

    NotifyMailFormat format = supplier.getNotifyMailFormat();

    if (log.isTraceEnabled()) log.trace("doSupplier "+supplier.getName()+", "+format);
    
    NotifyRate notifyRate = format.getRate();
    // DAILY always covers just the target date; MONTHLY and the remaining rates send only on dates
    // that match their rule.
    switch (notifyRate) {
    case DAILY:
      sendSummary(supplier, date, date, format);
      break;
    case MONTHLY:
      // 6ヶ月分を、毎月1日にメール送信
      if (date.plusMonths(1).getDay() == 1) {
        sendSummary(supplier, date.plusMonths(-6), date, format);
      }
      break;
    default:
      // A weekly rate matches when SUNDAY's ordinal minus the rate's ordinal equals the date's day
      // of week; for example, a rate declared two places before SUNDAY fires on day-of-week 2 and
      // covers the week up to that date.
      if (NotifyRate.SUNDAY.ordinal() - notifyRate.ordinal() == date.getDayOfWeek()) {
        // 指定の日の1週間前から
        sendSummary(supplier, date.minusWeeks(1), date, format);
      }
      break;
    }
  }
  
  private static void sendSummary(Supplier supplier, EDate startDate, EDate endDate, NotifyMailFormat format) {

    if (log.isTraceEnabled()) log.trace("doSum "+startDate+", "+endDate+", "+supplier.getName());
    
    SupplierSalesSummary summary = new SupplierSalesSummary(supplier, startDate, endDate);
    
    MailBody body = new MailBody("集計値のお知らせ\n");
    if (format.attachXLS) body.addAttachment(summary.getTitle()+".xls", summary.getExcel(), "application/vnd.ms-excel");
    // The CSV is encoded as Windows-31J with CRLF line ends.
    if (format.attachCSV) body.addAttachment(summary.getTitle()+".csv", summary.getCsv("Windows-31J", "\r\n"), "text/csv");
    
    Session session = supplier.getSession();
    MailLog.MailLogStore mailLogSt = session.getStore(MailLog.class);
    // The mail is recorded against the supplier's customer id and addressed to the mail address
    // set in the notify format.
    mailLogSt.insertMail(supplier.getCustomer().f_id, format.mailAddress, "集計値", body);
  }
}
