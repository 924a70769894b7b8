/*
 * Static helpers that gather each debit note's report print into a PrintBinder and then print it
 * or show a preview. printNotes walks all notes of a binder and filters them by PrintKind using
 * whether the new charge is zero. It skips notes without print data and shows an error when
 * nothing was added. The wait cursor is disposed in a finally block before printing or viewing
 * begins, so it never stays on if gathering fails.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.db.customer.CustomerDebitNote;
import com.cm55.gs.db.customer.DeliveryNoteBinder;
import com.cm55.gs.swt.report.PrintBinder;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Shell;

/**
 * 請求書印刷処理。
 *
 */
public class DebtNotePrinter {

  private static final Logger logger = LoggerFactory.getLogger(DebtNotePrinter.class);

  /**
   * 指定した請求書集合一式を印刷する。
   */
  public static void printNotes(Shell shell, DeliveryNoteBinder binder, PrintKind kind) throws Exception {
    
    // NONE is rejected only when Java assertions are enabled; otherwise it falls to the default
    // branch like BOTH.
    assert kind != PrintKind.NONE;
    if (logger.isTraceEnabled()) logger.trace("print " + kind);
        
    PrintBinder printBinder = new PrintBinder(false);
    WaitCursor cursor = new WaitCursor(shell);
    try {
      CustomerDebitNote[] notes = binder.getDeliveryNotes();
      for (int i = 0; i < notes.length; i++) {
        CustomerDebitNote note = notes[i];
        if (logger.isTraceEnabled()) logger.trace("note " + i + "/" + notes.length);
        // RECEIVABLE_ONLY skips notes whose new charge is zero, and NON_RECEIVABLE_ONLY skips
        // those with a nonzero charge. BOTH keeps every note.
        switch (kind) {
        case RECEIVABLE_ONLY:
          if (note.cdn_new_charge.isZero()) continue;
          break;        
        case NON_RECEIVABLE_ONLY:
          if (note.cdn_new_charge.isNonZero()) continue;
          break;
        default:
          break;
        }        
        CustomerDebitNote.Data data = note.getData(); 
        if (data.reportPrint == null) continue;
        printBinder.addPrint(data.reportPrint);
      }
    } finally {
      cursor.dispose();
    }
    
    // A null result is treated as no print having been added, for example when every note was
    // filtered out.
    if (printBinder.getResult() == null) {
      MessageDialogs.showError(shell, "印刷対象がありません");
      return;
    }
    
    printBinder.print(true);    
  }

  /**
   * 一つの請求書を印刷する。
   */
  public static void printNote(Shell shell, CustomerDebitNote note) throws Exception {

    WaitCursor cursor = new WaitCursor(shell);
    PrintBinder printBinder;
    try {
      printBinder = new PrintBinder(false);
      CustomerDebitNote.Data data = note.getData();
      printBinder.addPrint(data.reportPrint);
    } finally {
      cursor.dispose();
    }        
    printBinder.print(true);
  }

  /**
   * 一つの請求書をプレビューする。
   */
  public static void previewNote(Shell shell, CustomerDebitNote note) throws Exception {

    WaitCursor cursor = new WaitCursor(shell);
    PrintBinder printBinder;
    try {
      printBinder = new PrintBinder(false);
      CustomerDebitNote.Data data = note.getData();
      printBinder.addPrint(data.reportPrint);
    } finally {
      cursor.dispose();
    }        
    printBinder.view();
  }
  
  /**
   * 印刷種別
   */
  public enum PrintKind {
    /**
     * PrintChoiceDialog returns this value unless OK is pressed with one of the three options
     * selected.
     */
    NONE,
    RECEIVABLE_ONLY,
    NON_RECEIVABLE_ONLY,
    BOTH
  }

}
