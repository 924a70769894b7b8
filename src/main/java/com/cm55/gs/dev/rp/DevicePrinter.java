/*
 * Base of receipt printers driven by device commands (ESC/POS). It keeps the configuration handed
 * in by setConfig; the printer is reached by the configured printer name, so a device path is not
 * used. Lines go to the printer as they are written, so nothing is held for flush.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;

public abstract class DevicePrinter<T extends DeviceConfig.PrinterName> implements RpRealizer<T> {

  protected T config;

  @Override
  public void setConfig(T config) {
    this.config = config;
  }

  @Override
  public void setDevicePath(String path) {
  }

  @Override
  public void flush() {
  }

  @Override
  public void printLeft(String s) {
    println(s);
  }

  @Override
  public void printRight(String s) {
    printLeftRight("", s);
  }
}
