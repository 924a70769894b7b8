/*
 * Shows the rows of a query that SqlEditor ran, one grid column per result column. Dialog.show
 * reads every row of the QueryResult first (the caller closes it when show returns), then opens
 * the panel in a modal dialog.
 */
package com.cm55.gs.swt.sql;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * SQL実行結果
 */
public class SqlResultView extends BasePanel {

  @Bound public Grid resultGrid;

  private String[] columnNames = new String[0];
  private final List<Object[]> rows = new ArrayList<Object[]>();

  public SqlResultView() {
    panelItem = new FormItem(this, new LabeledItem(null, "実行結果", new FieldItem("resultGrid", Grid.class)));
  }

  /** 結果の全行を読み込む */
  public void read(QueryResult qr) {
    columnNames = qr.getColumnNames();
    rows.clear();
    while (qr.next()) rows.add(qr.getRowArray().clone());
  }

  @Override
  protected void initialize() {
    resultGrid.setRowSelect(true);
    Column[] columns = new Column[columnNames.length];
    for (int i = 0; i < columns.length; i++) {
      final int index = i;
      columns[i] = new Column(columnNames[i], null) {
        @Override protected String getText(int row) {
          Object value = rows.get(row)[index];
          return value == null ? "" : value.toString();
        }
      };
    }
    resultGrid.setColumns(columns);
    resultGrid.setRowCount(rows.size());
  }

  public static class Dialog extends AbstractPanelDialog<SqlResultView> {
    public Dialog(Control parent) {
      super(parent, "SQL実行結果", new SqlResultView());
    }

    public void show(Session session, QueryResult qr) {
      panel.read(qr);
      open(session);
    }
  }
}
