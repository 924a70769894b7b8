/*
 * Lets the user set the carfare price for a batch of goods through a grid. CarfareDialog passes
 * the goods IDs to loadGoods. loadGoods builds a MultiGoodsPriceModel for PriceKind.Carfare, shows
 * its date on the date button and sizes the grid to the model. Every column and handler reads
 * slots from that model, so loadGoods must run before the grid paints or a button is used. Cell
 * edits, the "set all" button and the date picker change only the model. saveCarfare, called as
 * the dialog's output, asks for confirmation and writes the model.
 */
package com.cm55.gs.swt.pricing;

import com.cm55.gs.bl.goodslist.MultiGoodsPriceModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractInputDialog;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Layouts;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.GridControl.CellEditor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.CustomTextEditor;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.util.EDate;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.grid.MessageDialogs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 標準運賃の設定。
 */
public class CarfarePanel extends BasePanel {

  private static final Log LOG = LogFactory.getLog(CarfarePanel.class);
  
  /**
   * Takes an array of goods IDs as input. The output is true once the carfare has been written, or
   * null when the user declines the confirmation in saveCarfare.
   */
  public static class CarfareDialog extends AbstractInputDialog<CarfarePanel, Long[], Boolean> {
    public CarfareDialog(Control parentControl) {
      super(parentControl, "標準運賃設定", new CarfarePanel());
    }
    @Override
    protected void setInput(Long[] ids) {panel.loadGoods(ids);}
    @Override
    protected Boolean getOutput() {
      return panel.saveCarfare();
    }
  }
  
  /**
   * Null until loadGoods runs; each call replaces it with a fresh model for the new IDs.
   */
  protected MultiGoodsPriceModel carfare;
  
  public CarfarePanel() {
    // Each ButtonItem's third argument matches the name of an @EventHandler method below
    // ("selectDate", "setAll"), and the "dateButton" and "grid" names match the @Bound fields.
    Item gridItem = new LabeledItem(null, "標準運賃設定",
      new Layouts.ColumnLayout(null,
        new FieldItem("grid", Grid.class),
        new ActionItem(new ItemGroup(
          new ButtonItem("dateButton", "", "selectDate"),
          new ButtonItem(null, "全運賃設定", "setAll")
        ))
      )
    );

    panelItem = new FormItem(this, gridItem);
  }

  // =========================================================================
  // グリッド用コントロール
  @Bound public Button dateButton;
  @Bound public Grid grid;
  @Override
  protected void initialize() {
    // This array fixes the grid's column order: date at 0, goods at 1, carfare at 2.
    grid.setColumns(new Column[] {dateColumn, goodsColumn, carfareColumn});
  }

  protected void loadGoods(Long [] goodsIds) {
    carfare = new MultiGoodsPriceModel(session, goodsIds, PriceKind.Carfare);
    // The date button starts with empty text and shows the model's date from here on.
    dateButton.setText(carfare.getDate().toString());
    grid.setRowCount(carfare.size());
    
  }
  
  @EventHandler public void selectDate(SelectionEvent e) {
    
    // A null result means the picker was dismissed, so the model date and the button text stay
    // unchanged.
    EDate newDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE);
    if (newDate == null) return;    
    carfare.setDate(newDate);
    dateButton.setText(newDate.toString());

  }
  
  @EventHandler public void setAll(SelectionEvent e) {
    // 現在エディタを閉じる
    grid.closeEditor();
    
    Integer value = new PriceInputDialog(getShell(), "全運賃").open();
    if (value == null) return;
    // Negative input is dropped silently, but zero is accepted. For example, entering 500 gives
    // every slot GsPrice(500).
    if (value < 0) return;
    
    GsPrice price = new GsPrice(value);
    for (int i = 0; i< carfare.size(); i++) {
      carfare.getSlot(i).setPrice(price);
    }
    // The slots were changed directly in the model, so the grid must be redrawn to show the new
    // prices.
    grid.redraw();
  }
  
  private final void doNothing() {}
  
  private Column dateColumn = new Column("最終日付", "1111/11/11*") {
    @Override
    public String getText(int row) {
      return carfare.getSlot(row).getValidDateText();
    }
  };
  
  private Column goodsColumn = new Column("商品", null) {
    @Override
    public boolean isSelectable() {return false;}
    @Override
    public String getText(int row) {
      GoodsStore goodsStore = (GoodsStore)session.getStore(Goods.class);
      return carfare.getSlot(row).getGoods().getFullName();
    }
    
  };
  
  private Column carfareColumn = new Column("運賃", "01234567890") {
    @Override
    public int getAlignment(int row) {return 2;}
    @Override
    public String getText(int row) {
      return carfare.getSlot(row).getPrice().toString();
    }
    @Override
    public CellEditor createEditor(int row) {
      // The editor captures the row it was created for and reads and writes only that slot.
      return new PriceCellEditor() {
        @Override
        public int getValue() {return carfare.getSlot(row).getPrice().toInteger();}
        @Override
        public boolean applyValue(int value) {
          carfare.getSlot(row).setPrice(new GsPrice(value));
          // Always returns true, so tryCommit never refuses a value from this column.
          return true;
        }
      };
    }
  };
  
  /**
   * Template cell editor for integer prices. startEditing loads getValue() into the field, and
   * tryCommit passes the typed number to applyValue only when the text was modified.
   */
  public abstract class PriceCellEditor extends CustomTextEditor {
    
    protected PriceCellEditor() {
      // Passes IntegerField.class, which the casts of customText in both methods below depend on.
      super(IntegerField.class, null);
    }
    
    @Override
    public void startEditing(int row, int col) {
      IntegerField textEdit = (IntegerField)customText; 
      textEdit.setInt(getValue());
      super.startEditing(row, col);
    }
    
    @Override
    public boolean tryCommit() {
      // An unmodified field commits at once without calling applyValue.
      if (!isModified()) return true;
      IntegerField textEdit = (IntegerField)customText;
      
      // When applyValue refuses, this returns false before clearing the modified flag, so the edit
      // stays pending.
      if (!applyValue(textEdit.getInt())) return false;
      
      textEdit.clearModified();
      // Only the edited row is repainted, not the whole grid.
      grid.invalidateRow(editingRow);
      return true;
    }

    protected abstract int getValue();
    protected abstract boolean applyValue(int value);
  }
  
  /**
   * Returns null when the model supplies a confirmation message and the user answers no. Otherwise
   * it writes the model and returns true; with no message, it writes without asking.
   */
  protected Boolean saveCarfare() {
    if (LOG.isTraceEnabled()) LOG.trace("getOutput");

    final String s = carfare.getConfirmMessage();
    if (s != null) {
      boolean yes = MessageDialogs.askConfirm(getShell(), s);
      if (yes == false) return null;
    }
    carfare.write();    
    if (LOG.isTraceEnabled()) LOG.trace("end getOutput");
    return true;
  }
  
}
