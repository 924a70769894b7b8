/*
 * Shows every maker in a sortable, multi-select grid and lets the user print, create, edit and
 * delete makers. initialize builds a MakerList from the session, and each grid column reads its
 * cell text from that list by row index, so a grid row always means the same list position. The
 * layout items name their handler methods ("sortSelection", "newMaker", …), which receive SWT and
 * grid events. Creation runs MakerPicker and then the editor inside a session savepoint. Deletion
 * removes the maker first and then offers to remove its group's customer as a second, separately
 * confirmed step.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.bl.maker.MakerList;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * メーカー一覧
 */
public class MakerListPanel extends BasePanel {
  private static final Logger log = LoggerFactory.getLogger(MakerListPanel.class);

  @Override protected HelpLauncher getHelp() { return new HelpLauncher("window/customer/MakerList.html"); }

  /**
   * The layout items below use these field names ("sortRadios", "makerGrid", "editButton",
   * "deleteButton"), so renaming a field needs the matching item name changed too.
   */
  @Bound public RadioGroup sortRadios;
  @Bound public Grid makerGrid;
  @Bound public Button editButton;
  @Bound public Button deleteButton;

  /**
   * Created in initialize; the column renderers and every handler index into it by grid row, so
   * the grid's row count must be kept equal to its size.
   */
  private MakerList makerList;

  public MakerListPanel() {

    // The third ButtonItem argument names the @EventHandler method of this class that the button
    // calls.
    Item buttonsItem = new Layouts.CompositeItemBuilder(
        new ButtonItem(null, "印刷", "print"),
        null,
        new ItemGroup(new Item[] {
            new ButtonItem(null, "新規", "newMaker"),
            new ButtonItem("editButton", "編集", "editMaker"),            
            new ButtonItem("deleteButton", "削除", "deleteMaker")
        })
        );

    // The radio labels come from SortOrder.descriptions, so radio index i corresponds to
    // SortOrder.values()[i], as sortSelection relies on.
    Item contentItem = new Layouts.ColumnLayout(
        new RadioOptions("sortRadios", MakerList.SortOrder.descriptions, "sortSelection"), 
        new FieldItem("makerGrid", Grid.class), 
        buttonsItem
        );

    panelItem = new FormItem(this, new LabeledItem(null, "", contentItem));

  }

  @Override
  protected void initialize() {
    makerList = new MakerList(session);
    // Preselects the radio whose index equals the ordinal of the list's current order, keeping
    // radio and enum positions aligned.
    sortRadios.select(makerList.getOrderType().ordinal());

    // 複数選択できるようにする
    makerGrid.setRowSelect(true);
    makerGrid.setColumns(
        new Column[] {
            new RightTextColumn("コード", "1234567890") {
              @Override protected String getText(int row) {
                return ""+makerList.get(row).getMaker().getCustomerCode();
              }
            },
            new TextColumn("抹消", "抹消抹消") {
              // Shows the strike (抹消) label of the maker's group rather than a name or code.
              @Override protected String getText(int row) {
                return makerList.get(row).getMaker().getGroup().getStrikeType().label;
              }
            },
            new Column("名称", null) {
              @Override protected String getText(int row) {
                return makerList.get(row).getMaker().getName();
              }
            },
            new Column("よみ", null) {
              @Override protected String getText(int row) {
                return makerList.get(row).getMaker().getYomi();
              }
            }
        });
    makerGrid.addListener(GridEvents.GridSelectionEvent.class, this, "makerSelection");
    // Setting the row count after the columns makes the grid ask the renderers for rows 0..size-1;
    // with no makers the grid is empty and updateButtons disables edit and delete.
    makerGrid.setRowCount(makerList.size());
    updateButtons();
  }

