/*
 * Lets the user mark goods from a refused return as loss, choose a loss reason and record the
 * loss. setModel stores a ReturnLoss model and sizes the grid. The loss column, the mark column
 * and the two mark buttons all change each GoodsSlot's loss quantity through adjustLoss.
 * confirmLoss then copies the chosen reason into the model, validates it and writes the loss
 * through a write trace, returning null when validation fails. The nested LossDialog passes the
 * model in and takes a ReturnLoss out through panel.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.supplier.returns.ReturnLoss;
import com.cm55.gs.bl.supplier.returns.ReturnLoss.GoodsSlot;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.inventory.loss.ReasonPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 返品商品破棄パネル。
 * 
 */
public class ReturnLossPage extends BasePanel {

  public static class LossDialog extends BaseEditorDialog<ReturnLossPage, ReturnLoss> {

    public LossDialog(Control parentControl) {
      super(parentControl, "返品拒否ロス処理", new ReturnLossPage());
    }
    @Override
    protected void setInput(ReturnLoss model) {
      panel.setModel(model);
    }
    @Override
    protected ReturnLoss getOutput() {
      return panel.confirmLoss();
    }
    
  }
  private static final Logger logger = LoggerFactory.getLogger(ReturnLossPage.class);

  /**
   * Model set by setModel; every column and handler reads it, so it must be set before the grid
   * paints or a button is used.
   */
  private ReturnLoss lossModel;
  /**
   * Child panel that supplies the loss reason; it is added as a child in the constructor and its
   * item is placed in the header group.
   */
  private ReasonPanel reasonSelector;
  
  @Bound public Label2 supplierLabel;
  @Bound public Grid goodsGrid;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/ReturnOrderList.html#Loss");    
  }
  public ReturnLossPage() {
    addChildren(reasonSelector = new ReasonPanel());
    // Header shows the supplier name and the reason selector side by side; below them come the
    // grid and the two mark buttons.
    Item headItem = new ItemGroup(
        new LabeledItem(null, "仕入先", new LabelItem("supplierLabel", "")),
        new LabeledItem(null, "ロス理由", reasonSelector.getPanelItem())
        ); 
    Item gridItem = new FieldItem("goodsGrid", Grid.class);
    Item controlItem= new ItemGroup(
      new ButtonItem(null, "全マークON", "allMarkOn"),
      new ButtonItem(null, "全マークOFF", "allMarkOff")
    );
    
    panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(headItem, gridItem, new ActionItem(controlItem)));
  }

  @Override
  protected void initialize() {
    goodsGrid.setColumns(
        new GridControl.Column[] {
            new GridControl.Column("商品", null) {
              @Override
              protected String getText(int row) {
                return lossModel.getSlot(row).getGoods().getFullName();
              }
            },
            new RightTextColumn("保留中", "0123456780") {
              @Override
              protected String getText(int row) {
                GoodsSlot slot = lossModel.getSlot(row);
                // Formats the remaining quantity using the goods' gds_frac_quantity value.
                return slot.getRemaining().formatNonZero(slot.getGoods().gds_frac_quantity);
              }
            },
            new RightTextColumn("ロス数", "0123456780") {
              @Override
              protected String getText(int row) {
                GoodsSlot slot = lossModel.getSlot(row);
                return slot.getLossQuantity().formatNonZero(slot.getGoods().gds_frac_quantity);
              }              
              @Override
              protected boolean isEditable(int row) {
                return true;
              }

              @Override
              public void onClick(int row) {
                PriceInputDialog dialog = new PriceInputDialog(ReturnLossPage.this.getShell(), "ロス");
                // A null number means the dialog was cancelled, and negative numbers are ignored
                // as well, so the loss stays unchanged; entering 3 sets the loss to 3, entering -1
                // leaves it as it was.
                Integer newLoss = dialog.getNumber();
                //  キャンセル
                if (newLoss == null) return;
                if (newLoss < 0) return;

                lossModel.getSlot(row).adjustLoss(new GsQuantity(newLoss));
                // Only this row is repainted because only its slot changed.
                invalidateRow(row);
              }
            },
            new TextColumn("マーク", "マーク＊") {
              @Override
              protected String getText(int row) {
                return lossModel.getSlot(row).getCompletion().desc;
              }              
              @Override
              protected boolean isEditable(int row) {
                return true;
              }

              @Override
              public void onClick(int row) {
                GoodsSlot slot = lossModel.getSlot(row);
                // Toggles the row: a slot marked FULL is cleared to zero loss, and any other mark
                // sets the loss to the whole remaining quantity, so a slot not marked FULL with 5
                // remaining gets a loss of 5.
                if (slot.getCompletion() == CompletionMark.FULL) {
                  slot.adjustLoss(GsQuantity.ZERO);
                } else {
                  slot.adjustLoss(slot.getRemaining());
                }
                invalidateRow(row);
              }
            },            
        }
    );        

  }

  private final void initialize3() {
  }


  /** 対象となる商品を設置 */
  public void setModel(ReturnLoss model) {
    // Stores the model, shows its supplier name and sizes the grid to its slot count.
    this.lossModel = model;
    supplierLabel.setText(model.getSupplier().getName());
    goodsGrid.setRowCount(model.size());
  }

  @EventHandler
  public void allMarkOn(SelectionEvent e) {
    // Sets every slot's loss to its remaining quantity, the same as clicking the mark of each row
    // not marked FULL.
    for (int i = 0; i < lossModel.size(); i++) {
      GoodsSlot slot = lossModel.getSlot(i);
      slot.adjustLoss(slot.getRemaining());
    }
    // The whole grid is redrawn because every slot may have changed.
    goodsGrid.redraw();
  }  

  @EventHandler
  public void allMarkOff(SelectionEvent e) {
    for (int i = 0; i < lossModel.size(); i++) {
      GoodsSlot slot = lossModel.getSlot(i);
      // Clears every slot's loss to zero.
      slot.adjustLoss(GsQuantity.ZERO);
    }
    goodsGrid.redraw();
  }  

  /** ロス確定 */
  public ReturnLoss confirmLoss() {
    // The reason is copied into the model before validation so validateLossReason checks the
    // current selection.
    lossModel.setLoss(reasonSelector.getReason());

    //  バリデーションを行う
    String invalidMessage = lossModel.validateLossReason();
    // A non-null message means the reason is not valid; it is shown and null is returned so
    // nothing is written.
    if (invalidMessage != null) {
      MessageDialogs.showWarning(getShell(), invalidMessage);
      return null;
    }

    //  ロス確定
    Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
    lossModel.createLoss(trace);
    session.commit(null);

    return lossModel;
  }


}
