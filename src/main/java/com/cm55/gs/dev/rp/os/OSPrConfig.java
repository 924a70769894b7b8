/*
 * Persistent configuration for printing through an operating-system printer, naming OSPrinter as
 * its realizer; every setting comes from DeviceConfig.PrintSetting.
 */
package com.cm55.gs.dev.rp.os;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Persistent;

@Persistent
public class OSPrConfig extends DeviceConfig.PrintSetting {

  private static final long serialVersionUID = 1L;

  @Override
  public Class<OSPrinter> getRealizerType() {
    return OSPrinter.class;
  }

  @Override
  public String getName() {
    return "Windowsプリンタ";
  }
}
