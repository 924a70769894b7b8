/*
 * Persistent serial-port settings of a VFD-2002-E customer display; Vfd2002EDevice opens the port
 * through openPort for every message.
 */
package com.cm55.gs.dev.cd.vfd;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Persistent;

@Persistent
public class VFD2002EConfig extends DeviceConfig.RS232C {

  private static final long serialVersionUID = 1L;

  @Override
  public String getName() {
    return "VFD-2002-E";
  }
}
