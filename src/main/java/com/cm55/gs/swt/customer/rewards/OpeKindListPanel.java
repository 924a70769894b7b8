/*
 * Maintains the master list of rewards operation kinds: it lists their names and lets the user
 * create, rename or delete one. open first locks the kind table and returns without showing
 * anything if the lock fails. reset re-reads every kind from the store into the kinds array that
 * backs the single grid column, and each successful change calls reset again, so the grid always
 * shows fresh rows with nothing selected.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.CustomerRewardsOpeKind;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class OpeKindListPanel extends BasePanel {
  static private final Logger log = LoggerFactory.getLogger(OpeKindListPanel.class);

  @Bound
  public Grid listGrid;

  @Bound
  public Button editButton;

  @Bound
  public Button deleteButton;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/RewardsOpeKind.html");
  }

  public OpeKindListPanel() {
    panelItem = new FormItem(this,
        new Layouts.CompositeItemBuilder(null,
            new FieldItem("listGrid", Grid.class),
            new ButtonRowItem(
                new ItemList(new Item[] {
                    new ButtonItem(null, "新規", "newKind"),
                    new ButtonItem("editButton", "編集", "editKind"),
                    new ButtonItem("deleteButton", "削除", "deleteKind")
                })
            )
        ));
  }

  /**
   * Both are assigned in reset, which initialize calls, so newKind and the column renderer rely on
   * initialize having run.
   */
  private CustomerRewardsOpeKind.Store store;
  private CustomerRewardsOpeKind[] kinds;

  @Override
  protected void initialize() {

    listGrid.setColumns(
        new Column[] {
            new Column("名称", null) {
              @Override
              public String getText(int row) {
                return (kinds[row]).crk_name;
              }
            }
        });

    listGrid.setRowSelect(true);
    // リスト選択
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "kindSelection");
    reset();
  }

  protected void reset() {
    store = (CustomerRewardsOpeKind.Store) this.session.getRelated(CustomerRewardsOpeKind.class);
    kinds = store.getAll(null);

    listGrid.setRowCount(kinds.length);
    listGrid.setSelection(-1, -1);
    // The buttons stay disabled until a selection event reports a row at or above zero.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  private final void noOp() {};

  @EventHandler
  public void kindSelection(GridEvents.GridSelectionEvent event) {
    editButton.setEnabled(event.row >= 0);
    deleteButton.setEnabled(event.row >= 0);
  }

  @EventHandler
  public void newKind(SelectionEvent event) {
    // Cancelling returns null and leaves the table untouched; otherwise the name is inserted as a
    // new record and the list reloads.
    String name = InputDialogs.showInputWithIme(getShell(),
        "新規ポイント操作区分", "新規ポイント操作区分の名称を入力", null, 42);
    if (name == null) return;
    CustomerRewardsOpeKind kind = store.newRecord();
    kind.crk_name = name;
    kind.insert(null);
    reset();
  }

  @EventHandler
  public void editKind(SelectionEvent event) {

    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    // kind is the instance held in the kinds array, so the rename is written from that same object
    // before reset replaces the array.
    CustomerRewardsOpeKind kind = kinds[row];

    // 名称を入力
    String name =
        InputDialogs.showInputWithIme(getShell(), "ポイント操作区分編集", "ポイント操作区分の名称を編集", kind.crk_name, 42);
    if (name == null) return;

    kind.crk_name = name;
    kind.write(null);
    reset();
  }

  @EventHandler
  public void deleteKind(SelectionEvent event) {

    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    CustomerRewardsOpeKind kind = kinds[row];

    // 確認する
    boolean yes = MessageDialogs.askConfirm(getShell(),
        "「" + kind.crk_name + "」を削除しますか？\n※使用中の場合は削除できません");
    if (!yes) return;
    try {
      // If delete throws DbException, such as when the kind is still in use as the prompt warns, a
      // warning is shown and reset is skipped, so the list and selection stay as they were.
      kind.delete(null);
      reset();
    } catch (DbException dbe) {
      MessageDialogs.showWarning(getShell(), "削除できません");
    }

  }

  /**
   * Private, so open is the only way to show the list, and it always takes the table lock first.
   */
  private static class OpeKindListDialog extends AbstractPanelDialog<OpeKindListPanel> {
    public OpeKindListDialog(Control control) {
      super(control, "ポイント操作区分リスト", new OpeKindListPanel());
    }
  }

  public static void open(Control c, Session session) {
    // 顧客ポイント操作区分テーブルをロックし、成功しない場合は帰る
    if (!AccessChecker.lockTable(c, session, CustomerRewardsOpeKind.class)) return;

    OpeKindListDialog dialog = new OpeKindListDialog(c);
    dialog.loadContent(session);
  }
}
