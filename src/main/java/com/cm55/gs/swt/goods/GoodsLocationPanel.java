/*
 * Edits the depot locations of a set of goods inside an input dialog. The dialog passes goods ids
 * to loadGoods, which builds a DepotLocationEditor that feeds every grid column. Picking a depot
 * replaces the location popup and points the editor at that depot. The buttons then add or clear
 * locations on the selected row or on every row through the editor. Nothing is written until the
 * dialog asks for output, which calls save.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.goodslist.DepotLocationEditor;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.chooser.ObjectSelector;
import com.cm55.gs.swt.menu.LocationMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.server.DepotFilterList;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品ロケ設定
 */
public class GoodsLocationPanel extends BasePanel {

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GoodsOperation.html#Location");
  }


  /**
   * ダイアログ
   *
   */
  public static class GoodsLocationDialog extends BasePanel.AbstractInputDialog<GoodsLocationPanel, Long[], Boolean> {

    /**
     * Each dialog owns a fresh panel, so no editor state carries over between dialogs.
     */
    public GoodsLocationDialog(Control parent) {
      super(parent, "商品ロケ設定",new GoodsLocationPanel());
    }

    @Override
    public void setInput(Long[] goodsIds) {
      panel.loadGoods(goodsIds);
    }

    @Override
    public Boolean getOutput() {
      // The dialog's output is save's result, which is always true once the write returns.
      return panel.save();
    }
  }

  /**
   * Child depot list; its selection events drive depotSelection.
   */
  private DepotFilterList depotPanel;

  @Bound
  public Grid grid;
  @Bound
  public  Button clearSelectedButton;

  @Bound
  public Button addToSelectedButton;
  @Bound
  public Button addToAllButton;

  /**
   * Created by loadGoods; the grid columns and every handler read rows from it by grid row index,
   * so it must exist before the grid paints.
   */
  private DepotLocationEditor goodsModel;

  /**
   * Location popup for the currently selected depot; it stays null until depotSelection runs, and
   * both add handlers rely on it.
   */
  private LocationMenu locationDialog;

  public GoodsLocationPanel() {

    // The depot list is registered as a child panel, and its form item becomes the first column of
    // the layout below.
    addChildren(depotPanel = new DepotFilterList(false, "デポ選択"));

    Item buttonsItem = new ItemList(
      // 選択商品
      new LabeledItem(null, "選択商品", new ItemList(
        new ButtonItem("clearSelectedButton", "クリア", "clearSelected"),
        new ButtonItem("addToSelectedButton", "ロケ追加", "addToSelected")
        )
      ),
      // 全商品
      new LabeledItem(null, "全商品", new ItemList(
        new ButtonItem(null, "クリア", "clearAll"),
        new ButtonItem("addToAllButton", "ロケ追加", "addToAll")
        )
      )
    );
    // Each ButtonItem's first argument matches a @Bound Button field, and its third matches an
    // @EventHandler method of this class.
    this.panelItem = new FormItem(this, new Layouts.ColumnLayout(depotPanel.getPanelItem(),
      new Layouts.CompositeItemBuilder(null,
          new LabeledItem(null, "ロケ設定", new FieldItem("grid", Grid.class)),
          buttonsItem),
      null));

  }

  @Override
  protected void initialize() {

    // Listeners are attached by method name, so renaming depotSelection or gridSelection needs the
    // string changed too.
    depotPanel.addListener(ObjectSelector.CategoryStateSelection.class, this, "depotSelection");

    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    grid.setRowSelect(true);
    // Columns hold no data; each cell asks goodsModel for the row index being drawn.
    grid.setColumns(new Column[] {
      new NumberColumn("コード","123456789") {
        @Override
        protected Number getNumber(int row) {
          return goodsModel.get(row).getGoods().gds_code;
        }
      },
      new Column("商品",null) {
        @Override
        protected String getText(int row) {
          return goodsModel.get(row).getGoods().getFullName();
        }
      },
      new Column("ロケ",null) {
        @Override
        protected String getText(int row) {
          return goodsModel.get(row).getLocationString();
        }
      }
    });

    // The selected-row buttons start disabled and are switched by gridSelection; the all-goods
    // buttons stay enabled.
    clearSelectedButton.setEnabled(false);
    addToSelectedButton.setEnabled(false);

  }

  public void loadGoods(Long[] goodsIds) {
    // Reloading builds a new editor, so any unsaved edits on the previous one are dropped.
    goodsModel = new DepotLocationEditor(session, goodsIds);
    // The editor and the popup start on the depot the list shows, which fires no selection itself.
    depotSelection(new ObjectSelector.CategoryStateSelection(depotPanel.getDepot()));
  }

  public Boolean save() {
    goodsModel.write();
    return true;
  }

  private final void onCreate() {
  }

  @EventHandler
  public void depotSelection(ObjectSelector.CategoryStateSelection selection) {
    // The old popup is disposed before a new one is built for the new depot, so only one
    // LocationMenu is ever held.
    if (locationDialog != null) locationDialog.dispose();
    locationDialog = new LocationMenu(getShell(), (Depot)selection.value);
    goodsModel.setDepot((Depot)selection.value);
    // The row count is reset because the editor's size may change when its depot changes.
    grid.setRowCount(goodsModel.size());
  }

  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent event) {
    // A row of -1 (no selection) disables both buttons; any row from 0 up enables them.
    clearSelectedButton.setEnabled(event.row >= 0);
    addToSelectedButton.setEnabled(event.row >= 0);
  }

  @EventHandler
  public void clearSelected(SelectionEvent e) {
    // Only the single row from getSelectedRow is edited, even though the grid allows multi-select.
    int row = grid.getSelectedRow();
    if (row < 0) return;
    goodsModel.get(row).clear();
    grid.invalidateRow(row);
  }

  @EventHandler
  public void addToSelected(SelectionEvent e) {
    int row = grid.getSelectedRow();
    if (row < 0) return;
    // 位置を選択するポップアップを表示
    locationDialog.show(addToSelectedButton, SWT.DOWN, new SelectionDialog.SelectionCallback<DepotLocation>() {
      @Override public void accept(DepotLocation depotLoc) {
        // The picked location's f_id is added to the captured row's goods.
        goodsModel.get(row).addLocation(depotLoc.f_id);
        grid.invalidateRow(row);
      }
    });
  }

  @EventHandler
  public void clearAll(SelectionEvent e) {
    goodsModel.clearAll();
    // The whole grid is redrawn because every row's location text may have changed.
    grid.redraw();
  }

  @EventHandler
  public void addToAll(SelectionEvent e) {
    // 位置を選択するポップアップを表示
    locationDialog.show(addToAllButton, SWT.DOWN, new SelectionDialog.SelectionCallback<DepotLocation>() {
      @Override public void accept(DepotLocation depotLoc) {
        goodsModel.addLocationToAll(depotLoc.f_id);
        grid.redraw();
      }
    });
  }
}
