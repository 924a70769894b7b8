/*
 * Lists goods groups in one grid and the goods belonging to the selected group in a second, with
 * buttons to create, rename, delete and print groups and to add or remove member goods. A
 * GroupSlots object built in initialize holds the ordered groups with their members. Both grids
 * read their cells from it by row, and selectedGroup tracks the slot whose members are shown.
 * groupGridSelection is the common refresh point: sorting, creating and deleting call it directly
 * with a null event to bring the button states and the member grid back in line with the group
 * grid's selected row. Edits to existing groups and goods first take record locks through
 * AccessChecker, and new or renamed group records are saved with insert or write before the grids
 * are refreshed.
 */
package com.cm55.gs.swt.goods.group;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.goodslist.GroupSlots;
import com.cm55.gs.bl.goodslist.GroupSlots.GroupSlot;
import com.cm55.gs.bl.goodslist.GroupSlots.SortMode;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.GoodsGroup.GoodsGroupStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsPicker.GoodsPickerDialog;
import com.cm55.gs.swt.goods.group.GroupEditPanel.GroupEditDialog;
import com.cm55.gs.swt.goods.group.GroupEditPanel.GroupValue;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品グループのリスト。
 */
public class GroupListPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(GroupListPanel.class);

  @Bound
  public RadioGroup sortRadios;
  @Bound
  public Grid groupGrid;
  @Bound
  public Grid memberGrid;
  /**
   * Not bound like the other controls. The constructor creates it, adds it as a child and places
   * its panel item under the member grid.
   */
  protected GoodsInfoButton infoButton;
  @Bound
  public Button editGroupButton;
  @Bound
  public Button deleteGroupButton;
  @Bound
  public Button addGoodsButton;
  @Bound
  public Button removeGoodsButton;

  private GroupSlots groupSlots;
  /**
   * Null while no group row is selected. The member grid's cell getters then return 0 or an empty
   * string instead of reading a slot.
   */
  private GroupSlot selectedGroup;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/Group.html");
  }


  public GroupListPanel() {

    // The assignment sits inside addChildren so that the same button is both a registered child
    // and the source of the layout item used below.
    addChildren(infoButton = new GoodsInfoButton());

    Item groupSection = new LabeledItem(null, "グループ",
        new ColumnLayout(
          new RadioOptions("sortRadios", SortMode.descriptions, "sortSelection"),
          new FieldItem("groupGrid", Grid.class),
          new CompositeItemBuilder(new ButtonItem(null, "印刷", "printGroups"), null,
            new ItemGroup(
              new Item[] { new ButtonItem(null, "新規(商品指定)", "newGroupFromGoods"),
                  new ButtonItem(null, "新規(商品無し)", "newGroupEmpty"),
                  new ButtonItem("editGroupButton", "名称編集", "editGroup"),
                  new ButtonItem("deleteGroupButton", "削除", "deleteGroup") }))));

    Item memberSection =
        new LabeledItem(null, "メンバー",
            new ColumnLayout(null, new FieldItem("memberGrid", Grid.class),
                new CompositeItemBuilder(
                  infoButton.getPanelItem(), null,
                  new ItemGroup(
                    new Item[] { new ButtonItem("addGoodsButton", "商品追加(&A)", "addGoods"),
                      new ButtonItem("removeGoodsButton", "商品除去(&R)", "removeGoods"), }))));

    // The group and member sections are given equal shares, 50 each.
    Item g = new GridItem(new Item[] { groupSection, memberSection }, new int[] { 50, 50 });
    panelItem = new FormItem(this, g);
  }

  @Override
  protected void initialize() {

    groupSlots = new GroupSlots(session);
    // sortSelection maps the radio index back through SortMode.values(), so radio positions follow
    // the enum order.
    sortRadios.select(groupSlots.getSortType().ordinal());

    groupGrid.setColumns(new Column[] {

        new RightTextColumn("コード", "12345678") {
          @Override
          protected String getText(int row) {
            return "" + groupSlots.getSlot(row).getGroup().ggr_code;
          }
        },

        new Column("グループ名", null) {
          @Override
          protected String getText(int row) {
            return groupSlots.getSlot(row).getGroup().ggr_name;
          }
        },

        new Column("よみ", null) {
          @Override
          protected String getText(int row) {
            return groupSlots.getSlot(row).getGroup().ggr_yomi;
          }
        },

        new NumberColumn("ﾒﾝﾊﾞｰ数", "012345678") {
          @Override
          protected Number getNumber(int row) {
            return groupSlots.getSlot(row).getGoodsCount();
          }
        },

    });
    memberGrid.setColumns(new Column[] {

        new NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            if (selectedGroup == null)
              return 0;
            return selectedGroup.getGoods(row).gds_code;
          }
        },

        new Column("商品名", null) {
          @Override
          protected String getText(int row) {
            if (selectedGroup == null)
              return "";
            return selectedGroup.getGoods(row).getName();
          }
        },

        new Column("メーカー", "メーカーメーカーメーカー") {
          @Override
          protected String getText(int row) {
            if (selectedGroup == null)
              return "";
            return selectedGroup.getGoods(row).getMakerName();
          }
        }

    });

    groupGrid.addListener(GridSelectionEvent.class, this, "groupGridSelection");
    memberGrid.addListener(GridSelectionEvent.class, this, "memberGridSelection");

    // All four stay disabled until a group row is selected; groupGridSelection turns them on.
    addGoodsButton.setEnabled(false);
    removeGoodsButton.setEnabled(false);
    editGroupButton.setEnabled(false);
    deleteGroupButton.setEnabled(false);

    groupGrid.setRowCount(groupSlots.size());
    groupGrid.setRowSelect(true);
    memberGrid.setRowSelect(true);
    
  }

  @EventHandler
  public void sortSelection(SelectionEvent e) {
    // After re-sorting, the grid keeps the same selected row number. groupGridSelection then
    // reloads the members of whichever group now sits at that row.
    groupSlots.setSortType(SortMode.values()[sortRadios.getSelectionIndex()]);
    groupGrid.redraw();
    groupGridSelection(null);
  }

  @EventHandler
  public void printGroups(SelectionEvent e) {
    Table2 table = new Table2();
    table.setTitle("グループリスト");
    table.setColumns(new com.cm55.gs.print.Column[] {
      new com.cm55.gs.print.Column("コード", 5, 2),
      new com.cm55.gs.print.Column("名称", -50, 0),
      new com.cm55.gs.print.Column("よみ", -50, 2)
    });
    // Printed rows follow the current sort order of groupSlots.
    for (int i = 0; i < groupSlots.size(); i++) {
      Row row = table.addRow();
      GroupSlot gs = groupSlots.getSlot(i);
      row.addTextCell(gs.getGroup().ggr_code + "");
      row.addTextCell(gs.getGroup().ggr_name);
      row.addTextCell(gs.getGroup().ggr_yomi);
    }
    PrintDialogs.printTables(getShell(), "", new Table2[] { table });
  }
  
  /** グループが選択された */
  @EventHandler
  public void groupGridSelection(GridSelectionEvent e) {
    // Negative when no group row is selected, which disables the buttons and clears the member
    // grid below.
    int row = groupGrid.getSelectedRow();
    if (log.isTraceEnabled())
      log.trace("groupGridSelection " + row);

    editGroupButton.setEnabled(row >= 0);
    deleteGroupButton.setEnabled(row >= 0);
    addGoodsButton.setEnabled(row >= 0);
    // Stays off until a member row is chosen, since showMembers leaves no member selected.
    removeGoodsButton.setEnabled(false);
    
    showMembers((row < 0) ? null : groupSlots.getSlot(row));

  }

  private void showMembers(GroupSlot group) {
    selectedGroup = group;
    if (group == null) {
      memberGrid.setRowCount(0);
    } else {
      memberGrid.setRowCount(selectedGroup.getGoodsCount());
      // A selection of -1 leaves no member row selected, which keeps the remove button off.
      memberGrid.setSelection(-1, 0);
    }
  }

  /** 商品からグループを新規作成する */
  @EventHandler
  public void newGroupFromGoods(SelectionEvent e) {
    if (log.isTraceEnabled())
      log.trace("newGroupFromGoods");

    // メンバーとなる商品をピックアップさせる
    Goods goods = new GoodsPickerDialog(getShell()).execute(session);
    if (goods == null)
      return;

    // This is only a warning: creation continues, and the goods is handed to addGoods below, whose
    // error text is shown if it refuses.
    if (goods.gds_goods_group_id != null) {
      GoodsGroup group = (GoodsGroup) session.getById(goods.gds_goods_group_id);
      MessageDialogs.showWarning(getShell(), "既にこの商品をメンバーとするグループ「" + group.ggr_name
          + "」が存在します。");
    }

    // 商品名＋よみ
    GroupValue attr = new GroupEditDialog(getShell())
        .edit(session, new GroupValue(goods.gds_name, goods.gds_yomi));
    if (attr == null)
      return;

    // 新グループ
    GoodsGroupStore gs = (GoodsGroupStore) session.getStore(GoodsGroup.class);
    GoodsGroup group = gs.create();
    // The new group's code comes from the store's getCode before the record is inserted.
    group.ggr_code = gs.getCode();
    group.ggr_name = attr.name;
    group.ggr_yomi = attr.yomi;
    group.insert(null);

    // addGroup returns the row the new group takes in the current order, which is then used to
    // select it.
    int row = groupSlots.addGroup(group);

    // 新規グループを選択表示させる
    groupGrid.setRowCount(groupSlots.size());
    groupGrid.setSelection(row, 0);
    // Set here so that addGoods goes to the new slot. The following groupGridSelection then
    // reloads the member grid with the updated count.
    selectedGroup = groupSlots.getSlot(row);

    // Any error is shown only after the refresh, so the grids already reflect whatever addGoods
    // managed to do.
    String error = selectedGroup.addGoods(goods);
    groupGridSelection(null);
    if (error != null)
      MessageDialogs.showWarning(getShell(), error);
    
  }

  /** 商品指定無しで、新規グループを作成する */
  @EventHandler
  public void newGroupEmpty(SelectionEvent e) {
    if (log.isTraceEnabled())
      log.trace("newGroupEmpty");
    // Passing null opens the dialog with empty name and reading fields.
    GroupValue attr = new GroupEditDialog(getShell()).edit(session, null);
    if (attr == null)
      return;

    // 新グループ
    GoodsGroupStore gs = (GoodsGroupStore) session.getStore(GoodsGroup.class);
    GoodsGroup group = gs.create();
    group.ggr_code = gs.getCode();
    group.ggr_name = attr.name;
    group.ggr_yomi = attr.yomi;
    group.insert(null);

    int row = groupSlots.addGroup(group);

    // 新規グループを選択表示させる
    groupGrid.setRowCount(groupSlots.size());
    groupGrid.setSelection(row, 0);
    groupGridSelection(null);
  }

  @EventHandler
  public void editGroup(SelectionEvent e) {

    if (log.isTraceEnabled())
      log.trace("editGroup");

    if (selectedGroup == null)
      return;
    GoodsGroup group = selectedGroup.getGroup();

    // ロック取得
    if (!AccessChecker.lockRecord(getShell(), group))
      return;

    // 入力
    GroupValue attr =
        new GroupValue(group.ggr_name, group.ggr_yomi) ;
    // A null result means the dialog was cancelled or the name was left blank. In that case the
    // record stays unchanged.
    attr = new GroupEditDialog(getShell()).edit(session, attr);
    if (attr == null)
      return;

    group.ggr_name = attr.name;
    group.ggr_yomi = attr.yomi;
    group.write(null);
    // Only the cells are redrawn. groupSlots is not asked to re-sort after the rename.
    groupGrid.redraw();
  }

  @EventHandler
  public void deleteGroup(SelectionEvent e) {

    if (log.isTraceEnabled())
      log.trace("deleteGroup");

    // The row is read from the grid, while the group comes from selectedGroup. groupGridSelection
    // keeps the two in step.
    int row = groupGrid.getSelectedRow();
    if (row < 0)
      return;

    // グループとメンバー商品のロックを取得
    Set<Long> lockingIds = new HashSet<>();
    // Every member goods is locked along with the group, because deleting the group changes each
    // member to having no group.
    GoodsGroup group = selectedGroup.getGroup();
    lockingIds.add(group.f_id);
    lockingIds.addAll(selectedGroup.getGoodsIds());
    if (!AccessChecker.lockRecordIds(getShell(), session, lockingIds))
      return;
    
    String message = "この商品グループを削除してよろしいですか？";
    // For example, with 3 members the question gains a line reporting 3 goods that will lose their
    // group.
    if (selectedGroup.getGoodsCount() > 0) {
      message +=
          "\n\n" + "このグループにはメンバー商品が " + selectedGroup.getGoodsCount() + " 個あります。\n" + "これらの商品はグループ無し状態になります。";
    }

    boolean yes = MessageDialogs.askConfirm(getShell(), message);
    if (!yes)
      return;

    // Returns an error message, or null when the group was removed.
    String error = groupSlots.removeGroup(row);
    if (error != null) {
      MessageDialogs.showWarning(getShell(), "削除できませんでした\n" + error);
      return;
    }

    groupGrid.setRowCount(groupSlots.size());

    // For example, deleting row 4 of 5 leaves 4 rows, so row 3 is selected. If the list becomes
    // empty, row drops to -1 and nothing is selected.
    if (row >= groupSlots.size())
      row--;
    groupGrid.setSelection(row, 0);

    // 選択イベントもどきを注入する
    groupGridSelection(null);
  }

  @EventHandler
  public void addGoods(SelectionEvent e) {
    if (log.isTraceEnabled())
      log.trace("editParent");

    if (selectedGroup == null)
      return;
    // Both the selected slot and a valid grid row are needed, because the row is used later to
    // refresh that group's member count.
    int row = groupGrid.getSelectedRow();
    if (row < 0)
      return;

    // 商品を取得
    Goods goods = new GoodsPickerDialog(getShell()).execute(session);
    if (goods == null)
      return;

    // 既にグループに属していた
    if (goods.gds_goods_group_id != null) {

      // 既にこのグループの商品だった
      if (goods.gds_goods_group_id.equals(selectedGroup.getGroup().f_id)) {
        MessageDialogs.showWarning(getShell(), "既にこの商品はこのグループのメンバーです");
        return;
      }
      // The other group is loaded only so its name can appear in the confirmation.
      GoodsGroup group = (GoodsGroup) session.getById(goods.gds_goods_group_id);
      boolean yes = MessageDialogs.askConfirm(getShell(),
          "既にこの商品は他のグループ「" + group.ggr_name + "」のメンバーです\n" + "グループを変更しますか？");
      if (!yes)
        return;
    }

    // 商品ロック取得
    if (!AccessChecker.lockRecord(getShell(), goods))
      return;

    // 商品を加える
    String error = selectedGroup.addGoods(goods);
    // A non-null result is the reason addGoods refused. The grids are left untouched in that case.
    if (error != null) {
      MessageDialogs.showWarning(getShell(), error);
      return;
    }

    // Redraws this group's row so its member count cell shows the new number.
    groupGrid.invalidateRow(row);
    memberGrid.setRowCount(selectedGroup.getGoodsCount());
    // Selects the last member row after the grid grows.
    memberGrid.setSelection(selectedGroup.getGoodsCount() - 1, 0);

  }

  /** 商品が選択された */
  @EventHandler
  public void memberGridSelection(GridSelectionEvent e) {
    // A negative row means the member selection was cleared, which disables the remove button.
    removeGoodsButton.setEnabled(e.row >= 0);
    if (e.row < 0)
      return;
    Goods.GoodsStore gs = (Goods.GoodsStore) session.getStore(Goods.class);
    gs.select(null, selectedGroup.getGoods(e.row));
  }

  /** 商品を除去 */
  @EventHandler
  public void removeGoods(SelectionEvent e) {

    if (selectedGroup == null)
      return;
    int row = memberGrid.getSelectedRow();
    if (row < 0)
      return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "この商品をグループから除去しますか？");
    if (!yes)
      return;

    // Returns an error message, or null when the goods was removed from the group.
    String error = selectedGroup.removeGoods(row);
    if (error != null) {
      MessageDialogs.showWarning(getShell(), error);
      return;
    }

    // Redraws the group grid so its member count column reflects the removal.
    groupGrid.redraw();
    memberGrid.setRowCount(selectedGroup.getGoodsCount());

    // Uses the same clamping as deleteGroup: removing the last of 3 members (row 2) selects row 1.
    if (row >= selectedGroup.getGoodsCount())
      row--;
    memberGrid.setSelection(row, 0);
  }

  /**
   * Opens this list panel inside a dialog titled for the goods group list.
   */
  public static class Launcher extends BasePanel.AbstractPanelDialog<GroupListPanel> {

    public Launcher(Control parentControl) {
      super(parentControl, "商品グループリスト", new GroupListPanel());
    }
  }
}
