/*
 * Shows a reference-check summary of the database tables in a grid, one row per slot of a
 * ReferenceCheck built from the session. Each column reads its value from the slot at its row. The
 * check button runs the check inside a progress dialog and then redraws the grid so the columns
 * show the updated counts.
 */
package com.cm55.gs.swt.maintenance;

import com.cm55.gs.db.refcheck.ReferenceCheck;
import com.cm55.gs.db.refcheck.ReferenceCheck.Slot;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.Invoker.Callback;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class DbSummaryPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(DbSummaryPanel.class);

  @Bound
  public Grid summaryGrid;

  private ReferenceCheck slotStore;

  public DbSummaryPanel() {
    this.panelItem = new FormItem(this,
        new ColumnLayout(
            null,
            new FieldItem("summaryGrid", Grid.class),
            new CompositeItemBuilder(
                null,
                null,
                new ButtonItem(null, "チェック", "check"))));
  }

  @Override
  protected void initialize() {
    // One ReferenceCheck is shared by every column and by check, so the grid reads the same slots
    // that check fills.
    slotStore = new ReferenceCheck(session);

    summaryGrid.setRowSelect(true);
    summaryGrid.setColumns(new Column[] {
        new TextColumn("ID", "12345") {
          @Override
          protected String getText(int row) {
            // Rows whose slot isSingle shows "ID"; other rows leave this column empty.
            return slotStore.getSlot(row).isSingle() ? "ID" : "";
          }
        },
        new Column("テーブル名", null) {
          @Override
          protected String getText(int row) {
            return slotStore.getSlot(row).mapping.getTableName();
          }
        }, 
        new NumberColumn("総ﾚｺｰﾄﾞ", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return slotStore.getSlot(row).recordCount;
          }
        },
        new RightTextColumn("TBL無し", "12345678") {
          @Override
          protected String getText(int row) {
            Slot slot = slotStore.getSlot(row);
            // For slots that are not single, the three count columns show "---". A count of zero
            // shows as blank, so only nonzero counts appear: an orphanCount of 5 shows "5", while
            // 0 shows nothing.
            if (!slot.isSingle()) return "---";
            int count = slotStore.getSlot(row).orphanCount;
            return count == 0 ? "" :  ""+count;
          }
        }, new RightTextColumn("紛失", "12345678") {
          @Override
          protected String getText(int row) {
            Slot slot = slotStore.getSlot(row);
            if (!slot.isSingle()) return "---";
            return slot.missingCount == 0 ? "" :  ""+slot.missingCount;
          }
        }, new RightTextColumn("未参照", "12345678") {
          @Override
          protected String getText(int row) {
            Slot slot = slotStore.getSlot(row);
            if (!slot.isSingle()) return "---";
            return slot.unreferencedCount == 0 ? "" :  ""+slot.unreferencedCount;
          }
        } });
    // The row count comes from slotCount and is set only here; check just redraws, so the rows
    // stay those counted here.
    summaryGrid.setRowCount(slotStore.slotCount());
  }

  @EventHandler
  public void check(SelectionEvent e) {
    new ProgressDialog(getShell(), "チェック中").run(new Callback<Object>() {
      public Object execute(ProgressInfo info) {
        slotStore.check(info);
        return null;
      }
    });
    // The grid is redrawn after run so the columns reread the slots' counts.
    summaryGrid.redraw();
  }
  
  public static class DbSummaryPanelFactory extends AbstractPanelDialog<DbSummaryPanel> {
    public DbSummaryPanelFactory(Control control) {
      super(control, "DBサニティ", new DbSummaryPanel());
    }
  }
}
