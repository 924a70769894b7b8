/*
 * Shows what belongs to an address: a read-only list of household members, or group members next
 * to the group hierarchy, or an empty page when the address has neither. setLocation picks the
 * NotebookWidget page and passes the record to the matching child panels. initialize subscribes to each
 * child's selection event by handler method name. Each handler turns a non-null selection into one
 * SelectedCustomer event for that selection's customer, so callers only need to listen to this
 * panel.
 */
package com.cm55.gs.swt.area;

import com.cm55.grid.NotebookWidget;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.ItemList2;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.FormItem;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.group.GroupMemberPanel;
import com.cm55.gs.swt.group.GroupHierarchyEditor;
import com.cm55.gs.swt.household.member.HouseholdMemberPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 住所に属する世帯・グループを表示するパネル
 */
public class LocationPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(LocationPanel.class);

  /**
   * Bound by the name "pgNote" given to the ItemList2 in the constructor; setLocation switches
   * its pages.
   */
  @Bound
  public NotebookWidget pgNote;

  /** 世帯メンバー選択 */
  protected HouseholdMemberPanel householdSelector;
  /** グループメンバー選択 */
  protected GroupMemberPanel groupMemberSelector;
  /** グループ階層選択 */
  protected GroupHierarchyEditor groupHierSelector;

  // Stack Page
  private static final int PAGE_NONE = 0,  PAGE_HOUSEHOLD = 1, PAGE_GROUP = 2;

  /** 顧客が選択されたときに発生するイベント */
  public class SelectedCustomer {
    public final Customer customer;
    private SelectedCustomer(Customer c) {
      this.customer = c;
    }
  }

  public LocationPanel() {
    addChildren(householdSelector = new HouseholdMemberPanel.ReadOnlyMemberPanel());
    addChildren(groupMemberSelector = new GroupMemberPanel.ReadOnlyMemberPanel());
    addChildren(groupHierSelector = new GroupHierarchyEditor.GroupHierarchyViewMode());

    // The array order defines the page indexes: 0 is the blank label (PAGE_NONE), 1 is the
    // household group (PAGE_HOUSEHOLD), and 2 is the two group panels side by side (PAGE_GROUP).
    // Reordering the array without changing the constants shows the wrong panel.
    Item noteItem =
      new ItemList2("pgNote",
        new Item[] {
          // page0
          new LabelItem(null, ""),
          // page1
          new LabeledItem(null, "世帯構成", householdSelector.getPanelItem()),
          // page2
          new HorizontalLayout(
            new Item[] {
              new LabeledItem(null, "グループメンバー", groupMemberSelector.getPanelItem()),
              new LabeledItem(null, "グループ階層", groupHierSelector.getPanelItem())
            },
            new int[] {50,50})
        }
      );


    panelItem = new FormItem(
      this,
      noteItem
    );

  }

  @Override
  protected void initialize() {
    // Handlers are found by these method name strings, so renaming householdMemberSelection,
    // groupMemberSelection or groupHierSelection means changing the matching string too.
    householdSelector.addListener(HouseholdMemberPanel.MemberSelection.class,this, "householdMemberSelection");
    groupMemberSelector.addListener(GroupMemberPanel.SelectedPerson.class,this, "groupMemberSelection");
    groupHierSelector.addListener(GroupHierarchyEditor.GroupSelection.class,this, "groupHierSelection");
  }

  /** 空操作 */
  private final void doNothing() {}

  /**
   * 住所をセットする。
   */
  public void setLocation(Location location) {

    Household h = null;
    Group2 g = null;
    if (location != null) {
      h = location.getHousehold();
      g = location.getGroup();
    }

    // The code expects at most one of household and group. If both are set while assertions are
    // off, the household branch below wins and the group panels are not updated.
    assert h == null || g == null;

    // Only the panels on the page being shown get a new record. For example, a location with a
    // group leaves householdSelector holding its previous household on the hidden page.
    if (h != null) {
      pgNote.select(PAGE_HOUSEHOLD);
      householdSelector.setRecord(h);
    } else if (g != null) {
      pgNote.select(PAGE_GROUP);
      groupMemberSelector.setRecord(g);
      groupHierSelector.setRecord(g);
    } else {
      pgNote.select(PAGE_NONE);
    }

  }

  @EventHandler
  public void householdMemberSelection(HouseholdMemberPanel.MemberSelection selection) {
    // A cleared selection (null member) fires nothing; only real selections are forwarded as
    // SelectedCustomer.
    if (selection.member == null) return;
    dispatch(new SelectedCustomer(selection.member.findCustomer()));
  }

  @EventHandler
  public void groupMemberSelection(GroupMemberPanel.SelectedPerson selection) {
    if (selection.person == null) return;
    dispatch(new SelectedCustomer(selection.person.findCustomer()));
  }

  @EventHandler
  public void groupHierSelection(GroupHierarchyEditor.GroupSelection selection) {
    if (selection.group == null) return;
    dispatch(new SelectedCustomer(selection.group.getCustomer()));
  }

}
