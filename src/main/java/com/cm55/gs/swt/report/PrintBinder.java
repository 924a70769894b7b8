/*
 * Joins several filled JasperPrint objects into one and optionally rewrites page-number
 * placeholders per group. addPrint gathers prints into a pending group, appending their pages to
 * the first print added. resetCounter closes the group, renumbers its pages within that group when
 * reNumbering is set, and appends them to the result. getResult closes any open group before
 * returning, and view and print display or send that result.
 */
package com.cm55.gs.swt.report;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintBinder {

  private static final Log log = LogFactory.getLog(PrintBinder.class);

  protected boolean reNumbering;

  /**
   * First print of the current group; later prints only contribute their pages to it. It is null
   * between groups.
   */
  protected JasperPrint pending;
  
  protected JasperPrint result;
  
  public PrintBinder(boolean reNumbering) {
    this.reNumbering = reNumbering;
  }
  
  public void addPrint(JasperPrint newPrint) {
    if (pending == null) {
      pending = newPrint;
      return;
    }
    for (Object object: newPrint.getPages()) {
      pending.addPage((JRPrintPage)object);
    }
  }

  public void resetCounter() {
    if (log.isTraceEnabled()) log.trace("resetCounter");
    if (pending == null) {
      if (log.isTraceEnabled()) log.trace("no pending, return");
      return;
    }
    
    // Numbering counts only the pending group: with three pending pages the placeholders become 1
    // 頁 / 全 3 頁 through 3 頁 / 全 3 頁, even if result already holds earlier pages.
    if (reNumbering) {
      List pages = pending.getPages();
      int pageNumber = 0;
      for (Object object: pages) {
        JRPrintPage page = (JRPrintPage)object;
        ++pageNumber;
        renumberPage(page, pageNumber, pages.size());
      }
    }

    if (result != null) {
      for (Object object: pending.getPages()) {
        result.addPage((JRPrintPage)object);
      }
    } else {
      result = pending;
    }
    pending = null;
    
    if (log.isTraceEnabled()) log.trace("result:"+result);
  }
  protected void renumberPage(JRPrintPage page, int number, int total) {
    for (Object element: page.getElements()) {
      if (!(element instanceof JRTemplatePrintText)) continue;
      JRTemplatePrintText text = (JRTemplatePrintText)element;
      // 頁番号のプレースホルダのみ置き換える
      if (!"#頁番号#".equals(text.getFullText())) continue;
      text.setText(pageLabel(number, total));
    }
  }

  protected String pageLabel(int number, int total) {
    return ""+number + " 頁 / 全 " + total + " 頁";
  }
  

  public JasperPrint getResult() {
    if (log.isTraceEnabled()) log.trace("getResult entry");
    // Closing the group here means a second getResult returns the same result; it is null when no
    // print was ever added.
    resetCounter();
    if (log.isTraceEnabled()) log.trace("result:"+result);
    return result;
  }
  
  public void view() {
    JasperViewer.viewReport(getResult(), false);
  }
  
  /**
   * 印刷
   * 
   * @param showDialog
   */
  public void print(final boolean showDialog) {
    // Without a dialog the report is printed directly on the calling thread, and exceptions are
    // only printed.
    if (!showDialog) {
      try {
        if (log.isTraceEnabled()) log.trace("before printReport");
        JasperPrintManager.printReport(getResult(), showDialog);
        if (log.isTraceEnabled()) log.trace("after printReport");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return;
    }

    // With a dialog, printing runs from windowOpened of a tiny undecorated frame, and the caller
    // blocks until that handler sets printed.
    final PrintLock lock = new PrintLock();
    Frame frame = new Frame();
    frame.addWindowListener(new WindowAdapter() {
      
      @Override
      public void windowOpened(WindowEvent e) {
        try {
          JasperPrintManager.printReport(getResult(), showDialog);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        synchronized(lock) {
          if (log.isTraceEnabled()) log.trace("lock passed");
          lock.printed = true;
          lock.notifyAll();
        }
        
          
        frame.dispose();
      }
    });
    frame.setUndecorated(true);
    frame.setSize(2, 2);
    frame.setVisible(true);

    synchronized(lock) {
      // The flag stops the caller from returning before printing finished; exceptions from wait
      // are ignored and the loop keeps waiting.
      while (lock.printed == false) {
        if (log.isTraceEnabled()) log.trace("waiting passed");
        try {
          lock.wait();
        } catch (Exception ex) {
        }
      }
    }
  }
  
  /**
   * Shared between the waiting caller and the window handler; its monitor guards printed.
   */
  private static class PrintLock {
    transient boolean printed = false;
  }

  public void doPrint(boolean dialogIfPrint) {
    print(dialogIfPrint);
  }
}
