/*
 * Settings page for TSP100 printers, with a printer selector and a paper-size radio group.
 * setInput keeps the config and fills the widgets. getOutput writes the printer name and the
 * selected paper index back into that object.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.rp.tsp100.TSP100Config;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class Tsp100Panel extends DevicePanel<TSP100Config> {
  
  private static final Logger log = LoggerFactory.getLogger(Tsp100Panel.class);

  protected TSP100Config config;
  
  private PrinterPanel printerSelector;
    
  @Bound public RadioGroup paperRadios;
  
  public Tsp100Panel() {
    addChildren(printerSelector = new PrinterPanel());
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        new ItemList(new Item[] {
          printerSelector.getPanelItem(),
          new RadioOptions("paperRadios", TSP100Config.PaperSize.descriptions, null)
        }),
        null, null
      )
    );
  }
  
	/** 対象となるコンフィグクラス */
	@Override public Class<TSP100Config> getConfigClass() {
	  return TSP100Config.class;
	}
	
	/** このパネルのデータをUIにセットする */
  @Override public void setInput(TSP100Config _config) {
    if (log.isTraceEnabled()) log.trace("setInput " + config);
    
    config = _config;
    printerSelector.setPrinter(config.printerName);    
    // paper is an index into TSP100Config.PaperSize.descriptions, so the radio order and the
    // stored value must stay in step.
    paperRadios.select(config.paper);
  }

  @Override public boolean getOutput() {
    // Returns false until setInput has supplied a config, so DeviceSelectPanel can call this on
    // every page.
    if (config == null) return false;
    
    config.printerName = printerSelector.getPrinter();
    config.paper = paperRadios.getSelectionIndex();
    if (log.isTraceEnabled()) log.trace("getOutput " + config);
    
    return true;
  }
}
