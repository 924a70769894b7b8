/*
 * Loads the time slots in sorted order into an in-memory list that backs a one-column grid by row
 * index. New, rename and delete write each change to the store at once, while up and down only
 * reorder the list. The new order reaches the store only when the factory's saveInput calls write,
 * which numbers every slot by its list position. open takes a table lock first and does not open
 * the panel if the lock fails.
 */
package com.cm55.gs.swt.delivery2;

import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.db.timeslot.TimeSlot.TimeSlotStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 時間帯リスト．
 */
public class TimeSlotPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(TimeSlotPanel.class);
  
  /** 対象グリッド */
  @Bound
  public Grid listGrid;

  /** 時間帯リスト */
  private ArrayList<TimeSlot> slotList;

  @Bound
  public Button newButton, editButton, deleteButton;
  @Bound
  public Button upButton, downButton;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/delivery/TimeSlot.html");
  }

  public TimeSlotPanel() {
    
    Item gridItem = new LabeledItem(
        null,
            "時間帯リスト", 
            new FieldItem("listGrid", Grid.class));
    Item buttonsItem = new ItemList(new Item[] {
        new ButtonItem("newButton", "新規(&N)", "newSlot"),
        new ButtonItem("editButton", "編集(&E)", "editSlot"),
        new ButtonItem("deleteButton", "削除(&R)", "deleteSlot") });
    Item upDownItem = new ItemList(new Item[] {
        new ButtonItem("upButton", "上へ(&U)", "upSlot"),
        new ButtonItem("downButton", "下へ(&D)", "downSlot") });
    panelItem = new FormItem(this, 
        new CompositeItemBuilder(null, gridItem, new ColumnLayout(buttonsItem, null,  upDownItem)));
  }
  
  @Override
  protected void initialize() {
    // slotStore is set here and is later used by newSlot, so initialize must run before the new
    // button is handled.
    slotStore = (TimeSlotStore) session.getStore(TimeSlot.class);
    slotList = new ArrayList<>(Arrays.asList(slotStore.findAllSorted()));
    listGrid.setRowCount(slotList.size());
    listGrid.redraw();
    // Edit, delete, up and down start disabled because no row is selected yet; slotSelection
    // enables them once a row is.
    configureGrid();
  }
   
  private final void configureGrid() {
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    upButton.setEnabled(false);
    downButton.setEnabled(false);
    listGrid.setColumns(new Column[] {
        nameColumn
    });
    listGrid.addListener(GridSelectionEvent.class, this, "slotSelection");
    listGrid.setRowSelect(true);
  }

  @EventHandler
  public void slotSelection() {
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0); 
    deleteButton.setEnabled(row >= 0); 
    upButton.setEnabled(row >= 0); 
    downButton.setEnabled(row >= 0); 
  }
  
  @EventHandler
  public void newSlot(SelectionEvent e) {
    String result = InputDialogs.showInputWithIme(
        newButton, "新規時間帯", "新規時間帯の名称を入力します",  null, 42);
    if (result == null) return;
    TimeSlot slot = slotStore.newRecord();
    slot.tsl_name = result;
    // A new slot goes after all current ones: with three slots in the list it gets tsl_order 3,
    // matching its place as the last row, which is then selected.
    slot.tsl_order = slotList.size();
    slot.insert(null);
    slotList.add(slot);
    listGrid.setRowCount(slotList.size());
    listGrid.setSelection(slotList.size() - 1, 0);
  }

  @EventHandler
  public void editSlot(SelectionEvent e) {
    TimeSlot slot = selectedSlot();
    if (slot == null) return;
    String result = InputDialogs.showInputWithIme(newButton, "名称変更", "時間帯の名称を変更します", slot.tsl_name, 42);
    if (result == null) return;
    slot.tsl_name = result;
    // The rename is written at once; only a redraw is needed since the row count is unchanged.
    slot.write(null);
    listGrid.redraw();
  }

  @EventHandler
  public void deleteSlot(SelectionEvent e) {
    TimeSlot slot = selectedSlot();
    if (slot == null) return;
    
    boolean yes = MessageDialogs.askConfirm(deleteButton.getShell(), "この時間帯を削除しますか？\n※既に使用されている場合は削除できません。");
    if (!yes) return;
    try {
      // If the store refuses the delete, the error is shown and the slot stays in both the list
      // and the grid.
      slot.delete(null);
    } catch (Exception e1) {
      MessageDialogs.showError(deleteButton, "削除できませんでした");
      return;
    }
    // Removing the slot leaves a gap in the stored tsl_order values until write renumbers the
    // list.
    slotList.remove(slot);
    listGrid.setRowCount(slotList.size());
    listGrid.redraw();
  }

  @EventHandler
  public void upSlot(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // Row 0 cannot move up and a negative row means nothing is selected. Example: row 2 is
    // removed, reinserted at index 1, and the selection follows it to row 1.
    if (row <= 0) return;
    TimeSlot slot = slotList.remove(row);
    slotList.add(--row, slot);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
  }

  @EventHandler
  public void downSlot(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // The last row cannot move down: with four slots, row 3 returns, while row 1 moves to index 2.
    if (row >= slotList.size() - 1) return;
    TimeSlot slot = slotList.remove(row);
    slotList.add(++row, slot);
    listGrid.redraw();
    listGrid.setSelection(row, 0);
  }
  
  protected TimeSlot selectedSlot() {
    int row = listGrid.getSelectedRow();
    if (row < 0) return null;
    return slotList.get(row);
  }
  
  protected TimeSlotStore slotStore;
  
  /**
   * Sets each slot's tsl_order to its list index and writes it, so reordering and gaps left by
   * deletions become 0, 1, 2 and so on. Every slot is written, changed or not.
   */
  protected void write() {
    for (int i = 0; i < slotList.size(); i++) {
      TimeSlot slot = slotList.get(i);
      slot.tsl_order = i;
      slot.write(null);
    }
  }
  
  /**
   * Columns of this type read their row from slotList by index, so the grid's row count has to
   * stay equal to the list size.
   */
  protected class TimeSlotColumn extends Column {
    
    protected TimeSlotColumn(String name, String width) {
      super(name, width);
    }
    
    protected TimeSlot slotAt(int row) {
      return slotList.get(row);
    }
  }
  
  protected TimeSlotColumn nameColumn = new TimeSlotColumn("名称", null) {
    @Override
    public String getText(int row) {
      return slotAt(row).tsl_name;
    }
  };

  private static class TimeSlotPanelFactory extends AbstractPanelDialog<TimeSlotPanel> {
    public TimeSlotPanelFactory(Control control) {
      super(control, "時間帯", new TimeSlotPanel());
    }

    /**
     * This hook is where the up/down order reaches the store, through write.
     */
    @Override protected void saveInput() {
      panel.write();
    }
  }

  public static void open(Control control, Session session) {
    if (!AccessChecker.lockTable(control, session, TimeSlot.class)) return;
    new TimeSlotPanelFactory(control).open(session);
  }
}
