/*
 * Persistent device configuration that names a DM-D110 printer. It supplies its display name and
 * declares DmdPrinter as its realizer type.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Persistent;

@Persistent
public class DMD110Config extends DeviceConfig.PrinterName {

  private static final long serialVersionUID = 1L;

  @Override
  public String getName() {
    return "EPSON DM-D110シリーズ";
  }

  @Override
  public Class<DmdPrinter> getRealizerType() {
    return DmdPrinter.class;
  }

}
