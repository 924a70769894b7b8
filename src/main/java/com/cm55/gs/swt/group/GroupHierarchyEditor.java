/*
 * Shows a group's parent and its child groups in one form, with a read-only variant and an
 * editable variant chosen by the constructor flag. The constructor builds the layout once,
 * initialize sets up the child grid, and showRecord copies the record's parent and children into
 * the currentParent and childGroups fields, which the grid columns and handlers then read.
 * Selections are re-dispatched as GroupSelection events. In edit mode, a new parent is held in
 * memory until save writes it, but child additions and removals are written to the database at
 * once.
 */
package com.cm55.gs.swt.group;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Item;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.SingleItem;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * グループ階層を編集するエディタ
 */
public abstract class GroupHierarchyEditor extends AbstractEditor<Group2> {

  private static final Log log = LogFactory.getLog(GroupHierarchyEditor.class);

  //// 変数

  @Bound public Label2 parentLabel;

  @Bound public Button selectParentButton;

  @Bound public Button removeParentButton;

  @Bound public Grid childGrid;

  @Bound public Button addChildButton;

  @Bound public Button removeChildButton;

  /**
   * Parent shown in the form; in edit mode it can differ from the record's stored parent until
   * save runs.
   */
  protected Group2 currentParent;

  /**
   * Rows of childGrid in order; the grid reads row i from index i, so row count must be reset
   * after any change to this list.
   */
  protected ArrayList<Group2> childGroups = new ArrayList<>();

  protected boolean editCustomer;

  //// コンストラクタ

  protected GroupHierarchyEditor(boolean editMode) {
    super(Group2.class, editMode);

    // Edit mode offers change and remove buttons for the parent; view mode offers only a select
    // button, so the other mode's buttons never appear in its layout.
    Item changeParentItem = null;
    if (editMode) {
      changeParentItem = new ItemGroup(new Item[] {
        new ButtonItem(null, "親変更", "changeParent"),
        new ButtonItem("removeParentButton", "親除去", "removeParent")
      });
    } else {
      changeParentItem = new ButtonItem("selectParentButton", "選択", "selectParent");
    }

    Item parentItem = new CompositeItemBuilder(null,
      new LabelItem("parentLabel", ""),
      changeParentItem
    );

    Item changeChildItem = null;
    if (editMode) {
      changeChildItem = new ActionItem(
        new ItemGroup(new Item[] {
          new ButtonItem("addChildButton", "子追加", "addChild"),
          new ButtonItem("removeChildButton", "子除去", "removeChild")
        })
      );
    }
    Item childItem = new LabeledItem(null, "子グループ",
      new ColumnLayout(
        null,
        new FieldItem("childGrid", Grid.class),
        changeChildItem)
    );

    Item panelItem = new ColumnLayout(
      new CompositeItemBuilder(
        new LabelItem(null, "親グループ"),
        parentItem,
        null
      ),
      new CompositeItemBuilder(
        new SingleItem(new LabelItem(null, "子グループ")),
        new ColumnLayout(
          null,
          new FieldItem("childGrid", Grid.class),
          changeChildItem
        ),
        null
      ),
      null
    );

    // Stores the built form in the inherited panelItem field, which the base editor presumably
    // uses to create the controls.
    this.panelItem = new FormItem(this, panelItem);
  }

  public void setEditCustomer(boolean editCustomer) {
    this.editCustomer = editCustomer;
  }

  //// イベントハンドラ

  @Override
  protected void initialize() {
    super.initialize();
    // Both columns read childGroups by row index, so every change to that list must be followed by
    // setRowCount.
    childGrid.setColumns(new Column[] {
      // コードカラム
      new NumberColumn("コード","1234567890") {
        @Override
        protected Number getNumber(int row) {
          return childGroups.get(row).getCustomer().cst_code;
        }
      },
      // 名称カラム
      new Column("名称",null) {
        @Override
        protected String getText(int row) {
          return childGroups.get(row).grp_name;
        }
      }
    });
    // Row selection makes a click select the whole row, so the GridSelectionEvent row identifies
    // one child group.
    childGrid.setRowSelect(true);
    childGrid.addListener(GridSelectionEvent.class, this, "childSelection");

  }

