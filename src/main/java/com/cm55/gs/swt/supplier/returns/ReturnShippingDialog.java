/*
 * Shows the goods lines of one return buying group in a grid, lets the user pick a shipping depot
 * per line or for all lines, and then writes the return shipment. DialogHost passes the group in
 * through setInput, which calls loadReturnGroup to build a fresh ReturnShippingModel, and reads
 * the result through getOutput, which calls submit. Every grid column reads its cell from that
 * model by row index, so loadReturnGroup has to run before the grid paints or takes clicks. The
 * depot columns and the all-depot button are inert unless the model reports that a depot is
 * required. submit yields true after a committed save, and null after an error, a declined prompt
 * or a failed write.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.gs.bl.supplier.returns.ReturnShippingModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.server.DepotListDialog;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ReturnShippingDialog extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ReturnShippingDialog.class);

  /**
   * Stays null until loadReturnGroup runs, and every column callback dereferences it, so the grid
   * must not be drawn with rows before a group is loaded.
   */
  private ReturnShippingModel model;

  @Bound
  public Label infoLabel;
  @Bound
  public Grid goodsGrid;
  @Bound
  public Button allDepotButton;
  /**
   * Built once in initialize and shared by the per-cell depot click and the all-depot button, so
   * both pick from the same list.
   */
  private DepotListDialog depotSelector;

  private GoodsInfoButton goodsPanel;

  @Bound
  public Label2 cautionLabel;

  /**
   * Adapts the panel to the input-dialog contract: a BuyingGroup goes in, and a Boolean from
   * submit comes out, with null meaning nothing was written.
   */
  public static class DialogHost
      extends BasePanel.AbstractInputDialog<ReturnShippingDialog, BuyingGroup, Boolean> {

    public DialogHost(Control parent) {
      super(parent, "返品発送", new ReturnShippingDialog());
    }

    @Override
    protected void setInput(BuyingGroup returnGroup) {
      panel.loadReturnGroup(returnGroup);
    }

    @Override
    protected Boolean getOutput() {
      return panel.submit();
    }
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/ReturnShipping.html#New");
  }

  /** コンストラクタ */
  public ReturnShippingDialog() {
    // The goods info panel is registered as a child before its panel item is placed inside the
    // layout below.
    addChildren(goodsPanel = new GoodsInfoButton());
    // The string ids in this layout are the same as the @Bound field names, and "allDepot" is the
    // same as the handler method's name, so renaming either side means changing both.
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(new SpacerItem("infoLabel", ""),
            new FieldItem("goodsGrid", Grid.class),
            new Layouts.CompositeItemBuilder(goodsPanel.getPanelItem(), new LabelItem("cautionLabel", ""),
                new ItemGroup(new Item[] {
                    new ButtonItem("allDepotButton", "全デポ指定", "allDepot")}))));
  }

  @Override
  protected void initialize() {
    depotSelector = new DepotListDialog(getShell(), session);

    goodsGrid.setRowSelect(true);

    goodsGrid.setColumns(
        new Column[] {
            new NumberColumn("コード", "1234567890") {
              @Override
              public Number getNumber(int row) {
                return model.getLine(row).getGoods().gds_code;
              }
            }, new Column("商品", null) {
              @Override
              public String getText(int row) {
                return model.getLine(row).getGoods().getFullName();
              }
            }, new Column("メーカー", "メーカーメーカーメーカー") {
              @Override
              public String getText(int row) {
                return model.getLine(row).getGoods().getMakerName();
              }
            }, new RightTextColumn("JAN", "123456789012345") {
              @Override
              public String getText(int row) {
                return model.getLine(row).getGoods().getJanString();
              }
            }, new RightTextColumn("仕品番", "123456789012345") {
              @Override
              public String getText(int row) {
                PurchasePrice info = model.getLine(row).getPurchasePrice();
                // Lines with no purchase price record show an empty supplier goods code instead of
                // failing.
                if (info == null)
                  return "";
                return info.pcp_goods_code;
              }
            }, new RightTextColumn("了承済数", "1234567890") {
              @Override
              public String getText(int row) {
                return model.getLine(row).getBuyingGoods().sbg_quantity.toString();
              }
            }, new RightTextColumn("発送済数", "1234567890") {
              @Override
              public String getText(int row) {
                return model.getLine(row).getBuyingGoods().sbg_done.toString();
              }
            }, new RightTextColumn("今回発送", "1234567890") {
              @Override
              public String getText(int row) {
                return model.getLine(row).getShippingQuantity().toString();
              }
            }, new TextColumn("引当済", "引当済*") {
              @Override
              public String getText(int row) {
                return model.getLine(row).isAllocated() ? "○" : "";
              }
            }, new Column("デポ", "111-1111**") {
              @Override
              public String getText(int row) {
                // デポ指定が不要な場合は不活性
                if (!model.isDepotRequired())
                  return "----";
                // When a depot is required, a line with no depot chosen yet shows a blank cell,
                // which tells the user it still needs one.
                Depot extractDepot = model.getLine(row).getExtractDepot();
                if (extractDepot == null)
                  return "";
                return extractDepot.toString();
              }
              // Returns true only when the model requires a depot, matching the "----" text shown
              // otherwise.
              @Override
              protected boolean isEditable(int row) {
                // デポ指定が不要な場合は不活性
                if (!model.isDepotRequired())
                  return false;
                return true;
              }
              @Override
              public void onClick(int row) {
                // デポ指定が不要な場合は不活性
                if (!model.isDepotRequired())
                  return;
                // The depot list opens just under the clicked cell; for a cell at y=40 with height
                // 20, it appears at y=60.
                Rectangle rect = getCellRect(row);
                depotSelector.showAt(getGrid(),
                    new Point(rect.x, rect.y + rect.height), new SelectionCallback<Depot>() {
                      @Override
                      public void accept(Depot depot) {
                        // Only the chosen line gets the depot, so only that row is repainted.
                        model.getLine(row).setExtractDepot(depot);
                        invalidateRow(row);
                      }
                    });
              }
            }, new RightTextColumn("ﾃﾞﾎﾟ在庫", "ﾃﾞﾎﾟ在庫*") {
              @Override
              public String getText(int row) {
                if (!model.isDepotRequired())
                  return "----";
                // Depot stock is shown only when a depot is required; zero stock is left blank
                // instead of printing a zero.
                GsQuantity inv = model.getLine(row).getDepotInventory();
                if (inv.isZero())
                  return "";
                return "" + inv;
              }
            }});

    // Row selection is routed to gridSelection by method name.
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
  }

  protected void loadReturnGroup(BuyingGroup returnGroup) {
    // The type check runs only when JVM assertions are enabled; otherwise a non-return group
    // passes through unchecked.
    assert returnGroup.getBuyingType() == BuyingGroup.GroupKind.RETURN;
    // Each load replaces the model, so state from a previously shown group never carries over.
    model = new ReturnShippingModel(returnGroup);
    infoLabel.setText(model.getInfoString());
    goodsGrid.setRowCount(model.getRowCount());

    // The button state and the caution text follow the same isDepotRequired flag, so the message
    // always explains why the button is on or off.
    allDepotButton.setEnabled(model.isDepotRequired());
    if (model.isDepotRequired())
      cautionLabel.setText("返品仕入のみの伝票です。返品商品の在庫を減少するためデポ指定が必要です。");
    else
      cautionLabel.setText("返品申請によって返品商品は既に引き当てが行われており、デポ指定は不要です。");
  }

  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means the selection was cleared, so there are no goods to publish.
    if (e.row < 0)
      return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    // Publishes the selected line's goods through the session's goods store, with this panel as
    // the source.
    goodsStore.select(this, model.getLine(e.row).getGoods());
  }

  @EventHandler
  public void allDepot(SelectionEvent e) {
    depotSelector.show(allDepotButton, SWT.DOWN,
        new SelectionCallback<Depot>() {
          @Override
          public void accept(Depot depot) {
            // Every line may change, so the whole grid is redrawn rather than a single row.
            model.setAllDepots(depot);
            goodsGrid.redraw();
          }
        });
  }

  /**
   * Checks run in order: a model error stops at once, a warning needs a yes, and a final
   * confirmation explains whether allocations will be released. Null at any step means nothing was
   * saved.
   */
  protected Boolean submit() {
    String error = model.getError();
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return null;
    }
    String warning = model.getWarning();
    if (warning != null) {
      String format = warning + "\n\n処理を続けますか？";
      if (!MessageDialogs.askConfirm(getShell(), format))
        return null;
    }
    String message = "発送処理を行いますか？\n\n";
    // An order group means the goods were allocated by a return request, so shipping releases that
    // allocation; without one, only the chosen depot's stock is reduced.
    if (model.getOrderGroup() != null) {
      message += "※これらの商品の引当が解除されます";
    } else {
      message += "※返品申請が無いので引当がなく、引当解除はありません。\n　指定デポの在庫減少のみ行なわれます。";
    }

    if (!MessageDialogs.askConfirm(getShell(), message))
      return null;

    try {
      // The writes are queued into the transaction by model.save, run by tryExecute, and only then
      // committed, so a DbException at any of these steps skips the commit.
      Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
      Transaction3 txs = new Transaction3();
      model.save(trace, txs);
      txs.tryExecute(session);
      session.commit(null);

    } catch (DbException e) {
      // A write failure shows a generic error and returns null, the same result as a cancel.
      MessageDialogs.showError(getShell(), "書き込みできません");
      return null;
    }
    return true;
  }
}
