/*
 * Settings page for ESC/POS printers: printer name, model, paper width and left margin. setInput
 * keeps a reference to the config and copies its fields into the widgets. getOutput writes the
 * widgets back into that same object, and returns false while no config has been loaded.
 */
package com.cm55.gs.swt.device;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpinnerItem;
import com.cm55.gs.dev.rp.escpos.EscPosConfig;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Spinner;

public class EscPosPanel extends DevicePanel<EscPosConfig> {
  
  private static final Logger log = LoggerFactory.getLogger(EscPosPanel.class);

  protected EscPosConfig config;
  
  private PrinterPanel printerSelector;
    
  @Bound public RadioGroup modelRadios;
  @Bound public RadioGroup paperRadios;
  @Bound public Spinner   leftMarginSpinner;
  
  public EscPosPanel() {
    addChildren(printerSelector = new PrinterPanel());
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        new ItemList(new Item[] {
          printerSelector.getPanelItem(),
          new LabeledItem(null, "機種", new RadioOptions("modelRadios", EscPosConfig.Model.descriptions, null)),
          new LabeledItem(null, "紙幅", new RadioOptions("paperRadios", EscPosConfig.PaperSize.descriptions, null)),
          new LabeledItem(null, "左マージン", new SpinnerItem("leftMarginSpinner", null))
        }),
        null, null
      )
    );
  }
  
	/** 対象となるコンフィグクラス */
	@Override public Class<EscPosConfig> getConfigClass() {
	  return EscPosConfig.class;
	}
	
  @Override protected void initialize() {	  
    // The spinner range is 0 to 100, and SWT clamps values outside it, so a stored margin of 150
    // shows as 100 and is saved back as 100.
    leftMarginSpinner.setMinimum(0);
    leftMarginSpinner.setMaximum(100);
  }
	
	/** このパネルのデータをUIにセットする */
  @Override public void setInput(EscPosConfig config) {
    if (log.isTraceEnabled()) log.trace("setInput " + config);
    
    this.config = config;

    // If the stored printer is not currently installed, the selector clears itself and getOutput
    // later saves a null printer name.
    printerSelector.setPrinter(config.printerName);
    // Model and paper are stored as indexes into the descriptions arrays shown as radio options,
    // so the two orders must match.
    modelRadios.select(config.model);    
    paperRadios.select(config.paper);
    leftMarginSpinner.setSelection(config.leftMargin);
  }

  @Override public boolean getOutput() {
    if (config == null) return false;
    
    config.printerName = printerSelector.getPrinter();
    config.model = modelRadios.getSelectionIndex();
    config.paper = paperRadios.getSelectionIndex();
    config.leftMargin = leftMarginSpinner.getSelection();
    if (log.isTraceEnabled()) log.trace("getOutput " + config);
    
    return true;
  }
  
}
