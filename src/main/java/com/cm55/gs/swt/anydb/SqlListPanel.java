/*
 * Edits a whole SqlList as one block of text. setSqlList keeps the list and shows its toText() in
 * a text area. saveSqlList passes the edited text back to fromText on the same list and always
 * returns true, so all parsing of the text is left to SqlList.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.TextItem;
import com.cm55.gs.anydb.AnyDatabase.SqlList;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * SQL情報を入力する。
 * 情報の本体は、AnyDatabase.SqlListに置かれ、本クラスでは表示のみをおこなう。
 */
public class SqlListPanel extends BasePanel {
  
  private static final Logger log = LoggerFactory.getLogger(SqlListPanel.class);
  
  @Bound
  public TextItem listArea;
  
  public SqlListPanel() {

    panelItem = new FormItem (
      this, new LabeledItem(null, "一括設定", new FieldItem("listArea", TextItem.class))
    );
  }
  
  @Override protected void initialize() {
  }

  private SqlList sqlList;
  public void setSqlList(SqlList sqlList) {
    this.sqlList = sqlList;
    listArea.setText(sqlList.toText());
  }
  
  public Boolean saveSqlList() {
    // The text is passed on unchecked; setSqlList must have been called first, or sqlList is still
    // null.
    sqlList.fromText(listArea.getText());
    return Boolean.TRUE;
  }
  
  public static class SqlListWindow extends AbstractInputDialog<SqlListPanel, SqlList, Boolean> {
    
    public SqlListWindow(Control parent) {
      super(parent, "SQL一括設定", new SqlListPanel());
    }
    
    @Override  protected void setInput(SqlList sqlList) {
      panel.setSqlList(sqlList);
    }
    
    @Override protected Boolean getOutput() {
      return panel.saveSqlList();
    }
  }
}
