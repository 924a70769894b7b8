/*
 * Persistent printer configuration that supplies a fixed display name and names Tmt88Driver as the
 * class that realizes it.
 */
package com.cm55.gs.dev.rp.tmt88;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Persistent;

@Persistent
public class TMT88Config extends DeviceConfig.PrinterName {

  private static final long serialVersionUID = 1L;

  @Override
  public String getName() {
    return "EPSON TM-T88シリーズ";
  }

  @Override
  public Class<Tmt88Driver> getRealizerType() {
    return Tmt88Driver.class;
  }

}
