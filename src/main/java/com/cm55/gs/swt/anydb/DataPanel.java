/*
 * Shows the data of the other database chosen in AnyDbPanel. setDatabase takes the database (or
 * null), setTableName puts "select * from <table>" into the SQL text. The SQL can be picked from
 * the database's SqlList, stored in it (SqlEditWindow) or edited in bulk (SqlListWindow); the list
 * is saved with AnyDatabase.saveCachedList. 実行 runs the SQL with AnyDatabase.query and shows at
 * most MAX_ROWS rows in the grid; CSV出力 runs it without a limit into a CSV file.
 */
package com.cm55.gs.swt.anydb;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.anydb.AnyDatabase;
import com.cm55.gs.anydb.AnyDatabase.ResultCollector;
import com.cm55.gs.anydb.AnyDatabase.ResultHandler;
import com.cm55.gs.anydb.AnyDatabase.Sql;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 他データベースのデータ内容
 */
public class DataPanel extends BasePanel {

  /**
   * Logs failed queries and CSV exports along with their exception, beside the error dialog the
   * user sees.
   */
  private static final Logger log = LoggerFactory.getLogger(DataPanel.class);

  /** グリッドに表示する最大行数 */
  private static final int MAX_ROWS = 1000;

  @Bound public TextItem sqlArea;
  @Bound public Button selectButton;
  @Bound public Button saveButton;
  @Bound public Button listButton;
  @Bound public Button runButton;
  @Bound public Button exportButton;
  @Bound public Grid dataGrid;

  /**
   * Stays null until a database is chosen; every handler returns early while it is null, through
   * getSql or its own check.
   */
  private AnyDatabase database;

  /** 表示中の結果 */
  private List<Object[]> rows = new ArrayList<Object[]>();

  public DataPanel() {
    Item buttons = new ActionItem(new ItemList(new Item[] {
        new ButtonItem("selectButton", "SQL選択", "selectSql"),
        new ButtonItem("saveButton", "SQL登録", "saveSql"),
        new ButtonItem("listButton", "SQL一括設定", "editSqlList"),
        new ButtonItem("runButton", "実行", "runSql"),
        new ButtonItem("exportButton", "CSV出力", "exportCsv")
    }));
    panelItem = new FormItem(this, new ColumnLayout(
        new FieldItem("sqlArea", TextItem.class),
        buttons,
        new FieldItem("dataGrid", Grid.class)));
  }

  @Override protected void initialize() {
    // Starting with no database clears the SQL and the grid and disables all five buttons until
    // setDatabase gets a real database.
    dataGrid.setRowSelect(true);
    setDatabase(null);
  }

  public void setDatabase(AnyDatabase db) {
    this.database = db;
    sqlArea.setText("");
    showResult(null);
    boolean on = db != null;
    selectButton.setEnabled(on);
    saveButton.setEnabled(on);
    listButton.setEnabled(on);
    runButton.setEnabled(on);
    exportButton.setEnabled(on);
  }

  public void setTableName(String tableName) {
    // Overwrites any SQL typed so far, and clears the grid so no result of the previous SQL stays
    // in view.
    sqlArea.setText("select * from " + tableName);
    showResult(null);
  }

  /** 登録済SQLから選ぶ */
  @EventHandler public void selectSql(SelectionEvent e) {
    // An empty SqlList opens no menu; otherwise the menu index picked equals the position in the
    // SqlList, so get(index) fetches that entry's SQL.
    if (database == null || database.getSqlList().count() == 0) return;
    new PopupMenu(getShell(), database.getSqlList().getTitles()).show(selectButton, SWT.DOWN,
        index -> sqlArea.setText(database.getSqlList().get(index).getSqlStr()));
  }

  /** 現在のSQLを登録する */
  @EventHandler public void saveSql(SelectionEvent e) {
    if (database == null) return;
    // The new entry starts with an empty title and the current SQL text; the edit window fills it
    // in, and only a true result adds it and saves the cached list.
    Sql sql = new Sql("", sqlArea.getText());
    Boolean ok = new SqlPanel.SqlEditWindow(getShell()).executeWith(session, sql);
    if (ok == null || !ok) return;
    database.getSqlList().add(sql);
    AnyDatabase.saveCachedList(session);
  }

