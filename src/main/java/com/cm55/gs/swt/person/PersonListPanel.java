/*
 * Shows every person in a table dialog and drives adding, editing, deleting, group conversion and
 * search from it. setupTable must be called before anything else. It stores the session, builds
 * the person query, subscribes to person selection changes, and passes a grid model of deleted
 * date, name, reading, age, address and phone columns to showTable. Every action that changes the
 * set of rows re-runs the query through reset. updateButtons records the selected row that
 * personToGroup later reads. Person selections broadcast elsewhere move this table's cursor to the
 * matching row.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.person.GroupSplitter;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeColumn.DateColumn;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.person.PersonHouseholdEditor.PersonHouseholdDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Dialog;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.ItemContainer.TopCenterAlign;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 個人リストパネル
 *
 */
public class PersonListPanel extends com.cm55.gs.swt.listdialog.TableDialog {

  private static Log log = LogFactory.getLog(PersonListPanel.class);

  @Bound public Button personToGroupButton;
  @Bound public Button searchButton;

  /**
   * Last row passed to updateButtons, negative when nothing is selected; personToGroup reads it
   * and depends on its button being disabled whenever this is negative.
   */
  protected int selectedRow;

  public PersonListPanel(Control parentControl) {
    super(parentControl, "個人リスト");
    // No row is selected yet, so group conversion stays unavailable until updateButtons reports a
    // row.
    personToGroupButton.setEnabled(false);
    getShell().setSize(300, 200);
  }

  protected Person.PersonSchema personQuery;

  public void setupTable(Session session) {
    this.session = session;
    personQuery = new Person.PersonSchema(session);
    // reset dereferences personQuery, so it must run after the query object is created on the line
    // above.
    reset();
    tableDataGrid.setFocusOnEnter(true);
    com.cm55.gs.db.br.Person.PersonStore personStore =
      (Person.PersonStore)session.getRelated(com.cm55.gs.db.br.Person.class);

    // The listener is registered by method name, so this string must keep matching the
    // personSelected handler below.
    personStore.addListener(SelectionChange.class, this, "personSelected");

    TradeGridModel g = new TradeGridModel(personQuery,
      new TradeColumn[] {
        new DateColumn("抹消日", personQuery.query, "psn_deleted_date"),
        new NameColumn("名前", personQuery.query, "psn_name"),
        new NameColumn("よみ", personQuery.query, "psn_yomi"),
        new TradeColumn("年齢", personQuery.query, 2) {
          @Override
          public String format(int row) {
            // Blank when no birth day is recorded, otherwise the number of completed years from
            // the birth day to the current date.
            Person person = (Person)getRecord(row);
            if (person.psn_birth_day == null) return "";
            return person.psn_birth_day.completeYearsUntil(new EDate()) + "";
          }
        },
        new NameColumn("住所１", personQuery.branchTable, "loc_address1"),
        new NameColumn("住所２", personQuery.branchTable, "loc_address2"),
        new TradeColumn("電話", personQuery.branchTable) {
          @Override
          public String format(int row) {
            // This column reads branchTable, so its row record is a Location; a location without a
            // phone shows blank.
            Location loc = (Location)getRecord(row);
            Phone phone = loc.getPhone();
            if (phone != null) return phone.phn_number;
            return "";
          }
        },
      });

    // One sample string per column, in the same order as the model's columns; the two address
    // columns get null.
    super.showTable(g, new String[] {"1111/11/11**", "名前名前名前名前名前", "名前名前名前名前名前",
      "******", null, null, "123-4567-5645**"});
  }

  protected void reset() {
    // Sorting by reading, then name, then id keeps the row order fixed even when people share a
    // reading and name.
    personQuery.setSql("select f_id from br_person order by psn_yomi,psn_name,f_id");
  }

  @Override
  @EventHandler
  public void newRecord(SelectionEvent e) {
    // A null id asks the dialog for a new person; reset re-runs the query so the new row appears
    // in its sorted place.
    new PersonHouseholdDialog(getShell(), true).editPerson(session, null);
    reset();
  }

