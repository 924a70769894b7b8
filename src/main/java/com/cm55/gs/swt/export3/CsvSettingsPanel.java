/*
 * Builds a form panel titled for CSV output settings with two label rows. A nested dialog wraps a
 * new panel and takes the panel's getSetting value as its output.
 */
package com.cm55.gs.swt.export3;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.RowItems;
import com.cm55.gs.db.export.Exporter;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

public class CsvSettingsPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(CsvSettingsPanel.class);

  public CsvSettingsPanel() {
    
    panelItem = new FormItem(this, new LabeledItem(null, "CSV出力設定", 
      new RowItems(new Item[] {
        new LabelItem(null, "価格のカンマ区切り："),
        new LabelItem(null, "JANコード文字列：")
      })
    ));

  }
  
  @Override
  protected void initialize() {
  }
  
  protected Exporter.Options getSetting() {
    return null;
  }
  
  public static class CsvSettingsDialog extends BasePanel.AbstractOutputDialog<CsvSettingsPanel, Exporter.Options> {
    public CsvSettingsDialog(Control control) {
      super(control, "CSV出力設定", new CsvSettingsPanel());
    }
    
    @Override
    protected Exporter.Options getOutput() {
      // getSetting returns null here, so the dialog's output is null.
      return panel.getSetting();
    }
  }
  
}
