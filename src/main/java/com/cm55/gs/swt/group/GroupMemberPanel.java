/*
 * Shows the members of a Group2 record in a grid with title, customer code and name columns, and
 * in edit mode adds add, title and remove buttons. showRecord copies the record's members into
 * memberList, which backs every grid column and is the list the button handlers change together
 * with the grid row count. Selecting a row dispatches a SelectedPerson carrying that member's
 * Person, or null when no row is selected. EditableMemberPanel and ReadOnlyMemberPanel only fix
 * the edit mode; the add, title and remove handlers write to the database straight away.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.GroupMember.GroupMemberStore;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.OrmException;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.person.PersonSearch.PersonSearchDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class GroupMemberPanel extends AbstractEditor<Group2> {

  private static final Log log = LogFactory.getLog(GroupMemberPanel.class);

  @Bound
  public Grid memberGrid;
  /**
   * Row i of memberGrid shows memberList.get(i), so every change to this list must be followed by
   * setRowCount or the grid can read out of range.
   */
  public ArrayList<GroupMember> memberList = new ArrayList<>();

  @Bound
  public Button addButton;

  @Bound
  public Button titleButton;

  @Bound
  public Button removeButton;

  public GroupMemberPanel(boolean editMode) {
    super(Group2.class, editMode);
    // In read-only mode buttonsItem stays null and the layout holds only the grid; every later
    // button access is guarded by editorMode for this reason.
    Item buttonsItem = null;
    if (editorMode) {
      // The third ButtonItem argument matches the names of the @EventHandler methods in
      // EditableMemberPanel.
      buttonsItem = new ItemContainer.ActionItem(new ItemGroup(new Item[] {
        new ButtonItem("addButton", "追加", "addMember"),
        new ButtonItem("titleButton", "肩書", "titleMember"),
        new ButtonItem("removeButton", "除去", "removeMember")}));
    }
    panelItem = new FormItem(this, new ColumnLayout(null,
      new FieldItem("memberGrid", Grid.class),
      buttonsItem));
  }

  @Override
  protected void initialize() {
    memberGrid.setRowSelect(true);
    memberGrid.setRowCount(memberList.size());
    memberGrid.setColumns(new Column[] {

      new Column("肩書", null) {
        @Override
        public String getText(int row) {
          return memberList.get(row).grm_title;
        }

      },

      new NumberColumn("コード", "123456789") {
        @Override
        protected Number getNumber(int row) {
          assert memberList != null;
          GroupMember groupMember = memberList.get(row);
          assert groupMember != null;
          Person person = groupMember.getPerson();
          assert person != null;

          // The code column shows the number of the customer found for the member's person.
          return person.findCustomer().cst_code;
        }
      },

      new Column("名前", null) {
        @Override
        public String getText(int row) {
          GroupMember groupMember = memberList.get(row);
          Person person = groupMember.getPerson();
          return person.psn_name;
        }

      },

    });
    memberGrid.addListener(GridSelectionEvent.class, this, "memberSelection");
  }

  @Override
  protected void showRecord() {
    if (record == null) {
      memberList = new ArrayList<>();
    } else {
      // Wrapping the array view in a new ArrayList lets memberList grow and shrink; the fixed-size
      // Arrays.asList view would reject add and remove.
      memberList = new ArrayList<>(Arrays.asList(record.getMembers()));
    }
    memberGrid.setRowCount(memberList.size());
    // Clears the selection; title and remove stay disabled until memberSelection reports a row.
    memberGrid.setSelection(-1, -1);
    if (editorMode) {
      addButton.setEnabled(true);
      removeButton.setEnabled(false);
      titleButton.setEnabled(false);
    }
  }

  @EventHandler
  public void memberSelection(GridSelectionEvent event) {
    if (editorMode) {
      // A row below zero means the selection was cleared, so the row buttons turn off and a null
      // person is sent.
      removeButton.setEnabled(event.row >= 0);
      titleButton.setEnabled(event.row >= 0);
    }
    Person person = null;
    if (event.row >= 0) person = memberList.get(event.row).getPerson();
    dispatch(new SelectedPerson(person));
  }

  public class SelectedPerson {
    public final Person person;

    private SelectedPerson(Person person) {
      this.person = person;
    }
  }

  public static class EditableMemberPanel extends GroupMemberPanel {

    public EditableMemberPanel() {
      super(true);
    }

    @EventHandler
    public void addMember(SelectionEvent event) {
      Person person = new PersonSearchDialog(getShell()).execute(session);
      // A null person means the search dialog was cancelled.
      if (person == null) return;

      // あるかどうかを確認
      for (GroupMember member: memberList) {
        // Duplicates are found by comparing the chosen person's id with each member's
        // grm_person_id, so the same person is never added twice.
        if (person.f_id.equals(member.grm_person_id)) {
          MessageDialogs.showInfo(getShell(), "既に指定されています");
          return;
        }
      }

      // 肩書の入力
      String title = InputDialogs.showInputWithIme(
        getShell(),
        "肩書の入力",
        "肩書があれば入力してください",
        null, 14 * 3);
      // A cancelled title prompt still adds the member, with an empty title.
      if (title == null) title = "";

      // GroupMemberを作る
      GroupMemberStore memberStore = (GroupMemberStore) session.getStore(GroupMember.class);
      GroupMember newMember;
      try {
        // The member row is created in the database first; on OrmException memberList and the grid
        // are left untouched.
        newMember = memberStore.create(record.f_id, person.f_id, title);
      } catch (OrmException ex) {
        MessageDialogs.showInfo(getShell(), "エラー：おそらく他端末で同様の操作が行われています");
        return;
      }
      memberList.add(newMember);
      memberGrid.setRowCount(memberList.size());
      // Selects the new member, which is the last row: with three existing members it lands at row
      // 3.
      memberGrid.setSelection(memberList.size() - 1, 0);

    }

    @EventHandler
    public void titleMember(SelectionEvent event) {

      int row = memberGrid.getSelectedRow();
      if (row < 0) return;

      GroupMember member = memberList.get(row);
      String title = InputDialogs.showInputWithIme(
        getShell(),
        "肩書の入力",
        "肩書を変更してください",
        member.grm_title, 14 * 3);
      // Cancel leaves the title unchanged, but an empty string is accepted and written.
      if (title == null) return;
      member.grm_title = title;
      // The new title is saved immediately and only this row is redrawn.
      member.write(null);
      memberGrid.invalidateRow(row);
    }

    @EventHandler
    public void removeMember(SelectionEvent event) {

      int row = memberGrid.getSelectedRow();
      if (row < 0) return;

      GroupMember removeMember = memberList.get(row);
      Person person = removeMember.getPerson();
      boolean yes = MessageDialogs.askConfirm(
        getShell(),
        "「" + person.findCustomer().cst_code + "：" + person.psn_name + "」さんをメンバーから除去しますか？\n"
          + "※レコードは削除されません");
      if (!yes) {
        return;
      }

      try {
        // The database delete comes before the list update, so if it fails, the list and the grid
        // still match.
        removeMember.delete(null);
      } catch (DatabaseException ex) {
        MessageDialogs.showInfo(getShell(), "変更できません");
        return;
      }
      memberList.remove(row);
      memberGrid.setRowCount(memberList.size());
      // Keeps the selection in range: removing row 4 of 5 leaves size 4, so row 4 > 3 moves to 3;
      // removing the only member gives row -1.
      if (row > memberList.size() - 1) row--;
      memberGrid.setSelection(row, 0);
    }
  }

  public static class ReadOnlyMemberPanel extends GroupMemberPanel {

    public ReadOnlyMemberPanel() {
      super(false);
    }
  }
}
