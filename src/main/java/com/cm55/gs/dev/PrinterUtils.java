/*
 * Helpers that look up printers through the SWT printer list.
 */
package com.cm55.gs.dev;

import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

public class PrinterUtils {

  /**
   * プリンタ名によって検索する。
   */
  public static PrinterData findPrinter(String printerName) {
    // Returns the first entry whose name exactly equals the given name, or null if none matches.
    for (PrinterData data: Printer.getPrinterList()) {
      if (data.name.equals(printerName)) return data;
    }
    return null;
  }
  
  /**
   * SWTに登録されているプリンタが一つでもあるかを返す。
   */
  public static boolean hasPrinters() {
    PrinterData[] printers = Printer.getPrinterList();
    if (printers.length != 0) return true;
    return false;
  }
  

}
