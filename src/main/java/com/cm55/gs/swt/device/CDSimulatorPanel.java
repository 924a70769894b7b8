/*
 * Edits the font size of a CDSimulator config with one spinner. setConfig stores the config and
 * loads its font size into the spinner. getOutput copies the spinner value back into that same
 * object, returning false when no config has been stored.
 */
package com.cm55.gs.swt.device;

import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.ItemContainer.MiddleFillAlign;
import com.cm55.gs.dev.DeviceConfig.CDSimulator;
import com.cm55.util.Bound;

import org.eclipse.swt.widgets.Spinner;

public class CDSimulatorPanel extends DevicePanel<CDSimulator> {

  public CDSimulatorPanel() {
    panelItem = new FormItem(this,
        new MiddleFillAlign(new LabeledItem("フォントサイズ",
            new SpinnerItem("fontSizeSpinner", null))));
  }
  
  /**
   * Shares its name with the SpinnerItem built in the constructor; setConfig uses it directly.
   */
  @Bound
  public Spinner fontSizeSpinner;
  
  CDSimulator config;
  @Override
  public Class<CDSimulator> getConfigClass() {
    return CDSimulator.class;
  }

  @Override
  public void setInput(CDSimulator config) {
    this.config = config;
    fontSizeSpinner.setSelection(config.getFontSize());
  }

  @Override
  public boolean getOutput() {
    if (config == null) return false;
    config.setFontSize(fontSizeSpinner.getSelection());
    return true;
  }
}