  @Override
  @EventHandler
  public void editRecord(SelectionEvent e)  {
    int row = tableDataGrid.getSelectedRow();
    // Without a selected row there is nothing to edit.
    if (row < 0) return;
    Person person = personQuery.query.getRecord(row);
    new PersonHouseholdDialog(getShell(), true).editPerson(session, person.f_id);
    // Only repaints the grid; the query is not re-run, so row order stays as it was.
    tableDataGrid.redraw();
  }

  @Override
  public Item createButtons() {
    // Each ButtonItem's first argument matches a @Bound field of this class and its third names
    // the handler method called on press.
    return
      new FormItem(this,
        new TopCenterAlign(
          new ItemList(new Item[] {
              new ButtonItem("personToGroupButton","ｸﾞﾙｰﾌﾟ変換(&A)", "personToGroup"),
              new ButtonItem("searchButton", "検索(&S)", "search")
              })
          )
        );
  }



  @EventHandler
  @Override
  public void deleteRecord(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("deleteRecord");

    // 選択されたレコードを取得する
    int row = tableDataGrid.getSelectedRow();
    // Without a selected row there is nothing to delete.
    if (row < 0) return;
    Person person = personQuery.query.getRecord(row);

    // 確認を行う
    boolean yes = MessageDialogs.askConfirm(getShell(),
      person.psn_name + " さんを削除して良いのですか？\n" +
      "※既に使用されている場合は削除できません。");
    if (!yes) return;
    // The customers tied to the person and then the person itself are deleted and committed
    // together; any DbException rolls both back, shows a warning and leaves the table as it was.
    Transaction savept = session.setSavePoint();
    try {
      Customer.CustomerStore customerStore = (Customer.CustomerStore)session.getRelated(Customer.class);
      customerStore.deleteForPerson(person.f_id);
      person.delete(null);
      savept.commit();
      reset();
    } catch(DbException ex) {
      savept.rollback();
      MessageDialogs.showWarning(getShell(), "削除できませんでした");
    }
  }

  @Override
  protected void updateButtons(int row) {
    selectedRow = row;
    // The row is recorded before the base class updates its own buttons.
    super.updateButtons(row);

    personToGroupButton.setEnabled(row >= 0);
  }

  @EventHandler
  public void personToGroup(SelectionEvent e) {

    Person person = personQuery.query.getRecord(selectedRow);
    Household household = person.getHousehold();

    // A null result means the dialog was cancelled; otherwise the splitter describes the
    // conversion, which is confirmed with its own message before createGroup runs.
    GroupSplitter ptg = new GroupSplitterDialog(getShell()).open(session, household);
    if (ptg == null) return;

    boolean yes = MessageDialogs.askConfirm(getShell(), ptg.buildMessage());
    if (!yes) return;

    // The wait cursor is disposed in finally, so it is restored even if createGroup throws; the
    // list is reset only when it succeeds.
    WaitCursor wc = new WaitCursor(getShell());
    try {
      ptg.createGroup();
    } finally {
      wc.dispose();
    }

    reset();
  }

  protected PersonSearch.PersonSearchComposite searchDialog;

  @EventHandler
  public void search(SelectionEvent e) {

    // Only one search popup is open at a time; searchDialogClosed clears the field so the next
    // press can open another.
    if (searchDialog != null) return;
    searchDialog = new PersonSearch.PersonSearchComposite(searchButton);

    searchDialog.addListener(Dialog.ClosedEvent.class,this, "searchDialogClosed");
    searchDialog.open(session);
  }

  @EventHandler
  protected void searchDialogClosed() {
    searchDialog = null;
  }

  @EventHandler
  protected void personSelected(SelectionChange<Person> e) {
    // A change that is not exactly one person clears the table selection.
    if (!e.isUnique()) {
      tableDataGrid.setSelection(-1, -1);
      getShell().setFocus();
      return;
    }
    // Linear scan of the current query's ids for the selected person's row; if the person is not
    // listed, the selection is left unchanged.
    Long[] idArray = personQuery.getIds();
    for (int i = 0; i < idArray.length; i++) {
      if (!idArray[i].equals(e.loadUnique().getId())) continue;
      tableDataGrid.setSelection(i, 0);
      getShell().setFocus();
      return;
    }
  }
}
