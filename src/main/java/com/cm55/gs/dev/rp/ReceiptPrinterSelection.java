/*
 * Persistent selection of the receipt printer of a terminal.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.PrinterOrDeviceSelection;
import com.cm55.util.Persistent;

@Persistent
public class ReceiptPrinterSelection extends PrinterOrDeviceSelection {

  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    return "ReceiptPrinterSelection:" + deviceConfig;
  }
}
