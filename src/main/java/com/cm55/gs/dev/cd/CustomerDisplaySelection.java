/*
 * Persistent selection for the first customer display of a terminal.
 */
package com.cm55.gs.dev.cd;

import com.cm55.gs.dev.PrinterOrDeviceSelection;
import com.cm55.util.Persistent;

@Persistent
public class CustomerDisplaySelection extends PrinterOrDeviceSelection {

  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    return "CustomerDisplaySelection:" + deviceConfig;
  }
}
