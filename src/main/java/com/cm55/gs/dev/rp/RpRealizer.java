/*
 * A receipt device built from a printer configuration: DeviceConfig.PrinterName names the class
 * through getRealizerType, ReceiptPrinter2 creates it with its no-argument constructor and hands
 * it the configuration through setConfig before printing.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;

public interface RpRealizer<T extends DeviceConfig.PrinterName> extends ReceiptDevice {

  void setConfig(T config);
}
