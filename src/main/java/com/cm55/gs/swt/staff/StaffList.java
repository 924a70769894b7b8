/*
 * Lists staff members in a grid with buttons to add, edit and remove them. initialize takes the
 * Staff store from the panel's session, routes grid selection to staffSelection, and defines
 * columns that read the staffRows array. reset reloads that array and clears the selection. Adding
 * picks a person through a search dialog and creates an active staff record; editing opens a
 * dialog by id; removing deletes after confirmation. Edit and remove act on the selected row and
 * return early when none is selected.
 */
package com.cm55.gs.swt.staff;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.person.PersonSearch.PersonSearchDialog;
import com.cm55.gs.swt.staff.StaffEditPanel.StaffEditDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * スタッフリスト
 */
public class StaffList extends BasePanel
{
  private static final Logger log = LoggerFactory.getLogger(StaffList.class);

  /**
   * Dialog titled スタッフ一覧 wrapping a new StaffList panel.
   */
  public static class StaffListWindow extends BasePanel.AbstractPanelDialog<StaffList> 
  {
    public StaffListWindow(Control parentControl) {
      super(parentControl, "スタッフ一覧", new StaffList());
    }
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/StaffList.html");
  }

  /**
   * Set in initialize from the session and used by reset and newStaff, so neither may run before
   * initialize.
   */
  private Staff.StaffStore staffDao;

  /**
   * Bound by the names in the constructor's layout; editButton and deleteButton are enabled only
   * while a row is selected.
   */
  @Bound public Grid staffGrid;
  @Bound public Button editButton;
  @Bound public Button deleteButton;

  public StaffList() {
    // The event names newStaff, editStaff and deleteStaff match the handler methods below.
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null,
      new FieldItem("staffGrid", Grid.class),
      new ItemContainer.ButtonRowItem(
        new ItemList(new Item[] {
          new ButtonItem(null, "新規", "newStaff"),
          new ButtonItem("editButton", "編集", "editStaff"),
          new ButtonItem("deleteButton", "除去", "deleteStaff")
        })
      )
    ));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void initialize() {

    staffDao = session.getStore(Staff.class);
    staffGrid.setRowSelect(true);
    // Selection events are routed by method name to staffSelection.
    staffGrid.addListener(GridEvents.GridSelectionEvent.class, this, "staffSelection");
    staffGrid.setColumns(new Column[] {
      new TextColumn("ｱｸﾃｨﾌﾞ", "ｱｸﾃｨﾌﾞ**") {
        @Override protected String getText(int row) {
          // Active staff show ○; inactive staff show an empty cell.
          return staffRows[row].stf_active ? "○" : "";
        }
      },
      new Column("名前", null) {
        @Override protected String getText(int row) {
          // Name and reading come from each row's linked person record.
          return staffRows[row].getPerson().psn_name;
        }
      },
      new Column("よみ", null) {
        @Override protected String getText(int row) {
          return staffRows[row].getPerson().psn_yomi;
        }
      },
      
    });
    
    Person.PersonStore personDao = session.getStore(Person.class);
    // Rows are loaded only after the columns exist, since the columns read staffRows by index.
    reset();    
  }
  
  /**
   * Grid row i always shows staffRows[i].
   */
  private Staff []staffRows;
  protected void reset() {
    // Selects staff ids; the outer join keeps staff without a matching person. Rows are ordered by
    // stf_active descending, then by psn_yomi.
    staffRows = staffDao.getRecordsBySql((ProgressInfo) null, "select STF.f_id from gs_staff STF left outer join br_person PSN on stf_person_id=PSN.f_id  order by stf_active desc, psn_yomi");
    staffGrid.setRowCount(staffRows.length);
    // Selection is cleared and both buttons are disabled, because old row indices no longer match
    // the reloaded array.
    staffGrid.setSelection(-1, -1);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  private final void doNothing() {
  }
  
  /**
   * A negative row means nothing is selected, which disables both buttons.
   */
  @EventHandler public void staffSelection(GridEvents.GridSelectionEvent e) {
    editButton.setEnabled(e.row >= 0);
    deleteButton.setEnabled(e.row >= 0);        
  }

  @EventHandler public void newStaff(SelectionEvent e) {        
    // A null result means the search dialog closed without a person being chosen.
    Person person  = new PersonSearchDialog(getShell()).open(session);
    if (person == null) return;
    
    // A person can be staff only once: an existing record for this person id ends with an error.
    Staff staff = staffDao.findByPersonId(person.f_id);
    if (staff != null) {
      MessageDialogs.showError(
        getShell(), 
        person.psn_name+" さんは既にスタッフです"
      );
      return;
    }
    
    boolean yes = MessageDialogs.askConfirm(
        getShell(), 
        person.psn_name+" さんをスタッフに加えますか？"
      );
    if (!yes)  return;
    
    // New staff start active and linked to the chosen person; reset then reloads the list so the
    // new row appears in sorted position.
    staff = staffDao.create();
    staff.stf_active = true;
    staff.stf_person_id = person.f_id;
    staff.insert(null);
    reset();
  }

  @EventHandler public void editStaff(SelectionEvent e) {        
    int row = staffGrid.getSelectedRow();
    if (row < 0) return;
    Staff staff = staffRows[row];
    // Only this row is redrawn after editing; the list is not reloaded, so ordering is not
    // recomputed.
    new StaffEditDialog(getShell()).edit(session, staff.f_id);
    staffGrid.invalidateRow(row);
  }
  
  @EventHandler public void deleteStaff(SelectionEvent e) {
    int row = staffGrid.getSelectedRow();
    if (row < 0) return;
    Staff staff = staffRows[row];
    boolean yes = MessageDialogs.askConfirm(
      getShell(),
      staff.getName()+" さんをスタッフから除去しますか？\n\n"+
        "※データの状態によっては除去できないことがあります\n"+
        "※"+staff.getName()+" さんの個人情報は削除されません\n"
    );
    if (!yes) return;
    // On success the list is reloaded; if delete throws, an error is shown and the list and
    // selection stay as they were.
    try {
      staff.delete(null);
      MessageDialogs.showInfo((Control) getShell(), "除去しました");
      reset();
    } catch (Exception e2) {
      MessageDialogs.showError(getShell(), "除去できません");
    }
  }
  
}
