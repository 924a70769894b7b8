/*
 * Fills the invoice.jrxml report for one customer trade and embeds logo, customer and item-list
 * subreports built from the same session and trade. The constructor builds the three subreports
 * and sets the copy flag and title, then calls fillParameters, which reads all of them. The static
 * helpers build an original and a copy, then either preview or print the two together.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.dev.PrinterUtils;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.PrintBinder;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.Printable;

import org.eclipse.swt.widgets.Control;

/**
 * 納品書。
 */
@Printable public class InvoiceReport extends ReportPanel {

  /** 控か否か */
  protected boolean copy;  
  
  protected String title;
  
  protected TradeModel tradeModel;
  
  protected ReportPanel logoReport;
  protected ReportPanel customerReport;
  protected ReportPanel itemListReport;
 
  /**
   * コンストラクタ。
   */
  public InvoiceReport(Session session, TradeModel tradeModel, String title, boolean copy) throws Exception {
    super("invoice.jrxml", session);
    logoReport = new LogoReport(session);
    // The customer subreport is looked up by the trade's customer id; an unknown id still yields a
    // customer block with empty values.
    customerReport = new CustomerReport(session, tradeModel.getCustTrade().ctd_customer_id);
    itemListReport = new ItemListReport(session, tradeModel, false);
    this.copy = copy;
    this.tradeModel = tradeModel;
    this.title = title;
    // The copy gets the (控) suffix, so the title 納品書 becomes 納品書(控), and copyFlag carries the same
    // distinction to the template.
    if (copy) this.title += "(控)";
    
    // This call comes last because fillParameters reads the subreports, tradeModel, copy and title
    // set above.
    fillParameters();
  }
  
  
  protected void fillParameters() {
   
    parameters.put("copyFlag", new Boolean(copy));
    
    // The logo and customer subreports are each passed as a template plus a parameter map, while
    // the item list is passed as a template plus a data source.
    parameters.put("subreport-logo", logoReport.getTemplate());
    parameters.put("parameters-logo", logoReport.getParameters());
    
    parameters.put("subreport-customer", customerReport.getTemplate());    
    parameters.put("parameters-customer", customerReport.getParameters());
    
    parameters.put("subreport-itemList", itemListReport.getTemplate());
    parameters.put("datasource-itemList", itemListReport.getDataSource());  
    
    parameters.put("納品書種類", title);
    
    CustomerTrade custTrade = tradeModel.getCustTrade();
    Trace trace = custTrade.getTrace();
    // Renders as the date, a space, the time, three spaces, then "No." followed by the trade
    // serial.
    parameters.put("日付_時刻", 
        trace.trc_date.toString() + " " + 
        trace.trc_time.toString() + "   " + 
        "No." + custTrade.ctd_serial);
    
    if(custTrade.ctd_recovery_date == null)
    {
      parameters.put("タイトル_入金予定日", "");
    }
    else 
    {
      parameters.put("タイトル_入金予定日", "入金予定日 " + custTrade.ctd_recovery_date.toString());
    }
    parameters.put("担当者名", trace.getStaff().getName());
    
    // The sales price fills both 御買上額 and 合計. The billed amount is the sales price minus the
    // amount received at sale, so 10000 minus 3000 gives 7000.
    parameters.put("御買上額", custTrade.ctd_sales_price.toString());
    parameters.put("消費税額", tradeModel.calcConsumptionTax().toString());
    parameters.put("合計",     custTrade.ctd_sales_price.toString());
    parameters.put("御入金額", custTrade.ctd_on_sales_receiving.toString());
    parameters.put("御請求額", custTrade.ctd_sales_price.subtract(custTrade.ctd_on_sales_receiving).toString());
  }

  
  /**
   * Builds the original, then the copy, into one PrintBinder and opens a preview. Any failure
   * shows a warning with the exception message, and the wait cursor is released in finally either
   * way.
   */
  public static void printInvoice(Control parent, Session session,
      TradeModel tradeModel, String title)
  {  
    WaitCursor w = new WaitCursor(parent);
    
    try {
      
      PrintBinder binder = new PrintBinder(false);
      binder.addPrint(new InvoiceReport(session, tradeModel, title, false).createPrint());
      binder.addPrint(new InvoiceReport(session, tradeModel, title, true).createPrint());   
      binder.view();
      
    } catch(Exception e) {
      e.printStackTrace();
      MessageDialogs.showWarning(parent, title + "を表示できませんでした\n" + e.getMessage());
    } finally {
      w.dispose();
    }    
  }
  
  public static void printInvoiceWithDialog(Control parent, Session session,
      TradeModel tradeModel, String title, boolean showPrintDialog)
  {  
    // Stops with a warning before building anything when no printer is available; showPrintDialog
    // is passed straight to PrintBinder.print.
    if(!PrinterUtils.hasPrinters()) {
      MessageDialogs.showWarning(parent, "デフォルトプリンタがありません");
      return;
    }

    WaitCursor w = new WaitCursor(parent);    
    try {
      
      PrintBinder binder = new PrintBinder(false);
      binder.addPrint(new InvoiceReport(session, tradeModel, title, false).createPrint());
      binder.addPrint(new InvoiceReport(session, tradeModel, title, true).createPrint());   
      binder.print(showPrintDialog);
      
    } catch(Exception e) {
      e.printStackTrace();
      MessageDialogs.showWarning(parent, title + "を印刷できませんでした\n" + e.getMessage());
    } finally {
      w.dispose();
    }    
  }  
}
