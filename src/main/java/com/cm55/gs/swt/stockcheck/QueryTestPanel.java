/*
 * Runs free-form query text against the database session and shows the result in a virtual table.
 * When the button is pressed, execute asks the session for a QueryResult and adds one equal-width
 * column per result column. It then copies every row into resultRows as strings and sets the
 * table's item count. The SetData listener added by initTable then fills each visible row from
 * resultRows on demand. initTable must have run before execute, because execute uses the table
 * field that initTable assigns. The nested dialog hosts the panel and hands it the session through
 * setSession.
 */
package com.cm55.gs.swt.stockcheck;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextItem;
import com.cm55.grid.DialogMode;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class QueryTestPanel  extends BasePanel {

  /**
   * Modal dialog that wraps a QueryTestPanel; the panel has no session until setSession is called.
   */
  public static class QueryTestDialog extends BaseDialog {

    protected QueryTestPanel queryPanel = new QueryTestPanel();

    public QueryTestDialog(Control parentControl) {
      super(parentControl, "SQL\u30c6\u30b9\u30c8", DialogMode.PRIMARY_MODAL, true);

      DialogBuilder db = new DialogBuilder();
      db.applyLayout(contentArea, this, new Layouts.ColumnLayout(null, queryPanel.getPanelItem(), null));
      getShell().setSize(300, 400);
    }

    /**
     * Stores the session, initializes the panel with it and this dialog's shell, then calls
     * restoreBounds with the same session.
     */
    public void setSession(Session conn) {
      this.session = conn;
      queryPanel.init(conn, getShell());
      restoreBounds(conn);
    }

  }

  @Bound
  public TextItem queryText;

  @Bound
  public TablePanel.FillableTablePanel resultTable;

  public QueryTestPanel() {

    Item queryItem = new FieldItem("queryText", TextItem.class);
    Item resultItem = new FieldItem("resultTable", TablePanel.FillableTablePanel.class);

    this.panelItem = new FormItem(this, new GridItem(null, new Item[] {
        new LabeledItem(null, "\u30af\u30a8\u30ea", new Layouts.ColumnLayout(null,
          queryItem,
          new ItemContainer.ActionItem(new ButtonItem(null, "\u5b9f\u884c(&E)","execute"))
        )),
        new LabeledItem(null, "\u7d50\u679c", resultItem)
    }, new int[] {30, 70}));
  }

  @Override
  protected void initialize() {
    initTable();
  }

  protected TableViewer tableViewer;

  protected Table table;

  private final void initTable() {

    tableViewer = resultTable.getTableViewer();
    table = tableViewer.getTable();

    // 仮想テーブルの行データを要求時に設定する
    table.addListener(SWT.SetData, new Listener() {

      @Override
      public void handleEvent(Event event) {

        // Table indexes map one to one onto resultRows, because execute sets the item count to
        // resultRows.size(); item 5 is filled from resultRows.get(5).
        TableItem item = (TableItem) event.item;
        int index = table.indexOf(item);
        QueryTestPanel.ResultRow row = resultRows.get(index);
        item.setText(row.cells);
      }});
  }

  @EventHandler
  public void execute(SelectionEvent e) {

    // The table is cleared before the query runs, so a failed query leaves it empty.
    resultTable.clear();

    String text = queryText.getText();
    QueryResult qr;
    try {
      // On failure the stack trace is printed and an error dialog is shown. The method returns
      // with the table cleared and resultRows unchanged.
      qr = session.queryResult(text);
    } catch (Exception ex) {
      ex.printStackTrace();
      MessageDialogs.showError(queryText.getControl(), "\u30a8\u30e9\u30fc");
      return;
    }

    int colCount = qr.getColumnCount();
    // Integer division drops the remainder; for example, a 610-pixel client area with 4 columns
    // gives 152 each.
    int width = table.getClientArea().width / colCount;
    for (int col = 0; col < colCount; col++) {
      int shift = 0;
      Class<?> columnClass = qr.getColumnClass(col);
      if (columnClass != null) {
        // Numeric column classes get shift 2. Other classes, or an unknown (null) class, get 0.
        if (Number.class.isAssignableFrom(columnClass)) {
          shift = 2;
        }
      }
      resultTable.addColumn(qr.getColumnName(col), width, shift);
    }

    resultRows = new ArrayList<>();
    // All rows are read eagerly; the finally block closes qr even if next() or a ResultRow
    // constructor throws.
    try {
      while (qr.next()) {
        resultRows.add(new ResultRow(qr));
      }
    } finally {
      qr.close();
    }

    table.setHeaderVisible(true);
    // Setting the item count is what makes the virtual table request rows through the SetData
    // listener.
    table.setItemCount(resultRows.size());

  }

  protected ArrayList<ResultRow> resultRows;

  protected class ResultRow {

    String[] cells;

    public ResultRow(QueryResult qr) {
      final int colCount = qr.getColumnCount();
      cells = new String[colCount];

      for (int i = 0; i < colCount; i++) {
        // String concatenation turns a null value into the text "null" rather than failing.
        cells[i] = "" + qr.getObject(i);
      }
    }
  }
}
