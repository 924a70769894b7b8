/*
 * Per-print state object that RawRealizer.setPrinter builds for each printer it receives.
 */
package com.cm55.gs.dev.escpos;

import com.cm55.gs.report.Printer2;

public class PrintState {
  
  PrintState(Printer2 rawPrinter) {
    
  }
  
  static public class Placeholder {
  }
  
}
