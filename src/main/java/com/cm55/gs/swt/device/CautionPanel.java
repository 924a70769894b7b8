/*
 * Settings page for TMT88Config that only lets the user choose the printer and shows a read-only
 * notice. The notice says the setting is kept for compatibility with older versions and asks the
 * user to reselect the EPSON ESC/POS printer type instead.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.rp.tmt88.TMT88Config;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.TextItem;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class CautionPanel extends DevicePanel<TMT88Config> {
  
  private static final Logger log = LoggerFactory.getLogger(CautionPanel.class);
  
  /** 設定用プリンタ選択 */
  private PrinterPanel printerSelector;
  
  /** 注意が書いてあるテキストエリア */
  @Bound public TextItem cautionArea;
  
  private TMT88Config config;
  
  public CautionPanel() {
    addChildren(printerSelector = new PrinterPanel());
    panelItem = new FormItem(this, 
      new Layouts.ColumnLayout(
        printerSelector.getPanelItem(), 
        new FieldItem("cautionArea", TextItem.class), 
        null
      )
    );    
	}
    
  @Override protected void initialize() {
    cautionArea.setEditable(false);
    cautionArea.setText(
      "※この設定は旧バージョンとの互換性のためのものです。\n"
      + "「EPSON ESC/POSプリンタ」をご利用ください。「機器種類選択」にて選択し直してください。\n"
    );
  }
    
  @Override public Class<TMT88Config> getConfigClass() {
    return TMT88Config.class;
    
  }
  
  // このパネルのデータをUIにセットする
  @Override public void setInput(TMT88Config _config) {
    config = _config;
    
    printerSelector.setPrinter(config.printerName);
  }
  
  @Override public boolean getOutput() {
    if (config == null) return false;
    
    // The printer name is the only value this page writes back; it returns false until setInput
    // has supplied a config.
    config.printerName = printerSelector.getPrinter();

    return true;
  }
}
