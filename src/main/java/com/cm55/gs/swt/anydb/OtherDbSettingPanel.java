/*
 * Form for editing the title, driver class and URL of one AnyDatabase. setSetting keeps the object
 * and loads its three values into the text fields. saveSetting writes the edited text back into
 * that same object, so any caller holding it sees the change. No input is checked, so saveSetting
 * always returns true.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * 他のデータベースの設定をおこなうためのペインル。
 * AnyDatabaseオブジェクトに対しての設定をおこなう。
 *
 */
public class OtherDbSettingPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(OtherDbSettingPanel.class);

  private AnyDatabase database;
  
  @Bound
  public CategoryNameInput titleText;
  
  @Bound
  public TextEdit driverText;
  
  @Bound
  public TextEdit urlText;
  
  /**
   * 他データベースの設定をおこなうためのペインルを作成する。
   */
  public OtherDbSettingPanel() {
    
    Item settingItem = new RowItems(

      new Item[] {
      
        new LabelItem(null, "タイトル："),
        new FieldItem("titleText", CategoryNameInput.class),
        
        new LabelItem(null, "ドライバ："),
        new FieldItem("driverText", TextEdit.class),
        
        new LabelItem(null, "URL："),
        new FieldItem("urlText", TextEdit.class)
        
      }
    );
    
    panelItem = new FormItem(
      this,
      new LabeledItem(null, "", settingItem)
    );

  }

  /**
   * Must be called before saveSetting, which writes into the database field set here.
   */
  public void setSetting(AnyDatabase otherDB) {
    this.database = otherDB;
    titleText.setText(otherDB.getTitle());
    driverText.setText(otherDB.getDriverClass());
    urlText.setText(otherDB.getURL());
  }
  
  public Boolean saveSetting() {
    // Values are stored exactly as typed, including empty text; a bad driver or URL surfaces only
    // later, when AnyDbSettingPanel calls activate().
    database.setTitle(titleText.getText());
    database.setDriverClass(driverText.getText());
    database.setURL(urlText.getText());
    return true;
  }
  
  public static class OtherDbSettingWindow extends AbstractInputDialog<OtherDbSettingPanel, AnyDatabase, Boolean> {
    
    public OtherDbSettingWindow(Control parent) {
      super(parent, "他DB設定", new OtherDbSettingPanel());
      packWithMinWidth(600);
      skipBounds = true;      
    }
    
    @Override protected void setInput(AnyDatabase otherDB) {
      panel .setSetting(otherDB);
    }
    
    @Override protected Boolean getOutput() {
      return panel.saveSetting();
    }
  }

}
