/*
 * Shows a grid of replenishment settings for the goods of one depot and lets the user change them
 * row by row or for all rows at once, then validates and writes them. The constructor builds the
 * layout, initialize defines the grid columns, and setInput creates the SlotModel that every
 * column, editor and button handler reads and changes, so setInput must run before the grid is
 * used. ReplenishSettingWindow passes a ReplenishInput in and returns the result of save().
 * openDialog first locks the goods records and reports whether the window ended with a non-null
 * result.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.server.DepotLocation.DepotLocationStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.grid.GridControl.CellEditor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.CustomTextEditor;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.inventory.SlotModel;
import com.cm55.gs.bl.inventory.SlotModel.Slot;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * 補充点・適正展示数設定ダイアログ
 */
public class ReplenishSettingDialog extends BasePanel {

  /**
   * Window wrapper: setInput forwards the depot and goods ids to the panel, and getOutput returns
   * save(), which is null when validation fails and true after the model has been written.
   */
  public static class ReplenishSettingWindow
  extends AbstractInputDialog<ReplenishSettingDialog, ReplenishInput, Boolean> {
    public ReplenishSettingWindow(Control parentControl) {
      super(parentControl, "補充点・補充数量設定", new ReplenishSettingDialog());
    }
    @Override
    protected void setInput(ReplenishInput input) {
      panel.setInput(input);
    }
    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }
  
  private static final Log log = LogFactory.getLog(ReplenishSettingDialog.class);
  
  /**
   * Created in setInput; every column callback, editor and bulk-change handler dereferences it, so
   * they all depend on setInput having run first.
   */
  protected SlotModel slotModel;
  
  public ReplenishSettingDialog() {
    // The item names "group" and "grid" match the @Bound fields below, and the last argument of
    // each ButtonItem matches the name of an @EventHandler method in this class.
    Item gridItem = 
      new LabeledItem("group", "補充点・適正展示数設定",
        new ColumnLayout(
          null,
          new FieldItem("grid", Grid.class),
          new ActionItem(
            new ItemGroup(
              new Item[] {
                new LabeledItem(null, "全展示・非展示", new ItemGroup(new Item[] {
                  new ButtonItem(null,"全展示", "allDisplay"),
                  new ButtonItem(null,"全非展示","allNoDisplay"),
                })),
                new LabeledItem(null, "全適正展示数", new ItemGroup(new Item[] {
                  new ButtonItem(null, "全適正展示数","allShowQty"),
                  new ButtonItem(null, "適正在庫数取得", "getAdequateStock")
                })),
                new LabeledItem(null, "全補充点・補充数量", new ItemGroup(new Item[] {
                  new ButtonItem(null, "全補充点", "allMinQty"),
                  new ButtonItem(null, "全補充点率", "allMinQtyRate"),
                  new ButtonItem(null, "全補充数量","allFillQty")
                }))
              }
            )
          )
        )
      );
    panelItem = new FormItem(this, gridItem);
  }
  
  @Bound
  public Group group;
  
  @Bound
  public Grid grid;
  
