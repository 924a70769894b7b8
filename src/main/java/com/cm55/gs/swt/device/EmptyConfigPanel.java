/*
 * Panel for devices with nothing to configure: it shows only a centered message, reports no config
 * class, ignores setConfig and always returns false from getOutput.
 */
package com.cm55.gs.swt.device;

import com.cm55.grid.FormItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ItemContainer.TopCenterAlign;
import com.cm55.gs.dev.DeviceConfig;

public class EmptyConfigPanel extends DevicePanel<DeviceConfig> {

  public EmptyConfigPanel() {
    this.panelItem = new FormItem(this,
        new TopCenterAlign(new SpacerItem(null, "設定はありません")));
  }

  @Override
  public Class<DeviceConfig> getConfigClass() {
    return null;
  }

  @Override
  public void setInput(DeviceConfig input) {
  }

  @Override
  public boolean getOutput() {
    return false;
  }
}
