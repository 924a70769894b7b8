/*
 * Combines a settings panel, a table panel and a data panel in one window and links them through
 * events. The settings and table panels are stacked in a column that takes grid weight 40, and the
 * data panel takes weight 60. A SelectedSetting from the settings panel passes its database, which
 * may be null, to both the table and data panels. A SelectedTable from the table panel then passes
 * the chosen table name on to the data panel.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * 他データベースの設定・テーブル・データ内容を表示するパネル。
 *
 */
public class AnyDbPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(AnyDbPanel.class);

  @Override protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/miscConv/AnyDatabase.html");
  }

  private AnyDbSettingPanel settingPanel;
  
  private TablePanel tablePanel;
  
  private DataPanel dataPanel;
  
  private AnyDatabase selectedDb;

  public AnyDbPanel() {
    
    addChildren(settingPanel = new AnyDbSettingPanel());
    addChildren(tablePanel = new TablePanel());
    addChildren(dataPanel = new DataPanel());

    Item panelsItem = new ColumnLayout(
        
      // 設定パネル
      new LabeledItem(null, "読込DB設定", 
        settingPanel.getPanelItem()
      ),
      
      // テーブル／カラム
      new LabeledItem(null, "テーブル", 
        tablePanel.getPanelItem()
      ),
      
      null
    );

    panelItem = new GridItem(
      new Item[] {
        panelsItem,
        new LabeledItem(null, "データ内容", dataPanel.getPanelItem())
      },
      new int[] {40, 60}
    );
    
  }
  
  @Override protected void initialize() {
    // Handlers are named by string, so these names must match the @EventHandler methods below
    // exactly.
    settingPanel.addListener(AnyDbSettingPanel.SelectedSetting.class, this, "parameterSelection");
    tablePanel.addListener(TablePanel.SelectedTable.class, this, "tableSelection");
  }

  /**
   * SettingPanelに於いて、パラメタの選択がされたら呼び出される。
   */
  @EventHandler public void parameterSelection(AnyDbSettingPanel.SelectedSetting e) {
    // The same database, or null, goes to both child panels so that they always refer to one
    // connection.
    selectedDb = e.db;
    tablePanel.setDatabase(e.db);
    dataPanel.setDatabase(e.db);
  }
  
  /**
   * TablePanelにて、テーブルが選択されたら呼び出される。
   */
  @EventHandler public void tableSelection(TablePanel.SelectedTable e) {
    // A null table name is ignored, so the data panel keeps whatever table it last received.
    if (e.tableName == null) return;
    dataPanel.setTableName(e.tableName);
  }
  
  /*===========================================================================
   * Window
   *===========================================================================*/
  
  public static class AnyDbWindow extends AbstractPanelDialog<AnyDbPanel> {
    
    public AnyDbWindow(Control parent) {
      super(parent, "他データベース読込・エクスポート", new AnyDbPanel());
    }
  }

}