  @Override
  protected void showRecord() {
    // 親と子のリストを作成
    if (record == null) {
      currentParent = null;
      // A fresh mutable list is needed because addChild and removeChild change it in place;
      // Arrays.asList alone would be fixed-size.
      childGroups = new ArrayList<>();
    } else {
      currentParent = record.getParent();
      childGroups = new ArrayList<>(Arrays.asList(record.getChildren()));
    }

    if (currentParent != null) {
      parentLabel.setText(
        currentParent.getCustomer().cst_code +
        "：" +
        currentParent.grp_name
      );
    } else {
      parentLabel.setText("");
    }

    // Button fields are null-checked because each mode only lays out some of them.
    if (selectParentButton != null) {
      selectParentButton.setEnabled(currentParent != null);
    }
    if (removeParentButton != null) {
      removeParentButton.setEnabled(currentParent != null);
    }

    // The selection is cleared after resetting rows, so the remove-child button starts disabled
    // until childSelection enables it.
    childGrid.setRowCount(childGroups.size());
    childGrid.setSelection(-1, -1); // いったん選択をクリア

    if (addChildButton != null) {
      addChildButton.setEnabled(record != null);
    }
    if (removeChildButton != null) {
      removeChildButton.setEnabled(false);
    }

  }

  @EventHandler
  public void selectParent(SelectionEvent e) {

    // Does nothing for a new or root group; otherwise it announces the stored parent, not
    // currentParent, as the selected group.
    if (record == null) return;
    if (record.getParent() == null) return;

    childGrid.setSelection(-1, -1); // いったん選択をクリア
    dispatch(new GroupSelection(record.getParent()));
  }

  @EventHandler
  public void childSelection(GridSelectionEvent e) {
    if (log.isTraceEnabled()) {
      log.trace("childSelection " + e.row);
    }

    if (removeChildButton != null) {
      // A negative row means no selection; the event then carries a null group so listeners can
      // clear their view.
      removeChildButton.setEnabled(e.row >= 0);
    }

    Group2 group = null;
    if (e.row >= 0) {
      group = childGroups.get(e.row);
    }
    dispatch(new GroupSelection(group));
  }

  public static class GroupHierarchyViewMode extends GroupHierarchyEditor {
    public GroupHierarchyViewMode() {
      super(false);
    }
  }

  public static class GroupHierarchyEditMode extends GroupHierarchyEditor {
    public GroupHierarchyEditMode() {
      super(true);
    }

    // 親設定選択のとき
    @EventHandler
    public void changeParent(SelectionEvent e) {
      if (log.isTraceEnabled()) {
        log.trace("changeParent");
      }

      GroupSelectorDialog dialog = new GroupSelectorDialog(getShell());
      Group2 parentGroup = dialog.open(session);
      if (parentGroup == null) return;

      String result = validateGroup(parentGroup);
      if (result != null) {
        MessageDialogs.showError(getShell(), result);
        return;
      }

      // 子孫グループを親にすることはできない
      for (Group2 g = parentGroup.getParent(); g != null; g = g.getParent()) {
        if (g.f_id.equals(record.f_id)) {
          MessageDialogs.showError(getShell(), "子孫グループを親に指定することはできません");
          return;
        }
      }

      // A non-null SessionErr means the record could not be synchronized, so the parent is not
      // changed.
      SessionErr message = record.synchronize(this);
      if (message != null) {
        MessageDialogs.showError(getShell(), "変更できません");
        return;
      }

      // 親変更
      currentParent = parentGroup;
      parentLabel.setText(parentGroup.getCustomer().cst_code + "：" + parentGroup.grp_name);

      removeParentButton.setEnabled(currentParent != null);

    }

    // 親の除去
    @EventHandler
    public void removeParent(SelectionEvent e) {
      if (currentParent == null) return;
      MessageDialogs.showError(getShell(), "未作成");
    }

