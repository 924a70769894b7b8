/*
 * Edits the per-depot fill-up settings (DepotFill rows) of one goods record in a grid whose
 * columns all read from the shared fillUps list by row index. showRecord reloads that list for the
 * current record and sizes the grid. Clicks on the display, show quantity and minimum quantity
 * columns change the row and write it at once, but only when the editor is editable. Subclasses
 * must assign layoutItem before calling create(), because create builds the form from it.
 * EditableFillUpEditor adds new and delete buttons, while FillUpViewer is the read-only form.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotFill.DepotFillStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.server.DepotSelectDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 商品の補充設定エディタ。
 */
public abstract  class GoodsFillUpEditor extends AbstractEditor<Goods> {

  private static final Log log = LogFactory.getLog(GoodsFillUpEditor.class);

  /** 補充設定グリッド */
  @Bound
  public Grid fillUpGrid;

  /** サブクラスが設定する追加のレイアウトアイテム */
  protected Item layoutItem;

  /** デポ補充設定テーブル */
  protected ArrayList<DepotFill> fillUps = new ArrayList<>();

  public GoodsFillUpEditor(boolean editable) {
    super(Goods.class, editable);
  }

  /**
   * layoutItem is read here, so it must be set first. FillUpViewer never sets it, so null is
   * passed to the layout.
   */
  protected void create() {
    panelItem = new FormItem(this, new ColumnLayout(
      null, new FieldItem("fillUpGrid", Grid.class), layoutItem
    ));
  }

  /**
   * グリッドをセットアップする。
   */
  @Override
  protected void initialize() {
    // Columns appear in this order (depot, display, show quantity, minimum quantity), not in field
    // declaration order.
    fillUpGrid.setColumns(new Column[] {depotColumn, displayColumn, showQtyColumn, minQtyColumn});
    fillUpGrid.setRowSelect(true);
    // The listener is bound by the method name string, so renaming fillUpSelection breaks it. A
    // subclass override is what gets called.
    fillUpGrid.addListener(GridSelectionEvent.class, this, "fillUpSelection");
  }

  /**
   * 補充設定を読み込み、グリッドにロードする。
   */
  @Override
  protected void showRecord() {
    // With no record the grid is emptied, so no column ever indexes into the stale list.
    if (record == null) {
      fillUpGrid.setRowCount(0); fillUpGrid.redraw();
      return;
    }
    DepotFillStore fillUpStore = session.getStore(DepotFill.class);
    // The result is copied into an ArrayList because Arrays.asList is fixed-size, and addFillUp
    // and deleteFillUp add to and remove from this list.
    fillUps = new ArrayList<>(Arrays.asList(fillUpStore.findForGoods(record.f_id)));
    fillUpGrid.setRowCount(fillUps.size()); fillUpGrid.redraw();
    if (log.isTraceEnabled()) log.trace("setupControls " + record.gds_name + "," + fillUps.size());
  }

  /**
   * Does nothing in the base class, so the viewer ignores selection changes.
   */
  @EventHandler
  public void fillUpSelection(GridSelectionEvent e) {

  }

  public static class EditableFillUpEditor extends GoodsFillUpEditor {
    @Bound public Button newButton;
    @Bound public Button deleteButton;

    protected DepotSelectDialog depotSelector;

    @Override
    protected void applyEnabled() {
      newButton.setEnabled(enabled);
      deleteButton.setEnabled(enabled);
      super.applyEnabled();
    }

    public EditableFillUpEditor() {
      super(true);
      layoutItem = new ActionItem(new ItemGroup(
        new ButtonItem("newButton", "新規", "newFillUp"),
        new ButtonItem("deleteButton", "削除", "deleteFillUp")
        ));
      create();
    }

    @Override
    protected void initialize() {
      super.initialize();
      // Delete stays disabled until fillUpSelection sees a selected row.
      deleteButton.setEnabled(false);
    }

    @Override
    @EventHandler
    public void fillUpSelection(GridSelectionEvent e) {
      // 選択がある場合のみ削除ボタンを活性化する
      deleteButton.setEnabled(enabled && e.row >= 0);
    }

    /**
     * 補充設定新規追加。
     * @param e イベント
     */
    @EventHandler
    public void newFillUp(SelectionEvent e) {

      // デポ選択ダイアログを表示する。
      if (depotSelector == null) {
        // The depot dialog is created on first use and reused afterwards.
        depotSelector = new DepotSelectDialog(getShell(), session);
      }

      depotSelector.show(newButton, SWT.DOWN,
        /* コールバック */
        new SelectionCallback<Depot>() { public void accept(Depot depot) { addFillUp(depot);  } });
    }

    /**
     * 補充設定新規追加。
     * @param depot デポ
     */
    protected void addFillUp(Depot depot) {

      // 既存があればメッセージを表示して終了する
      for (DepotFill fillUp: fillUps) {
        // Only one setting per depot is allowed, and duplicates are matched by depot id.
        if (fillUp.dfl_depot_id.equals(depot.f_id)) {
          MessageDialogs.showWarning(getShell(), "既に存在します");
          return;
        }
      }

      // 設定新規作成を行う
      DepotFillStore fillUpStore = session.getStore(DepotFill.class);
      // Needs a loaded record, since its id becomes the goods id. The new row is written before it
      // is shown in the grid.
      DepotFill fillUp = fillUpStore.create();
      fillUp.dfl_depot_id = depot.f_id;
      fillUp.dfl_goods_id = record.f_id;
      fillUp.write(null);

      // テーブルに追加し、グリッド行数を変更する
      fillUps.add(fillUp);
      fillUpGrid.setRowCount(fillUps.size());
    }
  }

