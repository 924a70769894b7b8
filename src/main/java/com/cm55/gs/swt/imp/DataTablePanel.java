/*
 * A virtual table that previews the rows of an ImportDataModel. setDataModel swaps the model,
 * moves the change listener and builds the columns, while rows are filled lazily through
 * FillItemEvent. Model change events either rebuild the columns or just redraw. Column widths
 * changed by the user are written back to the model.
 */
package com.cm55.gs.swt.imp;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportDataModel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A table panel shows imported data.
 *
 */
public class DataTablePanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(DataTablePanel.class);

  @Bound public FillableTablePanel dataTable;

  /**
   * The current model may be null, in which case the table is empty with zero items.
   */
  private ImportDataModel dataModel;

  public DataTablePanel() {
    panelItem = new FormItem(this, new FieldItem("dataTable", FillableTablePanel.class));
  }

  @Override
  protected void initialize() {
    dataTable.addListener(FillItemEvent.class, this, "fillItem");
  }

  @EventHandler
  public void fillItem(FillItemEvent e) {
    // The index stays below the row count because the item count is always set from getRowCount.
    assert(e.index < dataModel.getRowCount());
    // One string per display column; null cells become empty strings before setText.
    String[]rowStr = new String[dataModel.getDisplayColumnCount()];

    dataModel.getRow(e.index);
    int col = 0;
    for (int i = 0; i < dataModel.getDisplayColumnCount(); i++) {
      String s = dataModel.getRow(e.index).getCellText(i);
      if (s == null) {
        s = "";
      }
      rowStr[col++] = s;
    }
    e.item.setText(rowStr);
  }

  public void setDataModel(ImportDataModel newModel) {
    if (logger.isTraceEnabled()) logger.trace("setDataModel " + newModel);
    // The table is emptied before the swap, so no fill requests reach the old model.
    dataTable.setItemCount(0);
    dataTable.clear();

    if (dataModel != null) {
      // Detaching from the old model stops its change events from reaching this panel.
      dataModel.removeListener(ImportDataModel.ChangeEvent.class, this);
    }
    this.dataModel = newModel;
    if (dataModel != null) {
      dataTable.setItemCount(newModel.getRowCount());
      setupTableColumns();
      dataModel.addListener(ImportDataModel.ChangeEvent.class, this, "dataModelRefreshed");
    }
  }

  @EventHandler
  public void dataModelRefreshed(ImportDataModel.ChangeEvent e) {
    // A column change rebuilds every column and resets the item count; any other change only
    // repaints the rows.
    if (e.columnsChanged) {
      setupTableColumns();
    } else {
      dataTable.redraw();
    }
  }

  private void setupTableColumns() {
    if (logger.isTraceEnabled()) {
      logger.trace("setupTableColumns ...");
      logger.trace("  visibleColCount " + dataModel.getDisplayColumnCount());
    }
    dataTable.clear();
    // The old columns are removed before the new ones are added below.
    dataTable.resetColumns(true);

    ImportContext ctx = new ImportContext(session);

    // approximate width of the table
    int defaultWidth = 800 / dataModel.getColumnCount();
    // The fallback width splits 800 pixels over getColumnCount, for example 4 columns gives 200
    // each, and applies when a column width is 0 or less. The count must be nonzero for the
    // division.
    for (int col = 0; col < dataModel.getDisplayColumnCount(); col++) {
      String title = dataModel.getDisplayTitle(ctx, col);

      int width = dataModel.getColumnWidth(col);
      if (width <= 0) width = defaultWidth;

      int shift = dataModel.getColumnShift(col);
      // 0 maps to left, 1 to center, and any other value, for example 2, to right alignment.
      switch(shift) {
      case 0: shift = SWT.LEFT; break;
      case 1: shift = SWT.CENTER; break;
      default: shift = SWT.RIGHT; break;
      }

      if (logger.isTraceEnabled()) logger.trace("title:" + title + ", width:" + width+", shift:" + shift);
      TableColumn column = new TableColumn(dataTable.getTableViewer().getTable(), shift);
      column.setText(title);
      column.setWidth(width);
      // Every column shares the one resize listener.
      column.addControlListener(columnResizeListener);
    }
    // Resetting the item count after the rebuild makes the table request its rows again.
    dataTable.setItemCount(dataModel.getRowCount());
  }

  protected ControlListener columnResizeListener = new ControlListener() {
    @Override
    public void controlMoved(ControlEvent e) {
    }

    @Override
    public void controlResized(ControlEvent e) {
      // Only TableColumns carry this listener, so the source cast holds.
      TableColumn tc = (TableColumn)e.getSource();
      Table table = dataTable.getTableViewer().getTable();
      // Finds the column's index by identity; it matches the model's display index because columns
      // are created in that order.
      for (int col = 0; col < table.getColumnCount(); col++) {
        if (tc != table.getColumn(col)) continue;

        // データモデルにカラム幅を反映させる
        dataModel.setColumnWidth(col, tc.getWidth());
        return;
      }
      assert(false);
    }
  };
}
