/*
 * Fills the repairTrust.jrxml report for one RepairTrust and embeds the logo and customer
 * subreports, using the same original-plus-copy flow as the invoice. The constructor sets the
 * record, subreports, copy flag and title, then fillParameters reads them. The static helpers
 * build an original and a copy, then either preview or print them.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.dev.PrinterUtils;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.PrintBinder;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.Printable;

import org.eclipse.swt.widgets.Control;

@Printable public class RepairTrustReport extends ReportPanel {
 
  private String title;
  private boolean copy;
  private RepairTrust repairTrust;

  /** サブレポート用の参照 */
  private ReportPanel logoReport;
  private ReportPanel customerReport;

  public RepairTrustReport(Session session, RepairTrust repairTrust, boolean copy) throws Exception {
    super("repairTrust.jrxml", session);

    this.repairTrust = repairTrust;

    logoReport      = new LogoReport(session);
    customerReport  = new CustomerReport(session, repairTrust.rpt_customer_id);
    this.copy   = copy;

    // The title is fixed, and the copy adds the (控) suffix, giving お預かり票(控).
    title = "お預かり票";
    if (copy) title += "(控)";
    
    // This call must come last because it reads every field set above.
    fillParameters();
  }
  
  protected void fillParameters() {
   
    parameters.put("copyFlag", new Boolean(copy));
    parameters.put("subreport-logo", logoReport.getTemplate());
    parameters.put("parameters-logo", logoReport.getParameters());
    
    parameters.put("subreport-customer", customerReport.getTemplate());    
    parameters.put("parameters-customer", customerReport.getParameters());
    
    // The title goes under the same key the invoice uses for its document kind.
    parameters.put("納品書種類", title);
    
    Trace trace = repairTrust.getTraceRecord();
    // Uses the repair trust's number after the date and time, not a trade serial.
    parameters.put("日付_時刻", 
        trace.trc_date.toString() + " " + 
        trace.trc_time.toString() + "   " + 
        "No." + repairTrust.rpt_number);
    
    parameters.put("担当者名", trace.getStaff().getName());

    Goods goods = repairTrust.getGoods();
    
    // A missing goods record or remark becomes an empty string, so the template never receives
    // null for 品名 or 備考.
    if(goods == null) 
    {
      parameters.put("品名", "");
    }
    else
    {
      parameters.put("品名", goods.getFullName());
    }

    parameters.put("備考", repairTrust.rpt_remarks == null ? "" : repairTrust.rpt_remarks);
  }

  /**
   * Shows a preview of the original, then the copy. Failures appear in a warning with the
   * exception message, and the wait cursor is disposed in finally.
   */
  public static void printRepairTrust(Control parent, Session session, RepairTrust repairTrust)
  {  
    WaitCursor w = new WaitCursor(parent);
    
    try {
      
      PrintBinder binder = new PrintBinder(false);
      binder.addPrint(new RepairTrustReport(session, repairTrust, false).createPrint());
      binder.addPrint(new RepairTrustReport(session, repairTrust, true).createPrint());
      binder.view();
      
    } catch(Exception e) {
      e.printStackTrace();
      MessageDialogs.showWarning(parent, "お預かり票を作成できませんでした\n" + e.getMessage());
    } finally {
      w.dispose();
    }    
  }

  public static void printRepairTrustWithDialog(Control parent, Session session, 
      RepairTrust repairTrust, boolean showPrintDialog)
  {  
    // Printing checks for a printer first and passes showPrintDialog through to PrintBinder.print.
    if(!PrinterUtils.hasPrinters()) {
      MessageDialogs.showWarning(parent, "デフォルトプリンタがありません");
      return;
    }

    WaitCursor w = new WaitCursor(parent);    
    try {
      
      PrintBinder binder = new PrintBinder(false);
      binder.addPrint(new RepairTrustReport(session, repairTrust, false).createPrint());
      binder.addPrint(new RepairTrustReport(session, repairTrust, true).createPrint());   
      binder.print(showPrintDialog);
      
    } catch(Exception e) {
      e.printStackTrace();
      MessageDialogs.showWarning(parent, "お預かり票を印刷できませんでした\n" + e.getMessage());
    } finally {
      w.dispose();
    }    
  }  
}
