package com.cm55.gs.dev.escpos;

import com.cm55.gs.print.RawPrinter;

public class PrintState {
  
  PrintState(RawPrinter rawPrinter) {
    
  }
  
  static public class Placeholder {
  }
  
}