  /**
   * Edit and delete work on the single selected row, so both are enabled only when getSelectedRow
   * returns a row index of zero or more.
   */
  private void updateButtons() {
    int row = makerGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  /**
   * Re-sorting moves rows, so the selection is remembered by maker id rather than row index; e.g.
   * a maker selected at row 3 may sit at row 0 after sorting, and the loop finds it there.
   */
  @EventHandler
  public void sortSelection(SelectionEvent e) {
    // 行選択状態退避
    int row = makerGrid.getSelectedRow();
    Long selectionId = row >= 0 ? makerList.get(row).makerId : null;
    // ソート
    makerList.setOrderType(MakerList.SortOrder.values()[sortRadios.getSelectionIndex()]);
    makerGrid.redraw();
    // 選択状態復元
    if (selectionId != null) {
      // Linear search over the newly sorted list; when the id is not found, no selection is set.
      for (int row2 = 0; row2 < makerList.size(); row2++) {
        MakerList.MakerEntry entry = makerList.get(row2);
        if (entry.makerId.equals(selectionId)) {
          makerGrid.setSelection(row2, 0);
          break;
        }
      }
    }
  }

  @EventHandler
  public void makerSelection(GridEvents.GridSelectionEvent e) {
    updateButtons();

  }
  
  @EventHandler
  public void print(SelectionEvent e) {
    // Builds the report from makerList in its current sort order, with code, name and reading
    // columns matching the grid except the location column.
    Table2 table = new Table2();
    table.setTitle("メーカーリスト");
    table.setColumns(new com.cm55.gs.print.Column[] {new com.cm55.gs.print.Column("コード", 5, 2), new com.cm55.gs.print.Column("名称", -50, 0), new com.cm55.gs.print.Column("よみ", -50, 2)});
    for (int i = 0; i < makerList.size(); i++) {
      Row row = table.addRow();
      MakerList.MakerEntry slot = makerList.get(i);
      row.addTextCell(""+slot.getMaker().getCustomerCode());
      row.addTextCell(slot.getMaker().getName());
      row.addTextCell(slot.getMaker().getYomi());
    }
    PrintDialogs.printTables(getShell(), "", new Table2[] {table});
  }

  @EventHandler
  public void newMaker(SelectionEvent e) {
    // Savepoint for the whole creation: MakerPicker creates the maker and its group inside it, and
    // the finally block rolls back on every exit, so cancelling the editor or any exception
    // discards the new records; on the success path commit is called first.
    Transaction savept = session.setSavePoint();
    try {
      // まずグループを新規作成もしくは選択させる
      Long makerId = MakerPicker.pick(getShell(), session);
      // A null id means the user cancelled group selection, so nothing was created.
      if (makerId == null) return;

      Long result = new MakerEditor.MakerEditorDialog(getShell()).executeWith(session, makerId);
      if (result == null) return;
      savept.commit();

      // 行数再設定
      int row = makerList.indexOfMaker(makerId);
      makerGrid.setRowCount(makerList.size());
      makerGrid.setSelection(row, 0);
    } finally {
      savept.rollback();
    }
  }

  @EventHandler
  public void editMaker(SelectionEvent e) {
    int row = makerGrid.getSelectedRow();
    if (row < 0) return;
    MakerList.MakerEntry entry = makerList.get(row);
    Maker maker = entry.getMaker();
    // The record is locked before the editor opens; if the lock is refused, nothing happens.
    if (!AccessChecker.lockRecord(getShell(), maker)) return;
    new MakerEditor.MakerEditorDialog(getShell()).executeWith(session, maker.f_id);
    // The editor's return value is not used; the grid only scrolls back to the edited row.
    makerGrid.invalidateRow(row);
  }

  /**
   * Deletes in two stages: the maker (after the blocker check, a confirmation and a cascade
   * delete), then optionally the customer of its group. A failure or refusal in the second stage
   * leaves the maker deleted.
   */
  @EventHandler
  public void deleteMaker(SelectionEvent e) {
    int row = makerGrid.getSelectedRow();
    if (row < 0) return;
    Maker maker = makerList.get(row).getMaker();

    if (!AccessChecker.lockRecord(getShell(), maker)) return;


    // メーカ削除
    Customer customer = maker.getGroup().getCustomer();
    // A non-null string lists the reasons the maker cannot be deleted and is shown to the user.
    String error = maker.getDeleteBlockers();
    if (error != null) {
      MessageDialogs.showWarning(getShell(), "削除できません。\n"+error);
      return;
    }
    boolean yes = MessageDialogs.askConfirm(getShell(), "メーカー「"+maker.getName()+"」を削除しますか？");
    if (!yes) return;
    try {
      maker.deleteCascade(this);
    } catch (Exception ex) {
      MessageDialogs.showWarning(getShell(), "削除できません："+ex.getMessage());
      return;
    }
    // 再リストア
    makerList.reset();

    // 行数再設定
    makerGrid.setRowCount(makerList.size());
    // Keeps the selection in range after the list shrinks; e.g. deleting row 4 of 5 leaves 4 rows,
    // so row 3 is selected.
    if (row >= makerList.size()) row--;
    makerGrid.setSelection(row, 0);

    // グループ削除
    String error2 = customer.checkDeletable();
    if (error2 != null) {
      MessageDialogs.showWarning(getShell(), "メーカーは削除しましたが、グループは削除できません\n"+error2);
      return;
    }
    boolean yes2 = MessageDialogs.askConfirm(getShell(), "メーカーを削除しました。\nグループ「"+customer.getName()+"」も削除しますか？");
    if (!yes2) return;

    try {
      customer.deleteWith(this);
    } catch (Exception ex) {
      MessageDialogs.showWarning(getShell(), "削除できません："+ex.getMessage());
      return;
    }
  }

  /**
   * Wraps a fresh MakerListPanel in a dialog titled with the panel's purpose.
   */
  public static class MakerListDialog extends BasePanel.AbstractPanelDialog<MakerListPanel>{

    public MakerListDialog(Control parentControl) {
      super(parentControl, "メーカー一覧", new MakerListPanel());
    }
  }
}
