/*
 * Shows a grid with one row per order slot built from the given goods IDs. Each row's order point,
 * adequate stock and order unit can be edited in its cell, or one value can be set on every row at
 * once through the buttons. loadGoods must run before the grid draws, because every column
 * callback reads orderSlots by row index. Cell edits go through QuantityColumn subclasses, which
 * load the slot's current value when editing starts and write the typed value back on commit.
 * validate passes the slots to OrderSlots.commit and shows any returned error; EditorLauncher
 * feeds goods IDs into loadGoods and returns validate's result.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.GridControl.CellEditor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.CustomTextEditor;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.supplier.OrderSlots;
import com.cm55.gs.bl.supplier.OrderSlots.OrderSlot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class SupplierOrderPointEditor extends BasePanel {

  private static final Log log = LogFactory.getLog(SupplierOrderPointEditor.class);

  public SupplierOrderPointEditor() {
    // The field name "grid" matches the @Bound field grid, and each button's last argument matches
    // the name of a public handler method below, so renaming either side breaks the link.
    Item gridItem = new LabeledItem(null,"商品発注ポリシー",
      new Layouts.ColumnLayout(null,
          new FieldItem("grid", Grid.class),
          new ActionItem(
            new ItemGroup(new Item[] {
              new ButtonItem(null,"全発注点設定", "allOrderPoint"),
              new ButtonItem(null,"全適正在庫設定", "allAdequateStock"),
              new ButtonItem(null,"全発注単位設定", "allOrderUnit")
            })
          )
        )
    );
    panelItem = new FormItem (this, gridItem);
  }

  @Override
  protected void initialize() {
    // The order of this array sets the on-screen column order, with code and name first and the
    // three editable quantity columns after them.
    grid.setColumns(new Column[] { codeColumn, nameColumn, orderPointColumn, adequateStockColumn, orderUnitColumn });
    // The handler is named by the string "goodsSelection", so renaming that method silently
    // detaches it.
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
  }

  /**
   * Stays null until loadGoods runs; every column and editor dereferences it by row.
   */
  protected OrderSlots orderSlots;

  /**
   * 編集用商品IDのセット
   * @param goodsIds 商品ID
   */
  public void loadGoods(Long[] goodsIds) {
    orderSlots = new OrderSlots(session, goodsIds);
    // Because the row count equals the slot count, grid row i always maps to orderSlots.get(i).
    grid.setRowCount(orderSlots.size());
  }

  /**
   * 行の選択
   */
  public void goodsSelection(GridEvents.GridSelectionEvent gridEvent) {
    // A negative row means nothing is selected, so no goods is pushed to the store.
    if (gridEvent.row < 0) return;
    Goods.GoodsStore store = session.getStore(Goods.class);
    store.select(this, orderSlots.get(gridEvent.row).getGoods());
  }

  /**
   * すべての発注点設定
   */
  public void allOrderPoint(SelectionEvent event) {
    // The open cell editor is dealt with before the dialog appears; the boolean result is ignored.
    grid.canCloseEditor();
    Integer i = new PriceInputDialog(getShell(), "全発注点設定").open();
    // A null result means the dialog was cancelled. Negative values are dropped, while zero is
    // accepted and then shows as a blank cell.
    if (i == null) return;
    if (i < 0) return;
    GsQuantity qty = new GsQuantity(i);
    for (int j = 0; j < orderSlots.size(); j++) {
      orderSlots.get(j).orderPoint = qty;
    }
    // The slots were changed directly rather than through cell editors, so the whole grid is
    // redrawn.
    grid.redraw();
  }

  /**
   * すべての適正在庫設定
   */
  public void allAdequateStock(SelectionEvent event) {
    // Same flow as allOrderPoint, but it writes adequateStock.
    grid.canCloseEditor();
    Integer i = new PriceInputDialog(getShell(), "全適正在庫設定").open();
    if (i == null) return;
    if (i < 0) return;
    GsQuantity qty = new GsQuantity(i);
    for (int j = 0; j < orderSlots.size(); j++) {
      orderSlots.get(j).adequateStock = qty;
    }
    grid.redraw();
  }

  /**
   * すべての発注単位設定
   */
  public void allOrderUnit(SelectionEvent event) {
    // Same flow as allOrderPoint, but it writes orderUnit.
    grid.canCloseEditor();
    Integer i = new PriceInputDialog(getShell(), "全発注単位設定").open();
    if (i == null) return;
    if (i < 0) return;
    GsQuantity qty = new GsQuantity(i);
    for (int j = 0; j < orderSlots.size(); j++) {
      orderSlots.get(j).orderUnit = qty;
    }
    grid.redraw();
  }

  @Bound
  public Grid grid;

  /** コード */
  protected Column codeColumn = new NumberColumn("コード", "コード*****") {
    @Override
    protected boolean isSelectable() {return false;}
    @Override
    protected Number getNumber(int row) {
      return orderSlots.get(row).getGoods().gds_code;
    }
  };

  /** 商品名 */
  protected Column nameColumn = new Column("商品", null) {
    @Override
    protected boolean isSelectable() {return false;}
    @Override
    protected String getText(int row) {
      return orderSlots.get(row).getGoods().getFullName();
    }
  };

  /** 発注点 */
  protected Column orderPointColumn = new RightTextColumn("発注点", "123456789") {

    @Override
    protected String getText(int row) {
      GsQuantity value = orderSlots.get(row).orderPoint;
      // A zero quantity is shown as an empty cell, so 0 displays as "" and 12 displays as "12".
      if (value.isZero()) return "";
      return value.toString();
    }

    @Override
    public CellEditor createEditor(int row) {
      // Each edit gets a fresh editor whose getQuantity and setQuantity are bound to orderPoint.
      return new QuantityColumn() {
        @Override
        public int getQuantity(OrderSlot orderSlot) {
          return orderSlot.orderPoint.toInt();
        }
        @Override
        public boolean setQuantity(OrderSlot orderSlot, int i) {
          orderSlot.orderPoint = new GsQuantity(i);
          // Always returns true, so a commit in this column is never refused.
          return true;
        }
      };
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }
  };

  /** 適正在庫 */
  protected Column adequateStockColumn = new RightTextColumn("適正在庫", "123456789") {

    @Override
    protected String getText(int row) {
      GsQuantity value = orderSlots.get(row).adequateStock;
      if (value.isZero()) return "";
      return value.toString();
    }

    @Override
    public CellEditor createEditor(int row) {
      return new QuantityColumn() {
        @Override
        public int getQuantity(OrderSlot orderSlot) {
          return orderSlot.adequateStock.toInt();
        }
        @Override
        public boolean setQuantity(OrderSlot orderSlot, int i) {
          orderSlot.adequateStock = new GsQuantity(i);
          return true;
        }
      };
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }
  };

  /** 発注単位 */
  protected Column orderUnitColumn = new RightTextColumn("発注単位", "123456789") {

    @Override
    protected String getText(int row) {
      GsQuantity value = orderSlots.get(row).orderUnit;
      if (value.isZero()) return "";
      return value.toString();
    }

    @Override
    public CellEditor createEditor(int row) {
      return new QuantityColumn() {
        @Override
        public int getQuantity(OrderSlot orderSlot) {
          return orderSlot.orderUnit.toInt();
        }
        @Override
        public boolean setQuantity(OrderSlot orderSlot, int i) {
          orderSlot.orderUnit = new GsQuantity(i);
          return true;
        }
      };
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }
  };


  /** 数量編集 */
  public abstract class QuantityColumn extends CustomTextEditor {

    protected QuantityColumn() {
      // IntegerField is the text widget type; startEditing and tryCommit both cast customText to
      // it.
      super(IntegerField.class, null);
    }

    /** 編集開始する*/
    @Override
    public void startEditing(int row, int col) {
      IntegerField textEdit = (IntegerField)customText;
      OrderSlot orderSlot = orderSlots.get(row);
      // The slot's current value is loaded into the field before the base class begins editing.
      textEdit.setInt(getQuantity(orderSlot));
      super.startEditing(row, col);
    }

    /** 数量を取得する */
    protected abstract int getQuantity(OrderSlot orderSlot);

    /** 数量を設定する */
    protected abstract boolean setQuantity(OrderSlot orderSlot, int i);

    /** 入力の確定 */
    @Override
    public boolean tryCommit() {
      // An unmodified field commits without writing, so the slot keeps its existing GsQuantity.
      if (!isModified()) return true;
      IntegerField textEdit = (IntegerField)customText;
      OrderSlot orderSlot = orderSlots.get(editingRow);
      // A false result from setQuantity fails the commit and leaves the modified flag set.
      if (!setQuantity(orderSlot, textEdit.getInt())) return false;
      textEdit.clearModified();
      // Only the edited row is repainted after the value is stored.
      grid.invalidateRow(editingRow);
      return true;
    }

  }

  /**
   * 検証。
   */
  public Boolean validate() {
    // commit returns an error message, or null on success.
    String errMsg = orderSlots.commit(this);
    if (errMsg != null) {
      MessageDialogs.showError(getShell(), errMsg);
      // On error this returns null, not false, so getOutput yields null.
      return null;
    }
    return true;
  }

  /**
   * 発注ポリシー編集ダイアログの始動者
   */
  public static class EditorLauncher extends AbstractInputDialog<SupplierOrderPointEditor, Long[], Boolean> {
    public EditorLauncher(Control parentControl) {
      // Every launcher builds its own editor panel.
      super(parentControl, "発注ポリシー編集", new SupplierOrderPointEditor());
    }
    @Override
    protected void setInput(Long[] goodsIds) {
      panel.loadGoods(goodsIds);
    }
    @Override
    protected Boolean getOutput() {
      return panel.validate();
    }

  }
}
