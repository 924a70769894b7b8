/*
 * Edits per-goods ordering and replenishment settings for a set of goods, per depot, in one grid.
 * loadGoods builds a FillOrderModel from the session and the goods ids, hands its depots to the
 * depot filter list and sizes the grid. Picking a depot calls setDepot on the model and redraws.
 * Every cell reads and writes its row's FillOrderSlot through fillModel, either by editing a cell
 * with a QuantityEditor or by buttons that apply one value or rule through the model.
 * FillSettingDialog drives the panel: its input calls loadGoods, and its output calls commit,
 * which validates the model before writing it.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.FillOrderModel;
import com.cm55.gs.bl.inventory.FillOrderModel.FillOrderSlot;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.chooser.CategoryStateSelection;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.server.DepotFilterList;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.IntegerField;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.grid.MessageDialogs;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * 発注・補充設定パネル
 */
public class FillSettingPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(FillSettingPanel.class);

  /**
   * Points the help action at the order and fill section of the goods operation help page.
   */
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GoodsOperation.html#OrderFillSet");
  }

  // 上部デポパネル
  private DepotFilterList depotPanel;

  @Bound
  public Group group;
  @Bound
  public Grid grid;

  /**
   * Builds the form layout only; grid is not touched here, and its columns are set up in
   * initialize.
   */
  public FillSettingPanel() {
    // The depot chooser is registered as a child panel, and its own panel item goes at the top of
    // the column layout below.
    addChildren(depotPanel 
          = new DepotFilterList(
            false, "補充設定デポ選択", true));
  
    // Each ButtonItem's third argument matches the name of an @EventHandler method in this class,
    // e.g. "allAdequateStock" and allAdequateStock(SelectionEvent), so rename both together.
    Item orderItem = new LabeledItem(null, "発注設定", new ItemList(new Item[] {
        new LabeledItem(null, "全適正在庫", new ItemGroup(new Item[]{
          new ButtonItem(null, "全適正在庫設定", "allAdequateStock"), 
          new ButtonItem(null, "ﾎﾞｰﾙ入数取得", "setQtyPerBoardToAllAdequateStock")
        })),
        new LabeledItem(null, "全発注点", new ItemGroup(new Item[]{
          new ButtonItem(null, "全発注点設定", "allOrderPoint"), 
          new ButtonItem(null, "全発注点率", "allOrderPointRate")
        })),
        new LabeledItem(null, "全発注単位", new ItemGroup(new Item[]{
          new ButtonItem(null, "全発注単位設定", "allOrderUnit"), 
          new ButtonItem(null, "ﾎﾞｰﾙ入数取得", "setQtyPerBoardToAllOrderUnit")
        }))
    }));

    Item fillItem = new LabeledItem(null, "補充設定", new ItemList(new Item[] {
        new LabeledItem(null, "全展示・非展示", new ItemGroup(new Item[]{
          new ButtonItem(null, "全展示", "allDisplay"), 
          new ButtonItem(null, "全非展示", "allNoDisplay")
        })),
        new LabeledItem(null, "全適正展示数", new ItemGroup(new Item[]{
          new ButtonItem(null, "全適正展示数", "allShowQty"), 
          new ButtonItem(null, "適正在庫数取得", "setAdequateStockToAllShowQty")
        })),
        new LabeledItem(null, "全補充点・補充数量", new ItemGroup(new Item[]{
          new ButtonItem(null, "全補充点", "allMinQty"), 
          new ButtonItem(null, "全補充点率", "allMinQtyRate"), 
          new ButtonItem(null, "全補充数量", "allFillQty")
        }))
    }));
    
    // From top to bottom: the depot chooser, the settings grid, then one ItemGroup holding the
    // order and fill button sets.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        depotPanel.getPanelItem(), 
        new FieldItem("grid", Grid.class),
        new ItemGroup(new Item[] {orderItem, fillItem})  
    ));
  }

  // FillOrderModel
  private FillOrderModel fillModel;

  /**
   * grid must already be bound when this runs, since it is used directly. Every column getter
   * calls fillModel.getSlot(row), so no row can be drawn before loadGoods has set fillModel and
   * the row count.
   */
  @Override
  protected void initialize() {
    // The string matches the depotSelection handler further down.
    depotPanel.addListener(CategoryStateSelection.class, this, "depotSelection");
    grid.setColumns(new GridControl.Column[] {
      // コード
      new GridControl.NumberColumn("ｺｰﾄﾞ", "1234567890") {
        // The code, name, case and board columns supply no editor and return false from
        // isSelectable.
        @Override
        protected Number getNumber(int row) {
          return fillModel.getSlot(row).getGoods().gds_code;
        }

        @Override
        protected boolean isSelectable() {
          return false;
        }
      },
      // 商品
      new GridControl.Column("商品", null) {

        @Override
        protected String getText(int row) {
          return fillModel.getSlot(row).getGoods().getFullName();
        }

        @Override
        protected boolean isSelectable() {
          return false;
        }
      },
      // ｹｰｽ入数
      new GridControl.RightTextColumn("ｹｰｽ入数", "123456789") {

        @Override
        protected String getText(int row) {
          int qty = fillModel.getSlot(row).getGoods().gds_qty_per_case;
          // A case quantity of zero or below shows as an empty cell, e.g. 0 gives "" and 24 gives
          // "24"; the board column below uses the same rule.
          if (qty <= 0)
            return "";
          return "" + qty;
        }

        @Override
        protected boolean isSelectable() {
          return false;
        }
      },
      // ﾎﾞｰﾙ入数
      new GridControl.RightTextColumn("ﾎﾞｰﾙ入数", "123456789") {

        @Override
        protected String getText(int row) {
          int qty = fillModel.getSlot(row).getGoods().gds_qty_per_board;
          if (qty <= 0)
            return "";
          return "" + qty;
        }

        @Override
        protected boolean isSelectable() {
          return false;
        }
      },
      // ダミー
      new GridControl.Column("", "   ") {

        // Spacer column that always shows empty text, placed between the goods data columns and
        // the order setting columns.
        @Override
        protected String getText(int row) {
          return "";
        }
        
      },
      // 適正在庫数
      new GridControl.RightTextColumn("適正在庫数", "123456789012") {

        @Override
        protected String getText(int row) {
          return fillModel.getSlot(row).getAdequateStock().toString();
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        // Each editable quantity column supplies a QuantityEditor whose getValue reads one
        // GsQuantity of the slot as an int and whose setValue wraps the typed int in a new
        // GsQuantity; setValue returns true, so the value is never refused at this level.
        @Override
        public GridControl.CellEditor createEditor(int row) {
          return 
            new QuantityEditor() {
              @Override
              public int getValue(FillOrderSlot slot) {
                return slot.getAdequateStock().toInteger();
              }

              @Override
              public boolean setValue(FillOrderSlot slot, int i) {
                slot.setAdequateStock(new GsQuantity(i));
                return true;
              }
              
            };
        }
        
      },
      // 発注点
      new GridControl.RightTextColumn("発注点", "123456789") {

        @Override
        protected String getText(int row) {
          return fillModel.getSlot(row).getOrderPoint().toString();
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        public GridControl.CellEditor createEditor(int row) {
          return 
            new QuantityEditor() {
              @Override
              public int getValue(FillOrderSlot slot) {
                return slot.getOrderPoint().toInteger();
              }

              @Override
              public boolean setValue(FillOrderSlot slot, int i) {
                slot.setOrderPoint(new GsQuantity(i));
                return true;
              }
              
            };
        }
        
      },
      // 発注単位
      new GridControl.RightTextColumn("発注単位", "123456789") {

        @Override
        protected String getText(int row) {
          return fillModel.getSlot(row).getOrderUnit().toString();
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        public GridControl.CellEditor createEditor(int row) {
          return 
            new QuantityEditor() {
              @Override
              public int getValue(FillOrderSlot slot) {
                return slot.getOrderUnit().toInteger();
              }

              @Override
              public boolean setValue(FillOrderSlot slot, int i) {
                slot.setOrderUnit(new GsQuantity(i));
                return true;
              }
              
            };
        }
        
      },
      // ダミー
      new GridControl.Column("", "   ") {

        // Second empty spacer, between the order setting columns and the fill setting columns
        // (display, show quantity, fill point, fill quantity).
        @Override
        protected String getText(int row) {
          return "";
        }
      },
      // 展示
      new GridControl.TextColumn("展示", "展示する") {

        @Override
        protected String getText(int row) {
          // The flag shows as "する" when on and blank when off; this column overrides onClick
          // rather than createEditor.
          return fillModel.getSlot(row).isDisplay() ? "する" : "";
        }

        @Override
        protected void onClick(int row) {
          FillOrderSlot slot = fillModel.getSlot(row);
          slot.setDisplay(!slot.isDisplay());
          // Only this row is repainted, since the toggle changes a single slot.
          grid.invalidateRow(row);
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }
      },
      // 適正展示数
      new GridControl.RightTextColumn("適正展示数", "123456789012") {

        @Override
        protected String getText(int row) {
          return fillModel.getSlot(row).getShowQty().toString();
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        public GridControl.CellEditor createEditor(int row) {
          return 
            new QuantityEditor() {
              @Override
              public int getValue(FillOrderSlot slot) {
                return slot.getShowQty().toInteger();
              }

              @Override
              public boolean setValue(FillOrderSlot slot, int i) {
                slot.setShowQty(new GsQuantity(i));
                return true;
              }
              
            };
        }
        
      },
      // 補充点
      new GridControl.RightTextColumn("補充点", "123456789") {

        @Override
        protected String getText(int row) {
          return fillModel.getSlot(row).getMinQty().toString();
        }

        @Override
        public GridControl.CellEditor createEditor(int row) {
          return 
            new QuantityEditor() {
              @Override
              public int getValue(FillOrderSlot slot) {
                return slot.getMinQty().toInteger();
              }

              @Override
              public boolean setValue(FillOrderSlot slot, int i) {
                slot.setMinQty(new GsQuantity(i));
                return true;
              }
              
            };
        }
        
        @Override
        protected boolean isEditable(int row) {
          return true;
        }
      },
      // 補充数量
      new GridControl.RightTextColumn("補充数量", "123456789") {

        @Override
        protected String getText(int row) {
          return fillModel.getSlot(row).getFillQty().toString();
        }

        @Override
        public GridControl.CellEditor createEditor(int row) {
          return 
            new QuantityEditor() {
              @Override
              public int getValue(FillOrderSlot slot) {
                return slot.getFillQty().toInteger();
              }

              @Override
              public boolean setValue(FillOrderSlot slot, int i) {
                // Unlike the other editors, the typed fill quantity is passed to the slot's
                // adjustMin rather than to a setter named for the field.
                slot.adjustMin(new GsQuantity(i));
                return true;
              }
              
            };
        }
        
        @Override
        protected boolean isEditable(int row) {
          return true;
        }
      }
    });

  }

  /**
   * Must run before the grid draws or a depot is chosen, because every column getter and
   * depotSelection dereference fillModel. A second call replaces the model, the depot list and the
   * row count.
   */
  public void loadGoods(Long[] goodsIds) {
    if (log.isTraceEnabled())
      log.trace("setInput " + goodsIds);

    // FillOrderModelを構築する.
    fillModel = new FillOrderModel(session, goodsIds);

    // デポリスト選択を構築する。
    depotPanel.setDepots(fillModel.getDepots());
    
    DepotLocation.DepotLocationStore store = (DepotLocation.DepotLocationStore) session.getStore(DepotLocation.class);
    
    // Row indexes handed to the column getters range up to this slot count.
    grid.setRowCount(fillModel.slotCount());
    
  }

  // 選択されたデポを設定する。    
  @EventHandler
  public void depotSelection(CategoryStateSelection e) {
    // The cast assumes the list only holds Depot objects, as supplied through setDepots in
    // loadGoods. Cells read through fillModel, so a full redraw shows the rows after the depot
    // switch.
    fillModel.setDepot((Depot)e.selection);
    grid.redraw();
  }

  // 全適正在庫設定
  @EventHandler
  public void allAdequateStock(SelectionEvent e) {

    // Each bulk handler first closes any open cell editor, so no edit in progress is left over
    // rows that the model is about to rewrite.
    grid.closeEditor();

    // 適正在庫数の指定
    Integer num = new PriceInputDialog(getShell(), "全適正在庫数").open();
    // A null result ends the handler with no change. A negative number is dropped the same way,
    // without a message, while zero is accepted.
    if (num == null)
      return;

    // 入力チェック
    if (num < 0)
      return;

    // 適正在庫数を指定数にセットする
    fillModel.setAllAdequateStock(new GsQuantity(num));

    // グリッドを再描画する
    grid.redraw();
  }

  @EventHandler
  public void setQtyPerBoardToAllAdequateStock(SelectionEvent e) {

    // Declining the confirmation returns before the model is touched.
    grid.closeEditor();

    // 確認メッセージ。
    if (!MessageDialogs.askConfirm(getShell(), 
        "全商品について、ボール入数を適正在庫数にコピーします。\n"
      + "ボール入数未設定の場合はケース入数が使用されます。\n" 
      + "ケース入数未設定の場合は何も行いません。")
    )
      return;

    // ボール入数を適正在庫数へコピー
    fillModel.resetAdequateToBoard();

    // グリッドを再描画する
    grid.redraw();

  }

  // 全発注点設定
  @EventHandler
  public void allOrderPoint(SelectionEvent e) {

    grid.closeEditor();

    // 発注点数の指定
    Integer num = new PriceInputDialog(getShell(), "全発注点数").open();
    if (num == null)
      return;

    // 入力チェック
    if (num < 0)
      return;

    // 発注点数を指定数にセットする
    fillModel.setAllOrderPoint(new GsQuantity(num));

    // グリッドを再描画する
    grid.redraw();
  }

  // 全発注点率
  @EventHandler
  public void allOrderPointRate(SelectionEvent e) {

    // The number is passed unchanged as a percentage, e.g. typing 50 calls
    // setOrderPointByRate(50); zero passes the check.
    grid.closeEditor();

    // 発注点率の指定
    Integer num = new PriceInputDialog(getShell(), "全発注点率(%)").open();
    if (num == null)
      return;

    // 入力チェック
    if (num < 0)
      return;

    // 発注点率をセットする
    fillModel.setOrderPointByRate(num);

    // グリッドを再描画する
    grid.redraw();
  }

  // 全発注単位設定
  @EventHandler
  public void allOrderUnit(SelectionEvent e) {

    grid.closeEditor();

    // 発注単位数の指定
    Integer num = new PriceInputDialog(getShell(), "全発注単位数").open();
    if (num == null)
      return;

    // 入力チェック
    if (num < 0)
      return;

    // 発注単位数を指定数にセットする
    fillModel.setAllOrderUnit(new GsQuantity(num));

    // グリッドを再描画する
    grid.redraw();
  }

  @EventHandler
  public void setQtyPerBoardToAllOrderUnit(SelectionEvent e) {

    grid.closeEditor();

    // 確認メッセージ。
    if (!MessageDialogs.askConfirm(getShell(), 
        "全商品について、ボール入数を発注単位にコピーします。\n" 
      + "ボール入数未設定の場合はケース入数が使用されます。\n" 
      + "ケース入数未設定の場合は何も行いません。")
    )
      return;

    // ボール入数を発注単位へコピー
    fillModel.resetAdequateAndUnit();

    // グリッドを再描画する
    grid.redraw();
  }

  // 全展示
  @EventHandler
  public void allDisplay(SelectionEvent e) {

    grid.closeEditor();

    // No dialog here: true is passed straight to setAllDisplay, then the whole grid is redrawn.
    fillModel.setAllDisplay(true);

    // グリッドを再描画する
    grid.redraw();
  }

  // 全非展示
  @EventHandler
  public void allNoDisplay(SelectionEvent e) {

    grid.closeEditor();

    fillModel.setAllDisplay(false);

    // グリッドを再描画する
    grid.redraw();
  }

  // 全適正展示数
  @EventHandler
  public void allShowQty(SelectionEvent e) {

    grid.closeEditor();

    // 適正展示数の指定
    Integer num = new PriceInputDialog(getShell(), "全適正展示数").open();
    if (num == null)
      return;

    // 入力チェック
    if (num < 0)
      return;

    // 適正展示数を指定数にセットする
    fillModel.setAllShowQty(new GsQuantity(num));

    // グリッドを再描画する
    grid.redraw();
  }

  @EventHandler
  public void setAdequateStockToAllShowQty(SelectionEvent e) {

    // Asks for confirmation only, with no value prompt; setShowQtyToAdequate is called on the
    // model.
    grid.closeEditor();

    // 確認メッセージ。
    if (!MessageDialogs.askConfirm(getShell(), 
      "全商品について、適正在庫数を適正展示数にコピーします。"
    )
      )
      return;

    // 適正在庫数を適正展示数へコピー
    fillModel.setShowQtyToAdequate();

    // グリッドを再描画する
    grid.redraw();

  }

  // 全補充点設定
  @EventHandler
  public void allMinQty(SelectionEvent e) {

    grid.closeEditor();

    // 補充点数の指定
    Integer num = new PriceInputDialog(getShell(), "全補充点").open();
    if (num == null)
      return;

    // 入力チェック
    if (num < 0)
      return;

    // 補充点数を指定数にセットする
    fillModel.setAllMinQty(new GsQuantity(num));

    // グリッドを再描画する
    grid.redraw();
  }

  // 全補充点率設定
  @EventHandler
  public void allMinQtyRate(SelectionEvent e) {

    grid.closeEditor();

    // 補充点率の指定
    Integer num = new PriceInputDialog(getShell(), "全補充点率(%)").open();
    if (num == null)
      return;

    // 入力チェック
    if (num < 0)
      return;

    // 補充点率をセットする
    fillModel.setMinQtyByRate(num);

    // グリッドを再描画する
    grid.redraw();
  }

  // 全補充数量
  @EventHandler
  public void allFillQty(SelectionEvent e) {

    grid.closeEditor();

    // 補充数量の指定
    Integer num = new PriceInputDialog(getShell(), "全補充数量").open();
    if (num == null)
      return;

    // 入力チェック
    if (num < 0)
      return;

    // 補充数を指定数にセットする
    fillModel.setAllFillQty(new GsQuantity(num));

    // grid再描画
    grid.redraw();
  }


  private final void noOp() {};

  
  /**
   * Base in-cell editor for the quantity columns: it loads the slot's value into an IntegerField
   * when editing starts and writes it back on commit, while subclasses choose the slot field
   * through getValue and setValue. It is an inner class because it reads fillModel and grid from
   * the enclosing panel.
   */
  public
  abstract class QuantityEditor extends GridControl.CustomTextEditor {
    
    protected QuantityEditor() {
      // customText is cast to IntegerField in startEditing and tryCommit, which relies on this
      // class argument.
      super(IntegerField.class, null);
    }
    
    @Override
    public void startEditing(int row, int col) {
      IntegerField textEdit = (IntegerField)customText;
      FillOrderSlot slot = fillModel.getSlot(row);
      // The field is filled before super.startEditing, so the editor opens showing the slot's
      // current value.
      textEdit.setInt(getValue(slot));
      super.startEditing(row, col);
    }
    
    /**
     * An unchanged field commits at once without touching the model. A false from setValue is
     * returned as is and skips clearModified and the repaint; otherwise the edited row is
     * repainted and true returned.
     */
    @Override
    public boolean tryCommit() {
      
      // 未変更の場合は無条件にOK
      if (!isModified()) return true;

      IntegerField textEdit = (IntegerField)customText;
      
      // モデルに反映する
      if (!setValue(fillModel.getSlot(editingRow), textEdit.getInt()))
        return false;
      
      // With the modified mark cleared, a second tryCommit with no new typing returns early
      // instead of writing the same value again.
      textEdit.clearModified();
      
      // 表示を更新
      grid.invalidateRow(editingRow);
      
      return true;
    }
    
    protected FillOrderSlot getSlot(int row) {
      return fillModel.getSlot(row);
    }
    
    protected abstract int getValue(FillOrderSlot slot);
    
    /**
     * Return false to refuse the value; every subclass in this panel returns true.
     */
    protected abstract boolean setValue(FillOrderSlot slot, int value);
    
  }
  
  
  /**
   * Dialog wrapper: the input is the goods id array, and the output is commit's result, true after
   * writing or null when validation fails.
   */
  public static class FillSettingDialog extends AbstractInputDialog<FillSettingPanel, Long[], Boolean> {

    public FillSettingDialog(Control parentControl) {
      super(parentControl, "発注・補充設定", new FillSettingPanel());
    }

    @Override
    protected void setInput(Long[] ids) {
      panel.loadGoods(ids);
    }

    @Override
    protected Boolean getOutput() {
      return panel.commit();
    }
  }
  
  /**
   * 発注・補充設定を入力する。
   */
  public static class FillSettingInput {
    /**
     * Holds a depot and goods ids in final fields; the array is stored as passed.
     */
    public final Depot depot;
    public final Long[] goodsIds;

    public FillSettingInput(Depot depot, Long[] goodsIds) {
      this.depot = depot;
      this.goodsIds = goodsIds;
    }

    @Override
    public String toString() {
      // goodsIds is concatenated as an array, so it prints the array's default identity string,
      // not its elements.
      return "Input depot:" + depot + ", goodsIds:" + goodsIds;
    }
  }

  /**
   * Validation comes before writing: a non-null message from validate is shown and null is
   * returned with nothing written; otherwise the model is written and true returned. loadGoods
   * must have run first.
   */
  public Boolean commit() {
    
    String err = fillModel.validate();
    if (err != null) {
      MessageDialogs.showError(getShell(), err);
      return null;
    }
    
    fillModel.write();
    
    return true;
  }
  
}
