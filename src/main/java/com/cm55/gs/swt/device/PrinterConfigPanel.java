/*
 * Edits a PrinterName config through one embedded PrinterPanel. setConfig keeps the config object
 * and shows its printer name. getOutput writes the selection back into that same object. It
 * returns false until setConfig has stored a config, so setConfig must be called first.
 */
package com.cm55.gs.swt.device;

import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.dev.DeviceConfig.PrinterName;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * プリンタ名の設定
 */
public class PrinterConfigPanel extends DevicePanel<PrinterName> {

  private static final Logger logger = LoggerFactory.getLogger(PrinterConfigPanel.class);

  public PrinterConfigPanel() {
    // The PrinterPanel is registered as a child, and its panel item is the only content of this
    // form's column layout.
    addChildren(printerSelector = new PrinterPanel());
    panelItem = new FormItem(this, new Layouts.ColumnLayout(printerSelector.getPanelItem(), null, null));
  }

  @Override
  protected void initialize() {
  }


  protected PrinterName printerConfig;

  protected PrinterPanel printerSelector;

  @Override
  public Class<PrinterName> getConfigClass() {
    return PrinterName.class;
  }

  @Override
  public void setInput(PrinterName printerConfig) {
    this.printerConfig = printerConfig;
    this.printerSelector.setPrinter(this.printerConfig.printerName);
  }

  @Override
  public boolean getOutput() {
    if (printerConfig == null) return false;
    printerConfig.printerName = printerSelector.getPrinter();
    return true;
  }
}
