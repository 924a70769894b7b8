/*
 * Persistent choice of one device for a terminal: the selected DeviceConfig, or null for none.
 * Subclasses name the role (receipt printer, customer displays) and are stored as terminal
 * preferences under their class name.
 */
package com.cm55.gs.dev;

import com.cm55.util.Persistent;

import java.io.Serializable;

@Persistent
public abstract class PrinterOrDeviceSelection implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 選択されたデバイス設定。未選択ならnull */
  public DeviceConfig deviceConfig;

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + deviceConfig;
  }
}