  /**
   * 補充設定の削除。
   * @param e イベント
   */
  @EventHandler
  public void deleteFillUp(SelectionEvent e) {

    // 選択を取得する。ない場合は処理しない
    int row = fillUpGrid.getSelectedRow();
    if (row < 0) return;

    // ユーザに確認する。いいえの場合は何もしない
    boolean yes = MessageDialogs.askConfirm(getShell(),  "この設定を削除します");
    if (!yes) return;

    // 補充設定を削除する。
    DepotFill fillUp = fillUps.remove(row);
    fillUpGrid.setRowCount(fillUps.size()); fillUpGrid.redraw();

    fillUp.delete(null);

    // 選択を移す
    if (row >= fillUps.size()) row--;
    fillUpGrid.setSelection(row, 0);
  }

  /**
   * デポ列。
   */
  private Column depotColumn = new Column("デポ", null) {
    @Override protected String getText(int row) {
      DepotFill fillUp = fillUps.get(row);
      // Shows the depot through its toString.
      return fillUp.getDepot().toString();
    }
  };

  /**
   * 展示列。
   */
  private Column displayColumn = new TextColumn("展示", "する＊") {
    @Override protected String getText(int row) {
      // Shows "する" when the display flag is on and is blank otherwise. A click toggles the flag
      // and writes it.
      return fillUps.get(row).dfl_display? "する": "";
    }

    @Override protected void onClick(int row) {
      if (!editable) return;
      DepotFill fillUp = fillUps.get(row);
      fillUp.dfl_display = !fillUp.dfl_display;
      fillUp.write(null);
      invalidateRow(row);
    }
    @Override protected boolean isEditable(int row) {
      return editable;
    }
  };

  /**
   * 補充点列。
   */
  private Column minQtyColumn = new RightTextColumn("補充点", "補充点＊＊＊") {
    @Override protected String getText(int row) {
      // Quantities are formatted with the goods' fractional-quantity setting.
      return fillUps.get(row).dfl_min_qty.toString(record.gds_frac_quantity);
    }

    @Override protected void onClick(int row) {
      if (!editable) return;

      GsQuantity minQty = new QuantityDialog(getShell(), "補充点").open();

      // A null result or a negative quantity leaves the row unchanged.
      if (minQty == null || minQty.isNegative()) return;
      DepotFill fillUp = fillUps.get(row);

      // Warns when the current show quantity would not exceed the new minimum.
      if (fillUp.dfl_show_qty.compareTo(minQty) <= 0) {
        MessageDialogs.showInfo(getShell(), "適正展示数も修正します");
      }

      fillUp.dfl_min_qty = minQty;
      // Keeps show quantity at least minimum + 1. For example, show 4 with a new minimum of 5
      // becomes max(4, 6) = 6.
      fillUp.dfl_show_qty = fillUp.dfl_show_qty.max(
          fillUp.dfl_min_qty.add(GsQuantity.ONE)
          );

      fillUp.write(null);
      invalidateRow(row);
      return;
    }
    @Override protected boolean isEditable(int row) {
      return editable;
    }
  };

  /**
   * 適正展示数列
   */
  private Column showQtyColumn = new RightTextColumn("適正展示数", "適正展示数＊") {
    @Override public String getText(int row) {
      return fillUps.get(row).dfl_show_qty.toString(record.gds_frac_quantity);
    }

    @Override protected void onClick(int row) {
      if (!editable) return;

      // 適正展示数を取得する
      GsQuantity showQty = new QuantityDialog(getShell(), "適正展示数").open();
      // A null result or a negative quantity leaves the row unchanged.
      if (showQty == null || showQty.isNegative()) return;

      DepotFill fillUp = fillUps.get(row);

      // もし補充点が展示数以上の場合には、補充点も－１に修正する
      if (fillUp.dfl_min_qty.compareTo(showQty) >= 0) {
        MessageDialogs.showInfo(getShell(), "補充点も修正します");
      }

      fillUp.dfl_show_qty = showQty;
      showQty = showQty.subtract(GsQuantity.ONE);
      showQty = showQty.max(GsQuantity.ZERO);

      // The minimum is capped at show - 1, floored at zero. For example, show 3 with minimum 5
      // gives min(5, 2) = 2, and show 0 forces the minimum to 0.
      fillUp.dfl_min_qty = fillUp.dfl_min_qty.min(showQty);
      fillUp.write(null);
      invalidateRow(row);

      return;
    }
    @Override protected boolean isEditable(int row) {
      return editable;
    }
  };

  /**
   * Passes editable=false, so every column onClick returns early. No layoutItem is assigned.
   */
  public static class FillUpViewer extends GoodsFillUpEditor {
    public FillUpViewer() {
      super(false);
      create();
    }
  }

}
