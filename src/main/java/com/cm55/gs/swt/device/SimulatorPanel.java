/*
 * Placeholder page for the RP simulator, which has nothing to configure. It shows a no-settings
 * message, ignores the config it receives and always reports that nothing was written back.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.FormItem;
import com.cm55.grid.SpacerItem;

/**
 * RPSimulator用設定
 *
 */
public class SimulatorPanel extends DevicePanel<DeviceConfig.RPSimulator> {
  
  public SimulatorPanel() {
    panelItem = new FormItem(this,
      new ItemContainer.TopCenterAlign(
        new SpacerItem(null, "設定はありません")
      )
    );
  }
  
  @Override public Class<DeviceConfig.RPSimulator> getConfigClass() {
    return DeviceConfig.RPSimulator.class;
  }
  
  @Override public void setInput(DeviceConfig.RPSimulator config) {
  }
  
  @Override public boolean getOutput() {
    return false;
  }

}