  /**
   * The first five columns are read-only because isSelectable returns false; the display column is
   * toggled by a click, and the last three columns are edited in place through SlotValueEditor
   * subclasses.
   */
  @Override
  protected void initialize() {
    // gridの列を設定する
    grid.setColumns(new Column[] { 
      
      // ｺｰﾄﾞ
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected boolean isSelectable() {
          return false;
        }

        @Override
        protected Number getNumber(int row) {
          SlotModel.Slot slot = slotModel.getSlot(row);
          return slot.getGoods().gds_code;
        }
      },
      
      // 商品名
      new Column("商品", null) {
        @Override
        protected boolean isSelectable() {
          return false;
        }

        @Override
        protected String getText(int row) {
          SlotModel.Slot slot = slotModel.getSlot(row);
          return slot.getGoods().getFullName();
        }
      },

      // 適正在庫数
      new RightTextColumn("適正在庫数", "123456789012") {
        @Override
        protected boolean isSelectable() {
          return false;
        }

        @Override
        protected String getText(int row) {
          SlotModel.Slot slot = slotModel.getSlot(row);
          return slot.getAdequateStock().toString();
        }
      },

      // 発注点
      new RightTextColumn("発注点", "123456789") {
        @Override
        protected boolean isSelectable() {
          return false;
        }

        @Override
        protected String getText(int row) {
          SlotModel.Slot slot = slotModel.getSlot(row);
          return slot.getOrderPoint().toString();
        }

      },

      // 発注単位
      new RightTextColumn("発注単位", "123456789") {
        @Override
        protected boolean isSelectable() {
          return false;
        }

        @Override
        protected String getText(int row) {
          SlotModel.Slot slot = slotModel.getSlot(row);
          return slot.getOrderUnit().toString();
        }
        
      },

      // 展示
      new TextColumn("展示", "展示する") {

        @Override
        protected String getText(int row) {
          SlotModel.Slot slot = slotModel.getSlot(row);
          if (slot.display) return "する";
          return "";

        }

        // Each click flips the display flag, so clicking twice restores it; only this row is
        // repainted.
        @Override
        protected void onClick(int row) {
          SlotModel.Slot slot = slotModel.getSlot(row);
          slot.display = !slot.display;
          grid.invalidateRow(row);
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

      },

      // 適正展示数
      new RightTextColumn("適正展示数", "123456789012") {
        @Override
        protected String getText(int row) {
          Slot slot = slotModel.getSlot(row);
          return slot.displayQuantity.toString();
        }

        // Reads and writes displayQuantity as an int wrapped in GsQuantity; setValue always
        // returns true, so a commit from this editor is never rejected.
        @Override
        public CellEditor createEditor(int row) {
          return new SlotValueEditor() {
            @Override
            public int getValue(Slot slot) {
              return slot.displayQuantity.toInteger();
            }
            @Override
            public boolean setValue(Slot slot, int value) {
              slot.displayQuantity = new GsQuantity(value);
              return true;
            }
          };
        }
        
      },
        
      // 補充点
      new RightTextColumn("補充点", "123456789") {
        @Override
        protected String getText(int row) {
          Slot slot = slotModel.getSlot(row);
          return slot.minQuantity.toString();
        }

        // Same pattern as the display-quantity editor, but for minQuantity, which is held directly
        // as a field of the slot.
        @Override
        public CellEditor createEditor(int row) {
          return new SlotValueEditor() {
            @Override
            public int getValue(Slot slot) {
              return slot.minQuantity.toInteger();
            }
            @Override
            public boolean setValue(Slot slot, int value) {
              slot.minQuantity = new GsQuantity(value);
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
      new RightTextColumn("補充数量", "123456789") {
        @Override
        protected String getText(int row) {
          Slot slot = slotModel.getSlot(row);
          return slot.getFillQuantity().toString();
        }

        // Unlike the other two editors, the fill quantity is reached through getFillQuantity and
        // setFillQuantity rather than through a field.
        @Override
        public CellEditor createEditor(int row) {
          return new SlotValueEditor() {
            @Override
            public int getValue(Slot slot) {
              return slot.getFillQuantity().toInteger();
            }
            @Override
            public boolean setValue(Slot slot, int value) {
              slot.setFillQuantity(new GsQuantity(value));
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
   * Puts the depot name into the group title, builds the model from the session, depot and goods
   * ids, and then sets the row count so that the grid asks the columns for each row's values.
   */
  public void setInput(ReplenishInput input) {
    if (log.isTraceEnabled()) log.trace("setInput " +input);
    group.setText("「" +input.depot.dpt_name + "」補充点・適正展示数設定");
    DepotLocationStore dplStore = (DepotLocationStore)session.getStore(DepotLocation.class);
    slotModel = new SlotModel(session, input.depot, input.goodsIds);
    grid.setRowCount(slotModel.getRowCount());
  }
  
  private final void noop() { 
  }
  
  /**
   * Each bulk handler closes any open cell editor, changes every slot through the model, and then
   * redraws the whole grid, because every row may have changed.
   */
  @EventHandler
  public void allDisplay(SelectionEvent e) {
    grid.closeEditor();
    slotModel.setAllDisplay(true);
    grid.redraw();
  }
  
  @EventHandler
  public void allNoDisplay(SelectionEvent e) {
    grid.closeEditor();
    slotModel.setAllDisplay(false);
    grid.redraw();
  }
  
  @EventHandler
  public void allShowQty(SelectionEvent e) {
    grid.closeEditor();
    // A null result leaves everything unchanged, and negative numbers are ignored; zero is
    // accepted and applied to every slot.
    Integer value = new PriceInputDialog(getShell(), "全適正展示数").open();
    if (value == null) return;
    if (value < 0) return;
    slotModel.setAllDisplayQuantity(new GsQuantity(value));
    grid.redraw();
  }

  @EventHandler
  public void getAdequateStock(SelectionEvent e) {
    grid.closeEditor();
    slotModel.useAdequateStock();
    grid.redraw();
  }
  
  @EventHandler
  public void allMinQty(SelectionEvent e) {
    grid.closeEditor();
    Integer value = new PriceInputDialog(getShell(), "全補充点").open();
    if (value == null) return;
    if (value < 0) return;
    slotModel.setAllMinQuantity(new GsQuantity(value));
    grid.redraw();
  }
  
  @EventHandler
  public void allMinQtyRate(SelectionEvent e) {
    grid.closeEditor();
    // The number is entered as a percentage, as the prompt label shows, so 50 is passed to
    // setAllMinRate as 50, not as 0.5.
    Integer value = new PriceInputDialog(getShell(), "全補充点率(%)").open();
    if (value == null) return;
    if (value < 0) return;
    slotModel.setAllMinRate(value);
    grid.redraw();
  }

  @EventHandler
  public void allFillQty(SelectionEvent e) {
    grid.closeEditor();
    Integer value = new PriceInputDialog(getShell(), "全補充数量").open();
    if (value == null) return;
    if (value < 0) return;
    slotModel.setAllFillQuantity(new GsQuantity(value));
    grid.redraw();
  }
  
  // ========================================================
  // 数値セル編集
  // ========================================================   
  public abstract class SlotValueEditor extends CustomTextEditor {
    /**
     * Uses an IntegerField as the text control, so the editor holds only integer values.
     */
    protected SlotValueEditor() { super(IntegerField.class, null); }
  
    /**
     * Subclasses map a slot to the edited integer and back; if setValue returns false, tryCommit
     * fails and the value is not treated as committed.
     */
    protected abstract int getValue(SlotModel.Slot slot);
    protected abstract boolean setValue(SlotModel.Slot slot, int value);
    
    /**
     * Loads the slot's current value into the field before the parent starts editing, so the user
     * edits the existing number rather than an empty field.
     */
    @Override
    public void startEditing(int row, int col) {
      // 現在の値をセットする
      IntegerField textEdit = (IntegerField)customText;
      SlotModel.Slot slot = slotModel.getSlot(row);
      textEdit.setInt(getValue(slot));
      // 親に編集開始させる
      super.startEditing(row, col);
    }
    
    /**
     * 入力された値を取り出し、データにセットする。
     */
   @Override
    public boolean tryCommit() {
      // 変更がなければ成功とする
      if (!isModified()) return true;
      // When the field is unmodified, tryCommit has already returned true, so an untouched cell
      // does not overwrite the slot.
      IntegerField textEdit = (IntegerField)customText;
      // 変更された値をデータにセットする
      if (!setValue(slotModel.getSlot(editingRow), textEdit.getInt())) return false;
      // 変更フラグをクリアして行を再描画する
      textEdit.clearModified();
      // After a successful set the modified flag is cleared, so a second commit does nothing; only
      // the edited row is repainted.
      grid.invalidateRow(editingRow);
      return true;
    }
   
    protected Slot getSlot(int row) {
      return slotModel.getSlot(row);
    }
  }
  
  /**
   * Holds the input to the dialog: the depot whose slots are edited, and the goods ids that select
   * the rows.
   */
  public static class ReplenishInput {
    public final Depot depot;
    public final Long[] goodsIds;
    public ReplenishInput(Depot depot, Long[] goodsIds) {
      this.depot = depot;
      this.goodsIds = goodsIds;
    }
    @Override
    public String toString() {
      return "Input depot:" +depot +", goodsIds:" +Arrays.toString(goodsIds);
    }
  }

  
  // ========================================================
  // 保存
  // ======================================================== 
  public Boolean save() {
    
    // validate returns an error message or null. When there is an error it is shown, null is
    // returned and nothing is written, so the window gets no result.
    String err = slotModel.validate();
    if (err != null) {
      MessageDialogs.showError(getShell(), err);
      return null;
    }
    
    slotModel.write();
    return true;
  }
  
  /**
   * Locks the goods record ids first. If the lock fails, false is returned and no window opens;
   * otherwise the result is true only when the window returns a non-null result, which is the
   * value of a successful save.
   */
  public static boolean openDialog(Control control, Session session, Depot depot, Long[] goodsIds) {
    if (!AccessChecker.lockRecordIds(control, session, goodsIds)) return false;  
    Boolean result = new ReplenishSettingWindow(control).executeWith(session, new ReplenishInput(depot, goodsIds));
    if (result != null) return true;
    return false;
  }
  
}
