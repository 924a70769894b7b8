/*
 * Lists the members of one household (persons in psn_order) and reports the clicked member as a
 * MemberSelection. ReadOnlyMemberPanel only shows them; EditableMemberPanel can also add a person
 * found by the person search, and save writes every listed member into the household in the
 * order shown.
 */
package com.cm55.gs.swt.household.member;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.person.PersonSearch.PersonSearchDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * editMode true adds an add button; the subclasses fix that choice.
 */
public class HouseholdMemberPanel extends AbstractEditor<Household> {

  @Bound
  public Grid memberGrid;
  protected ArrayList<Person> memberList = new ArrayList<>();

  @Bound
  public Button addButton;

  public HouseholdMemberPanel(boolean editMode) {
    super(Household.class, editMode);
    // Stays null when read-only, so the column layout gets no button row.
    Item buttonsItem = null;
    if (editMode) {
      buttonsItem = new ItemContainer.ActionItem(new ItemGroup(new Item[] {
        new ButtonItem("addButton", "追加", "addMember")}));
    }
    panelItem = new FormItem(this, new ColumnLayout(null,
      new FieldItem("memberGrid", Grid.class),
      buttonsItem));
  }

  @Override
  protected void initialize() {
    memberGrid.setRowSelect(true);
    // The columns read memberList by row index, so each change to the list is followed by a new
    // row count.
    memberGrid.setRowCount(memberList.size());
    memberGrid.setColumns(
      new Column("名前", null) {
        @Override
        public String getText(int row) {
          return memberList.get(row).psn_name;
        }
      },
      new Column("フリガナ", null) {
        @Override
        public String getText(int row) {
          return memberList.get(row).psn_yomi;
        }
      }
    );
    memberGrid.addListener(GridSelectionEvent.class, this, "memberSelection");
  }

  @Override
  protected void showRecord() {
    if (record == null) {
      memberList = new ArrayList<>();
    } else {
      // Copied into an ArrayList because the list from Arrays.asList has a fixed size and
      // addMember must be able to append to it.
      memberList = new ArrayList<>(Arrays.asList(record.getMembers()));
    }
    memberGrid.setRowCount(memberList.size());
    // Each newly shown record starts with nothing selected.
    memberGrid.setSelection(-1, -1);
  }

  /** 表示中の構成員数 */
  public int getMemberCount() {
    return memberList.size();
  }

  @EventHandler
  public void memberSelection(GridSelectionEvent event) {
    Person person = null;
    // A negative row means the selection was cleared, and the event carries a null member.
    if (event.row >= 0) person = memberList.get(event.row);
    dispatch(new MemberSelection(person));
  }

  /** 構成員の選択。選択解除ではmemberがnull */
  public static class MemberSelection {
    public final Person member;

    private MemberSelection(Person member) {
      this.member = member;
    }
  }

  public static class EditableMemberPanel extends HouseholdMemberPanel {

    public EditableMemberPanel() {
      super(true);
    }

    @EventHandler
    public void addMember(SelectionEvent event) {
      Person person = new PersonSearchDialog(getShell()).execute(session);
      // A cancelled search returns null and adds nothing.
      if (person == null) return;
      for (Person member: memberList) {
        // A person already listed, compared by f_id, is reported and not added again.
        if (person.f_id.equals(member.f_id)) {
          MessageDialogs.showInfo(getShell(), "既に指定されています");
          return;
        }
      }
      memberList.add(person);
      memberGrid.setRowCount(memberList.size());
      // Selects the newly appended person, the last row.
      memberGrid.setSelection(memberList.size() - 1, 0);
    }

    /** 表示順に、構成員の世帯と順序を書き込む */
    @Override
    public EditorResult save() {
      // Each listed person is written with this household and its row index as order; e.g. the
      // third row gets psn_order 2.
      for (int i = 0; i < memberList.size(); i++) {
        Person person = memberList.get(i);
        person.psn_household_id = record.f_id;
        person.psn_order = (short)i;
        person.write(this);
      }
      // The result carries the household's id, not any person's.
      return new SaveResult(record.f_id);
    }
  }

  public static class ReadOnlyMemberPanel extends HouseholdMemberPanel {

    public ReadOnlyMemberPanel() {
      super(false);
    }
  }
}
