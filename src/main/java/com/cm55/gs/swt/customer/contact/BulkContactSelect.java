/*
 * Shows contact sets from a ContactSetList in a grid, one row per entry, and lets callers add,
 * redraw or delete the selected row. The column getters read each cell from the store by row
 * index, so every change to the store is followed by setRowCount to keep the grid's row count in
 * step with it. Grid selection events are re-sent to listeners as RowSelection events, and the
 * nested factory returns the selected set as its dialog output. initialize creates the store, so
 * no other method may run before it.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.bl.closing.ContactSetList;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Invoker.Callback;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Control;

public class BulkContactSelect extends BasePanel {

  /**
   * Event sent on every grid selection. rowIndex is copied unchanged from the grid event, and
   * ContactSetListPanel treats a negative value as no selection.
   */
  public class RowSelection {
    public final int rowIndex;

    /**
     * The constructor is private, so only this panel can create these events.
     */
    private RowSelection(int rowIndex) {
      this.rowIndex = rowIndex;
    }
  }

  public static class BulkContactSelectFactory extends AbstractOutputDialog<BulkContactSelect,ContactSet> {
    public BulkContactSelectFactory(Control control) {
      super(control, "一括コンタクト選択", new BulkContactSelect());
    }

    @Override
    public ContactSet getOutput() {
      // With no row selected, the user is told so and null is returned instead of a set.
      ContactSet current = panel.getSelectedRecord();
      if (current == null) {
        MessageDialogs.showInfo(getShell(), "選択されていません");
        return null;
      }
      return current;
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(BulkContactSelect.class);

  public BulkContactSelect() {
    panelItem = new FormItem(this,
      new CompositeItemBuilder(null,
        new FieldItem("grid", Grid.class),
        null));
  }
  private ContactSetList recordStore;
  @Bound
  public Grid grid;

  @Override
  protected void initialize() {
    // The store is created here rather than in the constructor; the column getters and every
    // public method read it.
    recordStore = new ContactSetList(session);
    grid.setRowSelect(true);
    grid.addListener(GridSelectionEvent.class, this, "gridSelection");
    grid.setColumns(new Column[] {
      new Column("作成日時", "1111/11/11 11:11:11 ") {
        @Override
        protected String getText(int row) {
          return recordStore.entryAt(row).getContactSet().getTrace().toDateTimeString();
        }
      },

      new Column("スタッフ", "＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getText(int row) {
          return recordStore.entryAt(row).getContactSet().getTrace().getStaff().getName();
        }
      },

      new Column("名称", null) {
        @Override
        protected String getText(int row) {
          return recordStore.entryAt(row).getContactSet().ccs_title;
        }
      },

      new NumberColumn("顧客数", "12345678") {
        @Override
        protected Number getNumber(int row) {
          // The customer-count column shows the size of the set's contact id collection.
          return recordStore.entryAt(row).getContactSet().getContactIds().size();
        }
      },
    });
    grid.setRowCount(recordStore.size());
  }

  @EventHandler
  public void gridSelection(GridSelectionEvent e) {
    dispatch(new RowSelection(e.row));
  }

  /**
   * Appends through the store, grows the grid, then selects the last row. For example, if the
   * store grows from 3 to 4 entries, row 3 is selected.
   */
  public void addRecord(ContactSet rec) {
    recordStore.addContactSet(rec);
    grid.setRowCount(recordStore.size());
    grid.setSelection(recordStore.size() - 1, 0);
  }

  public ContactSet getSelectedRecord() {
    int row = grid.getSelectedRow();
    // getSelectedRow is negative when nothing is selected, and null is returned in that case.
    if (row < 0) return null;
    return recordStore.entryAt(row).getContactSet();
  }
  
  /**
   * The store is not touched here. Only the row is redrawn, so the columns re-read the entry that
   * the caller has already edited.
   */
  public void editSelected() {
    int row = grid.getSelectedRow();
    if (row < 0) return;
      
    grid.invalidateRow(row);
  }
  
  public void deleteSelected() {
    int row = grid.getSelectedRow();
    if (row < 0) return;

    ContactSet rec = recordStore.entryAt(row).getContactSet();
    // If the lock cannot be taken, the method stops before the user is asked to confirm.
    if (!AccessChecker.lockRecord(getShell(), rec)) {return;}
    
    boolean yes = MessageDialogs.askConfirm(getShell(), "この一括コンタクトを削除していいですか？");
    if (!yes) {
      return;
    }

    new ProgressDialog(getShell(), "削除中").run(new Callback<Object>() {
      @Override
      public Object execute(ProgressInfo info) {
        // The callback's ProgressInfo is handed to removeAt so the removal can report progress in
        // the dialog.
        recordStore.removeAt(info, row);
        return null;
      }
    });
    
    grid.setRowCount(recordStore.size());
    // If the deleted row was the last one, the row above it is selected. With 5 rows, deleting row
    // 4 leaves 4 rows and selects row 3; deleting the only row gives -1.
    int newRow = row;
    if (newRow >= recordStore.size()) newRow--;
    grid.setSelection(newRow, 0);
  }

}
