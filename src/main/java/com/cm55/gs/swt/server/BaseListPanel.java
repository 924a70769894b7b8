/*
 * Shows the bases (拠点) in a grid, with number, name and license slot, and lets the user add or
 * edit one through BaseEditPanel's dialog. The constructor only declares the layout, and
 * initialize then fills the @Bound controls. It loads the license, tries to lock the Base table,
 * and builds a BaseModel from the session. The grid columns read each cell from that model on
 * demand. The handlers keep the grid's row count and selection in step with the model, and
 * updateButtons gates the buttons on the read-only flag and the selection.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.License;
import com.cm55.gs.InjectorHolder;
import com.cm55.gs.bl.server.BaseModel;
import com.cm55.gs.db.server.Base;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.lic.LicenseKeeper;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class BaseListPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(BaseListPanel.class);

  // ================================= Dialog

  public static class BaseListItem extends AbstractPanelDialog<BaseListPanel> {
    public BaseListItem(Control parent) {
      super(parent, "拠点リスト", new BaseListPanel());
    }
  }

  // ================================= Constructor

  /**
   * レイアウトを作成する
   */
  public BaseListPanel() {
    // The strings "newBase" and "editBase" match the @EventHandler method names below, so renaming
    // a handler means changing its button entry too.
    panelItem = new FormItem(this,
        new Layouts.CompositeItemBuilder(
            null,
            new FieldItem("baseGrid", Grid.class),
            new ItemList(new Item[] {
                new ButtonItem("newButton", "新規", "newBase"),
                new ButtonItem("editButton", "編集", "editBase")
            })
        )
    );
  }

  // ================================= Data

  private BaseModel baseModel;

  @Bound
  public Grid baseGrid;
  @Bound
  public Button newButton;
  @Bound
  public Button editButton;
  private License license;
  /**
   * Set once in initialize when the table lock fails. From then on, both buttons stay disabled
   * whatever is selected.
   */
  private boolean readOnly;

  // ================================= Various

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/server/BaseList.html");
  }

  // ================================= Implementation

  @Override
  protected void initialize() {
    LicenseKeeper keeper = InjectorHolder.get(LicenseKeeper.class);
    license = keeper.getLicense();

    // アクセス権無効の時は閲覧のみ
    if (!AccessChecker.lockTable(getShell(), session, Base.class)) {
      readOnly = true;
    }

    // 拠点モデルを作成しリストを作る
    baseModel = new BaseModel(session);
    baseGrid.setRowSelect(true);
    // Every column reads baseModel by row index, so the model must be built before the row count
    // is set, and row n of the grid is always entry n of the model.
    baseGrid.setColumns(new Column[] {
      new RightTextColumn("番号", "12345") {
        @Override
        protected String getText(int row) {
          return "" + baseModel.getBase(row).getBase().bas_number;
        }
      },
      new Column("名称", null) {
        @Override
        protected String getText(int row) {
          return baseModel.getBase(row).getBase().bas_name;
        }
      },
      new Column("ﾗｲｾﾝｽ", null) {
        @Override
        protected String getText(int row) {
          // The license slot is found by base number. A base number with no slot gives null, which
          // is shown as ライセンス無し instead of failing.
          License.BaseSlot ls = license.getBaseSlot(baseModel.getBase(row).getBase().bas_number);
          if (ls == null) return "ライセンス無し";
          return ls.toString();
        }
      }
    });
    baseGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    baseGrid.setRowCount(baseModel.size());

    // Sets the starting button state. With no row selected (getSelectedRow below 0), only 新規 can
    // be enabled.
    updateButtons();
  }

  private void updateButtons() {
    int row = baseGrid.getSelectedRow();
    newButton.setEnabled(!readOnly);
    // Edit needs both write access and a selected row, while new needs only write access.
    editButton.setEnabled(row>=0 && !readOnly);
  }

  @EventHandler public void gridSelection(GridSelectionEvent gse) {
    updateButtons();
  }

  @EventHandler public void newBase(SelectionEvent se) {
    BaseEditPanel.BaseEditDialog bi = new BaseEditPanel.BaseEditDialog(this.getShell());
    // Passing null as the base opens the dialog for a new record. A null result means the dialog
    // was cancelled.
    Base newBase = bi.edit(session, null);
    // キャンセルされた時
    if (newBase == null) return;
    // The new base is appended to the model, the grid grows to match, and the new last row is
    // selected. For example, with 3 bases the size becomes 4 and row 3 is selected.
    baseModel.addBase(newBase);
    baseGrid.setRowCount(baseModel.size());
    baseGrid.setSelection(baseModel.size() - 1, 0);
  }

  @EventHandler public void editBase(SelectionEvent se) {
    // 編集対象
    int row = baseGrid.getSelectedRow();
    if (row<0) return;
    // The row lock is taken before the dialog opens. If it cannot be taken, nothing is edited.
    Base base = baseModel.getBase(row).getBase();
    if (!AccessChecker.lockRecord(this.getShell(), base)) return;
    // 編集操作
    BaseEditPanel.BaseEditDialog bi = new BaseEditPanel.BaseEditDialog(this.getShell());
    // Only the edited row is redrawn afterwards. The returned object is used only to detect a
    // cancel.
    Base newBase = bi.edit(session, base);
    // キャンセルされた時
    if (newBase == null) return;
    // 画面表示しなおし
    baseGrid.invalidateRow(row);
  }

  @EventHandler public void deleteBase(SelectionEvent se) {
  }

}
