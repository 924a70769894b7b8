/*
 * Persistent selection for a second customer display. The factory reads it alongside
 * CustomerDisplaySelection and drives both displays.
 */
package com.cm55.gs.dev.cd;

import com.cm55.gs.dev.PrinterOrDeviceSelection;
import com.cm55.util.Persistent;

@Persistent
public class CustomerDisplaySelection2 extends PrinterOrDeviceSelection {

  private static final long serialVersionUID = 1L;
  
  @Override
  public String toString() {
    return "CustomerDisplaySelection2:" + deviceConfig;
  }
}