  @EventHandler public void editSqlList(SelectionEvent e) {
    if (database == null) return;
    // The list window edits the database's own SqlList; a null or false result skips saving the
    // cached list.
    Boolean ok = new SqlListPanel.SqlListWindow(getShell()).executeWith(session, database.getSqlList());
    if (ok == null || !ok) return;
    AnyDatabase.saveCachedList(session);
  }

  @EventHandler public void runSql(SelectionEvent e) {
    String sql = getSql();
    // A null here means no database or blank SQL; getSql has already shown the warning in the
    // blank case.
    if (sql == null) return;
    ResultCollector collector = new ResultCollector();
    try {
      // The collector receives at most MAX_ROWS rows; on failure the method returns before
      // showResult, so the grid keeps its previous result.
      database.query(sql, MAX_ROWS, collector);
    } catch (Exception ex) {
      log.warn("query failed", ex);
      MessageDialogs.showError(getShell(), "実行できませんでした\n" + ex.getMessage());
      return;
    }
    showResult(collector);
  }

  /** 結果をCSVファイルに書き出す。行数制限なし */
  @EventHandler public void exportCsv(SelectionEvent e) {
    String sql = getSql();
    if (sql == null) return;
    File file = FileDialogs.saveFile(getShell(), "CSV出力", "csv", null, null, true);
    if (file == null) return;
    // The file is written in Windows-31J, and try-with-resources closes it even when the query
    // throws midway.
    try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "Windows-31J"))) {
      database.query(sql, 0, new ResultHandler() {
        // The column names are written through addRow, so the header line gets the same quoting as
        // the data.
        @Override public void onColumns(AnyDatabase.Column[] slots) {
          Object[] names = new Object[slots.length];
          for (int i = 0; i < slots.length; i++) names[i] = slots[i].getName();
          addRow(names);
        }
        @Override public void addRow(Object[] values) {
          StringBuilder line = new StringBuilder();
          for (int i = 0; i < values.length; i++) {
            if (i > 0) line.append(',');
            String s = values[i] == null ? "" : values[i].toString();
            // Every value is quoted and inner quotes are doubled: a"b becomes "a""b", and null
            // becomes "".
            line.append('"').append(s.replace("\"", "\"\"")).append('"');
          }
          // Each line ends in CRLF whatever the platform.
          out.print(line.append("\r\n"));
        }
      });
    } catch (Exception ex) {
      log.warn("export failed", ex);
      MessageDialogs.showError(getShell(), "出力できませんでした\n" + ex.getMessage());
      return;
    }
    // Reached only when the query and the writing both finished without an exception.
    MessageDialogs.showInfo(getShell(), "出力しました");
  }

  private String getSql() {
    if (database == null) return null;
    // Blank or whitespace-only text counts as no SQL.
    String sql = StringUtil.blankToNull(sqlArea.getText());
    if (sql == null) MessageDialogs.showWarning(getShell(), "SQLを入力してください");
    return sql;
  }

  /** 結果を表示する。nullなら空にする */
  private void showResult(ResultCollector result) {
    // rows is replaced before the grid is told, and the column getters read this field on every
    // call, not a copy taken when they were built.
    rows = result == null ? new ArrayList<Object[]>() : result.rows;
    AnyDatabase.Column[] slots = result == null || result.columns == null ? new AnyDatabase.Column[0] : result.columns;
    Column[] columns = new Column[slots.length];
    for (int i = 0; i < slots.length; i++) {
      final int index = i;
      columns[i] = new Column(slots[i].getName(), null) {
        @Override protected String getText(int row) {
          // index is captured per column, so column i shows element i of each row array.
          Object value = rows.get(row)[index];
          return value == null ? "" : value.toString();
        }
      };
    }
    // Dropping the row count to 0 before the columns change keeps the grid from asking the new
    // rows list for rows that only the old one had.
    dataGrid.setRowCount(0);
    dataGrid.setColumns(columns);
    dataGrid.setRowCount(rows.size());
  }
}
