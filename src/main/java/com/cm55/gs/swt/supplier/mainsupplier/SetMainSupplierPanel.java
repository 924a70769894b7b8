/*
 * Lets the user set a main supplier and that supplier's item code for each of a given set of
 * goods. MainSupplierDialog hands the goods ids to loadSlots, which builds a MainSupplierSetting
 * and sizes the grid. Every column then reads its row from that setting's slots, so loadSlots must
 * run before the grid draws. Clicking the supplier cell opens a supplier popup under the cell, the
 * code cell asks for text only once a supplier is set, and the button applies one supplier to
 * every row. Changes stay in the slots until the dialog's output calls save, which writes them.
 */
package com.cm55.gs.swt.supplier.mainsupplier;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.supplier.MainSupplierSetting;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.menu.SupplierMenu;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class SetMainSupplierPanel extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(SetMainSupplierPanel.class);
  
  /**
   * Input is an array of goods ids and output is a Boolean, so the dialog result comes from save.
   */
  public static class MainSupplierDialog extends AbstractInputDialog<SetMainSupplierPanel, Long[], Boolean> {
    
    public MainSupplierDialog(Control parentControl) {
      super(parentControl, "主仕入先設定", new SetMainSupplierPanel());
    }
    
    @Override
    protected void setInput(Long[] ids) {
      panel.loadSlots(ids);
    }
    
    @Override
    protected Boolean getOutput() {
      
      // save always yields TRUE once the write returns.
      return panel.save();
    }
  }
  
  /**
   * Created in initialize and shared by the supplier cell and the set-all button.
   */
  private SupplierMenu supplierPopup;
  
  @Bound public Grid grid;

  private MainSupplierSetting goodsSlots;
  
  public SetMainSupplierPanel() {
    
    Item gridItem = new LabeledItem(null, "主仕入先設定", new ColumnLayout(
      
      null, 
      
      new FieldItem("grid", Grid.class),
      new ActionItem(
          new ButtonItem("setSupplierButton", "全主仕入先設定", "setAllMainSupplier")
      )
    ));
    
    panelItem = new FormItem(this, gridItem);    
    
  }
  
  @Bound public Button setSupplierButton;
  
  @Override
  protected void initialize() {
    supplierPopup = new SupplierMenu(getShell(), session);
    
    grid.setRowSelect(true);
    grid.setColumns(new Column[] {
      
      new NumberColumn("コード", "0123456789") {
        @Override
        protected Number getNumber(int row) {
          return goodsSlots.getSlot(row).getGoods().gds_code;
        }        
      },
      
      new Column("商品名", null) {
        @Override
        protected String getText(int row) {
          return goodsSlots.getSlot(row).getGoods().getName();
        }
        
      },
      new Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        protected String getText(int row) {
          return goodsSlots.getSlot(row).getGoods().getMakerName();
        }        
      },
      new RightTextColumn("JAN", "012345678901234") {
        @Override
        protected String getText(int row) {
          return goodsSlots.getSlot(row).getGoods().getJanString();
        }
      },
            
      new Column("主仕入先", "主仕入先主仕入先主仕入先") {
        @Override
        protected String getText(int row) {
          // Goods with no main supplier show an empty cell.
          Supplier supplier = goodsSlots.getSlot(row).getMainSupplier();
          if (supplier == null) return "";
          return supplier.getName();
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        protected void onClick(int row) {          
          if (logger.isTraceEnabled()) logger.trace("MainSupplier clicked");
            // The open cell editor is closed before the popup appears, so the two do not overlap.
            getGrid().closeEditor();
            // The slot is captured when the cell is clicked, so the later callback updates the row
            // that was clicked.
            final MainSupplierSetting.Slot slot = goodsSlots.getSlot(row);       
            
            
            // The popup is anchored at the cell's lower-left corner, just below the clicked cell.
            Rectangle rect = getCellRect(row);
            supplierPopup.showAt(
              getGrid(), 
              new Point(rect.x, rect.y+rect.height), 
              new SelectionCallback<Supplier>() {
                @Override
                public void accept(Supplier supplier) {
                  if (logger.isTraceEnabled()) logger.trace("change to " + supplier);
                  slot.setMainSupplier(supplier);
                  // Only the changed row is redrawn.
                  invalidateRow(row);
                }
            });
          }
      },
      
      new Column("主仕入先品番", "仕入先コード仕入先コード仕入先コード") {

        @Override
        protected String getText(int row) {
          return goodsSlots.getSlot(row).getGoodsCode();
        }

        @Override
        protected boolean isEditable(int row) {
          // The code cell is editable only once the row has a main supplier, because the code
          // belongs to that supplier.
          if (goodsSlots.getSlot(row).getMainSupplier() == null) return false;
          return true;
        }

        @Override
        protected void onClick(int row) {
          final MainSupplierSetting.Slot slot = goodsSlots.getSlot(row);
          Supplier supplier = slot.getMainSupplier();
          // This guard is repeated in the click handler, which shows a notice instead of opening
          // the input.
          if (supplier == null) {
        	  MessageDialogs.showInfo(getShell(), "主仕入先を指定してください");
        	  return;
          }
          String code = InputDialogs.showInput(getGrid(), 
                  "主仕入先品番", supplier.getName()+"にて使用される商品品番", null);
          // A null result leaves the slot's code unchanged.
          if (code == null) return;
          slot.setGoodsCode(code);
          invalidateRow(row);
        }
      },
    });
  }  
  
  public void loadSlots(Long[]ids) {
    // Each call replaces the previous setting, dropping any unsaved edits, and sets the row count
    // to the new slot count.
    goodsSlots = new MainSupplierSetting(session, ids);
    grid.setRowCount(goodsSlots.size());
  }
  
  @EventHandler
  public void setAllMainSupplier(SelectionEvent e) {
    supplierPopup.show(setSupplierButton, SWT.RIGHT, new SelectionCallback<Supplier>() {
      @Override
      public void accept(Supplier supplier) {
        // A null selection leaves every row as it was.
        if (supplier == null) return;
        goodsSlots.setMainSupplierToAll(supplier);
        // The whole grid is redrawn because every row may have changed.
        grid.redraw();
      }
    });
  }
  
  public Boolean save() {
    // Writes every slot's supplier and code through MainSupplierSetting.
    goodsSlots.write();
    return Boolean.TRUE;
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GoodsOperation.html#Supplier");
  }
}
