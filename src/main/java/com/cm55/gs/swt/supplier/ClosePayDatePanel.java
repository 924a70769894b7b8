/*
 * Shows a supplier's list of closing-date and payment-date pairs in a two-column grid, with a
 * read-only viewer subclass and an editor subclass. setupControls copies the record's pairs into
 * slots, the list the grid columns read by row index, so slots and the grid row count must always
 * change together. The editor adds a pair through two number prompts and removes the selected row
 * after confirmation. Its write stores slots back into the record as an array.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 仕入先の締日・支払日
 *
 */
public abstract class ClosePayDatePanel extends AbstractEditor<Supplier> {

  private static final Logger log = LoggerFactory.getLogger(ClosePayDatePanel.class);

  @Bound
  public Grid grid;    

  /**
   * Rows backing the grid: element i is what grid row i displays, so every add or remove here is
   * followed by setRowCount.
   */
  protected List<Supplier.ClosePayDate> slots = new ArrayList<>();

  protected ClosePayDatePanel(boolean editor) {
    super(Supplier.class, editor);
  }


  @Override
  protected void initialize() {
    grid.setRowSelect(true);
    grid.setColumns(new Column[] {
        new RightTextColumn("締日", null) {
          @Override
          protected String getText(int row) {
            int closeDate = slots.get(row).closeDate;
            // A stored 0 means the last day of the month and is shown as "末日"; any other value,
            // for example 15, is shown as the number "15".
            if (closeDate == 0) return "末日";
            return closeDate + "";
          }
        },
        new RightTextColumn("支払日", null) {
          @Override
          protected String getText(int row) {
            int  payDate = slots.get(row).payDate;
            if (payDate == 0) return "末日";
            return payDate+"";
          }
        },
      });
    // Selection events are routed by method name to gridSelection; the base version ignores them
    // and the editor overrides it.
    grid.addListener(GridSelectionEvent.class, this, "gridSelection");
  }

  @Override
  protected void showRecord() {
    if (log.isTraceEnabled()) log.trace("setupControls "+record);
    // A fresh list on every setup keeps rows from an earlier record from lingering; with a null
    // record the grid is left empty.
    slots = new ArrayList<>();
    grid.setRowCount(0);
    if (record == null) return;
    for (Supplier.ClosePayDate slot: record.getClosePayDates()) {
      slots.add(slot);
    }
    grid.setRowCount(slots.size());
    // Passing -1,-1 leaves no row selected after loading.
    grid.setSelection(-1,-1);
  }    

  /** 行選択。 */
  @EventHandler
  public void gridSelection(GridSelectionEvent e) {

  }
  
  /////////////////////////////////////////////////////////////////////////
  
  public static class ClosePayDateViewer extends ClosePayDatePanel {
    
    public ClosePayDateViewer() {
      super(false);
      panelItem = new FormItem(this,
        new LabeledItem(null, "締日・支払日",
          new FieldItem("grid", Grid.class)));
    }
    
    @Override
    protected void showRecord() {
      if (log.isTraceEnabled()) log.trace("Viewer.setupControls");
      super.showRecord();
    }
    
    
  }
  
  /** 締日・支払日エディタ */
  public static class ClosePayDateEditor extends ClosePayDatePanel {  
    
    @Bound
    public Button delButton;
        
    public ClosePayDateEditor() {
      super(true);
      panelItem = new FormItem(this, new LabeledItem(null, "締日・支払日", new Layouts.ColumnLayout(null,
        new FieldItem("grid", Grid.class),
        new ActionItem(
          new ItemGroup(new Item[] {
            new ButtonItem(null, "新規", "newSlot"),
            new ButtonItem("delButton", "削除", "delSlot") })))));      
    }
    
    @Override
    protected void showRecord() {
      if (log.isTraceEnabled()) log.trace("Editor.setupControls");
      super.showRecord();
      // Delete starts disabled because setup leaves no row selected.
      delButton.setEnabled(false);
    }
    
    /** グリッド選択。 */
    @Override
    @EventHandler
    public void gridSelection(GridSelectionEvent e) {
      // Enables delete only while a row is selected, that is, while e.row is 0 or more.
      delButton.setEnabled(e.row >= 0);
    }
    
    /** 新規追加。 */
    @EventHandler
    public void newSlot(SelectionEvent e) {
      Integer closeDate;
      
      // Repeats until the value is usable: a null from the dialog ends the method without adding
      // anything, a negative value re-prompts silently, 0 to 28 is accepted, and 29 or more shows
      // the warning and prompts again. For example, 31 is refused, while 0 stands for the last
      // day.
      for (;;) {
        closeDate = new PriceInputDialog(getShell(), "締日").getNumber();
        if (closeDate == null) return;
        if (closeDate < 0) continue;
        if (closeDate < 29) break;
        MessageDialogs.showWarning(getShell(), "29以降は指定できません。末日の指定は０です");
      }

      Integer payDate;
      
      // Same rules as the closing date: null abandons the whole addition, even after a closing
      // date was accepted.
      for (;;) {
        payDate = new PriceInputDialog(getShell(), "支払日").getNumber();
        if (payDate == null) return;
        if (payDate < 0) continue;
        if (payDate < 29) break;
        MessageDialogs.showWarning(getShell(), "29以降は指定できません。末日の指定は０です");
      }
      
      // Reached only after both values pass; the new pair is appended at the end and its row is
      // selected.
      Supplier.ClosePayDate slot = new Supplier.ClosePayDate(closeDate, payDate);
      slots.add(slot);
      grid.setRowCount(slots.size());
      grid.setSelection(slots.size()-1, 0);
    }
    
    @EventHandler
    public void delSlot(SelectionEvent e) {
      int row = grid.getSelectedRow();
      if (row < 0) return;
      boolean yes = MessageDialogs.askConfirm(getShell(), "この行を削除しますか？");
      if (!yes) return;
      
      slots.remove(row);
      // When the removed row was the last one, selection moves to the new last row: with 3 rows,
      // deleting row 2 leaves 2 rows and selects row 1.
      if (row >= slots.size()) {
        row--;
      }
      grid.setRowCount(slots.size());
      grid.setSelection(row, 0);      
    }
    
    
    @Override
    public EditorResult save() {
      if (log.isTraceEnabled()) log.trace("Editor.write "+record);
      if (record == null) return null;
      
      // The array keeps grid order; write returns null on every path.
      Supplier.ClosePayDate array[] = slots.toArray(new Supplier.ClosePayDate[0]);
      if (log.isTraceEnabled()) log.trace("array "+array.length);
      
      record.setClosePayDates(array);      
      return null;
    }
  }
}
