/*
 * Edits the title and SQL text of one AnyDatabase.Sql in a small dialog. setSql keeps the object
 * and copies its values into the two fields. saveSql checks both fields and only then writes them
 * back, so setSql must come before saveSql.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.grid.Item;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextItem;
import com.cm55.gs.anydb.AnyDatabase.Sql;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.swt.widgets.Control;

/**
 * SQL情報を入力する。
 * 情報の本体は、AnyDatabase.Sqlに置かれ、本クラスでは表示のみをおこなう。
 */
public class SqlPanel extends BasePanel {
  
  private static final Logger log = LoggerFactory.getLogger(SqlPanel.class);
  
  @Bound
  public CategoryNameInput titleText;
  
  @Bound
  public TextItem sqlArea;

  public SqlPanel() {

    Item titleItem = new LabeledItem(
      null, 
      "タイトル",
      new FieldItem("titleText", CategoryNameInput.class)
    );

    Item sqlItem = new LabeledItem(
      null, 
      "SQL",
      new FieldItem("sqlArea", TextItem.class)
    );

    
    panelItem = new FormItem (
      this,
      new ColumnLayout(
        titleItem, sqlItem, null
      )
    );
  }
  
  @Override protected void initialize() {
  }

  private Sql sql;
  public void setSql(Sql sql) {
    this.sql = sql;
    titleText.setText(sql.getTitle());
    sqlArea.setText(sql.getSqlStr());
  }
  
  public Boolean saveSql() {
    String title = titleText.getText();
    String sqlStr = sqlArea.getText();
    // If either value fails the StringUtil.blankToNull check, a warning is shown, sql is left
    // untouched, and null rather than false is returned.
    if (StringUtil.blankToNull(title) == null || StringUtil.blankToNull(sqlStr) == null) {
      MessageDialogs.showWarning(getShell(), "タイトルあるいはSQLが指定されていません");
      return null;
    }
    // Both values are written only after both have passed, so the Sql object is never left half
    // updated.
    sql.setTitle(title);
    sql.setSqlStr(sqlStr);
    return true;
  }
  
  /**
   * Dialog that takes an Sql as input and gives a Boolean as output.
   */
  public static class SqlEditWindow extends AbstractInputDialog<SqlPanel, Sql, Boolean> {
    
    public SqlEditWindow(Control parent) {
      super(parent, "SQL編集", new SqlPanel());
    }
    
    @Override  protected void setInput(Sql sql) {
      panel.setSql(sql);
    }
    
    @Override protected Boolean getOutput() {
      return panel.saveSql();
    }
  }
}
