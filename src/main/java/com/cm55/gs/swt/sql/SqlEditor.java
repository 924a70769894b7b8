/*
 * Form for editing one stored SQL entry (name, description, SQL text) and for trying the SQL on
 * the session's database. The nested Dialog hands a SqlRegistry in through setRecord and reads it
 * back through getRecord, which writes the field values into that same object. execute runs the
 * SQL as a query inside a savepoint that is always rolled back. It shows the rows in a
 * SqlResultView dialog and reports a DbException as the first lines of an SQLException stack
 * trace.
 */
package com.cm55.gs.swt.sql;

import com.cm55.grid.ItemContainer;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.MultiLineText;
import com.cm55.grid.CustomControl;
import com.cm55.grid.TextItem;
import com.cm55.gs.db.SqlRegistry;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class SqlEditor extends BasePanel {
  
  /**
   * Maps the base editor dialog's input and output onto the panel's setRecord and getRecord.
   */
  public static class Dialog extends BasePanel.BaseEditorDialog<SqlEditor, SqlRegistry> {

    public Dialog(Control control) {
      super(control, "簡易SQL編集・実行", new SqlEditor());
    }

    @Override
    protected void setInput(SqlRegistry in) {
      panel.setRecord(in);
    }

    @Override
    protected SqlRegistry getOutput() {
      return panel.getRecord();
    }
    
  }

  private static final Log log = LogFactory.getLog(SqlEditor.class);
  
  protected SqlRegistry record;

  /**
   * 一意の名前
   */
  @Bound public CategoryNameInput nameEdit;
  
  /**
   * 説明
   */
  @Bound public MultiLineText descEdit;
  
  /**
   * 作成または編集するSQL
   */
  @Bound public Layout sqlEdit;
  
  /**
   * Text item for the SQL. Its only change from TextItem is setting style to 0.
   */
  public class Layout extends TextItem {
    public Layout() { style = 0; }
  }
  
  public SqlEditor() {
    Item descItem = new LabeledItem(null, "説明", new FieldItem("descEdit", MultiLineText.class));

    Item sqlItem = new LabeledItem(null, "SQL", new FieldItem("sqlEdit", Layout.class));
    
    // The description and SQL fields are placed together with the weights 30 and 70.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
       new LabeledItem(null, "名称", new FieldItem("nameEdit", CategoryNameInput.class)), 
       new GridItem(new Item[] {descItem, sqlItem}, new int []{30, 70}),  
       new LabeledItem(null, "実行", new ItemContainer.ActionItem(new ButtonItem(null, "実行する", "execute")))
    ));
  }

  @Override
  protected void initialize() {
    sqlEdit.addModifiedListener(new CustomControl.ModifiedListener() {
      @Override public void onModified(CustomControl control) {
        onSqlModified();
      }
    });
  }
  private final void init() {}

  /**
   * Keeps the record so that getRecord can write back into it. in must not be null, since its
   * fields are read at once.
   */
  public void setRecord(SqlRegistry in) {
    this.record = in;
    nameEdit.setText(in.sqr_name);
    descEdit.setText(in.sqr_desc);
    sqlEdit.setText(in.sqr_sql);
  }
  
  protected void onSqlModified() {
    if (log.isTraceEnabled()) log.trace("sqlModified");
  }
  
  /**
   * 実行ボタンが押された場合
   */
  @EventHandler public void execute(SelectionEvent e) {
    // The savepoint comes first so the rollback in finally undoes any change the SQL made, whether
    // it succeeded or failed. The rollback happens only after the result dialog returns.
    Transaction savept = session.setSavePoint();
    try {
      // Newlines become spaces, so "select *\nfrom t" is sent as "select * from t".
      String sql = StringUtil.replaceNewlines(sqlEdit.getText(), " ");
      if (log.isTraceEnabled()) log.trace("sql:" + sql);
      QueryResult qr = session.queryResult(sql);
      try {
        new SqlResultView.Dialog(getShell()).show(session, qr);
      } finally {
        // The result is closed even if showing the dialog throws.
        qr.close();
      }      
    } catch (DbException ex) {
      // Only DbException is caught. Other exceptions still pass through the finally rollback and
      // then propagate.
      MessageDialogs.showError(getShell(), "SQLエラー：" + formatError(ex));
      return;
    } finally {
      savept.rollback();
    }
    
  }
  
  protected String formatError(Throwable t) {
    // Walks the cause chain to the first SQLException and returns the first 10 lines of its stack
    // trace. If the chain has none, it returns (不明).
    for (;t != null; t = t.getCause()) {
      
      if (t instanceof SQLException) {
        StringWriter strings = new StringWriter();
        t.printStackTrace(new PrintWriter(strings));
        return StringUtil.firstLines(strings.toString(), 10);
      }
    }
    return "(不明)";
  }
  
  /**
   * Returns the same object given to setRecord after overwriting its three fields, so setRecord
   * must be called first.
   */
  public SqlRegistry getRecord() {
    record.sqr_name = nameEdit.getText();
    record.sqr_desc = descEdit.getText();
    record.sqr_sql = sqlEdit.getText();
    return record;
  }
}
