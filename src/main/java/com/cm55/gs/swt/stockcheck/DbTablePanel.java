/*
 * Shows the database schema built from the session in three columns: a grid of all tables with
 * their row counts, the selected table's description and field list, and the selected field's
 * description. Selecting a table sets selectedTable, fills the middle group and resets fieldGrid
 * to that table's fields. Selecting a field then reads selectedTable to fill the right-hand group.
 * Because fieldGrid's column text also reads selectedTable, its row count is only set after
 * selectedTable changes. DbTableDialog wraps the panel in a plain panel dialog.
 */
package com.cm55.gs.swt.stockcheck;

import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbSchema;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DbTablePanel extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(DbTablePanel.class);

  @Bound
  public Grid tableGrid;

  @Bound
  public Label tableCountLabel;

  @Bound
  public Group tableGroup;

  @Bound
  public TextItem tableDescArea;

  @Bound
  public Grid fieldGrid;

  @Bound
  public Group fieldGroup;

  @Bound
  public TextItem fieldDescArea;

  @Bound
  public TextItem fieldPropArea;

  /** DBテーブル定義 */
  private DbSchema dbTables;

  /** 選択されているテーブル */
  private DbSchema.DbTable selectedTable;

  /** 選択されているフィールド */
  private DbSchema.DbField selectedField;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/DBTables.html");
  }

  /** パネルを構築する */
  public DbTablePanel() {

    // The left column holds the table grid, with a label under it that initialize fills with the
    // number of tables.
    Item tableGridItem = new LabeledItem(null, "全テーブル",
        new Layouts.ColumnLayout(
            null,
            new FieldItem("tableGrid", Grid.class),
            new SpacerItem("tableCountLabel", "")
        ));

    // The group title starts empty, and tableSelection writes the selected table name into it.
    // Each GridItem splits its two children 50/50, and the outer layout gives the three columns
    // 33, 33 and 34 percent.
    Item tableDetailGroup = new LabeledItem("tableGroup", "",
        new GridItem(new Item[] {
        new FieldItem("tableDescArea", TextItem.class),
        new FieldItem("fieldGrid", Grid.class) }, new int[] { 50, 50 }));

    Item fieldDetailGroup = new LabeledItem("fieldGroup", "",
        new GridItem(new Item[] {
        new FieldItem("fieldDescArea", TextItem.class),
        new FieldItem("fieldPropArea",  TextItem.class) }, new int[] { 50, 50 }));

    panelItem = new FormItem(this,
        new HorizontalLayout(new Item[] {
            tableGridItem, tableDetailGroup, fieldDetailGroup }, new int[] { 33, 33, 34 }));
  }

  @Override
  protected void initialize() {
    // Built from the panel's session. The table grid's columns and row count both index into this
    // schema by row.
    dbTables = new DbSchema(session);
    tableGrid.setRowSelect(true);
    tableGrid.setColumns(new Column[] {
        new NumberColumn("No.", "123456") {
          @Override
          protected Number getNumber(int row) {
            // Shows each table's row count from its stats rather than a sequence number.
            return dbTables.getTable(row).stats.getRowCount();
          }
        },
        new TextColumn("テーブル", null) {
          @Override
          protected String getText(int row) {
            return dbTables.getTable(row).tableName;
          }
        }});
    tableGrid.setRowCount(dbTables.getTableCount());
    tableGrid.addListener(GridEvents.GridSelectionEvent.class, this, "tableSelection");
    tableCountLabel.setText(dbTables.getTableCount() + " 個");

    fieldGrid.setRowSelect(true);
    fieldGrid.setColumns(new Column[] {new TextColumn("フィールド", null) {
      @Override
      protected String getText(int row) {
        return selectedTable.fields[row].fieldName;
      }
    }});
    fieldGrid.addListener(GridEvents.GridSelectionEvent.class, this, "fieldSelection");
  }

  // API ////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final void reset() {

  }

  /** テーブルグリッドを選択する */
  @EventHandler
  public void tableSelection(GridEvents.GridSelectionEvent event) {
    // A negative row means no table is selected. The table details and field list are emptied, so
    // fieldGrid has no rows that would read selectedTable.
    if (event.row < 0) {
      selectedTable = null;
      tableGroup.setText("");
      tableDescArea.setText("");
      fieldGrid.setRowCount(0);
      return;
    }

    selectedTable = dbTables.getTable(event.row);
    tableGroup.setText(selectedTable.tableName);
    tableDescArea.setText(selectedTable.description);
    // The row count is set after selectedTable is assigned, because the field column reads
    // selectedTable.fields by row. The following setSelection(-1, -1) leaves no field selected for
    // the new table.
    fieldGrid.setRowCount(selectedTable.fields.length);
    fieldGrid.setSelection(-1, -1);
  }

  /** フィールドグリッドを選択する */
  @EventHandler
  public void fieldSelection(GridEvents.GridSelectionEvent event) {
    if (event.row < 0) {
      selectedField = null;
      fieldGroup.setText("");
      fieldDescArea.setText("");
      fieldPropArea.setText("");
      return;
    }

    selectedField = selectedTable.fields[event.row];
    fieldGroup.setText(selectedField.fieldName);
    fieldDescArea.setText(selectedField.fieldDescription);

    // The property area is always cleared; nothing fills it for a selected field.
    fieldPropArea.setText("");
  }

  public static class DbTableDialog extends AbstractPanelDialog<DbTablePanel> {
    public DbTableDialog(Control c) {
      super(c, "DBテーブル", new DbTablePanel());
    }
  }

}