    // 子の追加
    @EventHandler
    public void addChild(SelectionEvent e) {
      // The add button is enabled only when a record is shown, so record is expected to be
      // non-null.
      assert record != null;

      GroupSelectorDialog dialog = new GroupSelectorDialog(getShell());
      Group2 newChild = dialog.open(session);
      if (newChild == null) return;

      String result = validateGroup(newChild);
      if (result != null) {
        MessageDialogs.showError(getShell(), result);
        return;
      }

      // 祖先グループを子にすることはできない
      for (Group2 g = currentParent; g != null; g = g.getParent()) {
        if (g.f_id.equals(newChild.f_id)) {
          MessageDialogs.showError(getShell(), "祖先グループを子に指定することはできません");
          return;
        }
      }

      // 親子関係更新
      Transaction t = session.setSavePoint();
      try {
        // The child's parent link is written at once inside a savepoint; on DatabaseException an
        // error is shown and the list is left unchanged.
        newChild.grp_parent_id = record.f_id;
        newChild.write(null);

        t.commit();
      } catch (DatabaseException b_) {
        MessageDialogs.showError(getShell(), "変更できません");
        return;
      } finally {
        t.rollback();
      }

      childGroups.add(newChild);
      childGrid.setRowCount(childGroups.size());
      // Selects the newly appended last row.
      childGrid.setSelection(childGroups.size() - 1, 0);

    }

    // 子の除去
    @EventHandler
    public void removeChild(SelectionEvent e) {

      int row = childGrid.getSelectedRow();
      if (row < 0) return;

      Group2 group = childGroups.get(row);

      boolean result = MessageDialogs.askConfirm(getShell(),
        // メッセージ
        "「" + group.getCustomer().cst_code + "：" + group.grp_name + "」を子リストから除去しますか？\n" +
        "※レコードは削除されません");
      if (!result) return;

      Transaction t = session.setSavePoint();
      try {
        // Only the parent link is cleared; the group record stays, as the confirmation message
        // says.
        group.grp_parent_id = null;
        group.write(null);

        t.commit();

      } catch (DatabaseException b_) {
        MessageDialogs.showError(getShell(), "変更できません");
        return;
      } finally {
        t.rollback();
      }

      childGroups.remove(row);
      childGrid.setRowCount(childGroups.size());
      // Keeps the selection on the same row, or the one before it if the last row was removed.
      // With three rows and row 2 removed, row becomes 1; when the list becomes empty, row becomes
      // -1, which clears the selection.
      if (row >= childGroups.size()) row--;
      childGrid.setSelection(row, 0);
    }

    //// AbstractEditor

    @Override
    public EditorResult save() {
      // Writes the parent chosen in this editor, or none, into the record, then writes the record
      // and returns its id.
      if (currentParent != null) {
        record.grp_parent_id = currentParent.f_id;
      } else {
        record.grp_parent_id = null;
      }
      record.write(this);
      return new SaveResult(record.getId());
    }

    /**
     * Returns an error message when the chosen group is this record, the current parent, or an
     * existing child, and null when it may be used.
     */
    protected String validateGroup(Group2 selectedGroup) {
      // 自分自身を選択することはできない
      if (selectedGroup.f_id.equals(record.f_id)) {
        return "自身を指定することはできません";
      }

      // 親コードと重複してはならない
      if ((currentParent != null) && (selectedGroup.f_id.equals(currentParent.f_id))) {
        return "既に親グループとして指定されています";
      }

      // 子コードと重複してはならない
      for (Group2 childGroup : childGroups) {
        if (selectedGroup.f_id.equals(childGroup.f_id)) {
          return "既に子グループとして指定されています";
        }
      }

      return null;
    }

  }

  /**
   * Event dispatched to listeners with the group the user selected, or null when the selection was
   * cleared.
   */
  public class GroupSelection {
    public final Group2 group;

    private GroupSelection(Group2 group) {
      this.group = group;
    }

  }

}
