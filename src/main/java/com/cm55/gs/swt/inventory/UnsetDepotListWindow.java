/*
 * Lists stock that has no storage location and lets the user assign a location to each row from a
 * popup for that row's depot. The assignments are written on save. The UnlocatedStockList is
 * loaded once in initialize, and the grid columns read it by row. The location column's click
 * handler changes one slot and redraws that row, and selecting a row opens the goods editor.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.UnlocatedStockList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.menu.LocationMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * ロケ未指定一覧
 */
public class UnsetDepotListWindow extends BasePanel {
  
  /**
   * Editor dialog that takes no input; its output is what save returns: true after a write, or
   * null when nothing was written.
   */
  public static class UnsetDepotDialog extends BaseEditorDialog<UnsetDepotListWindow, Boolean>{
   public UnsetDepotDialog(Control parent) {
      super(parent, "ロケ未設定リスト", new UnsetDepotListWindow());
    }

    @Override
    protected void setInput(Boolean org) {
    }

    @Override
    protected Boolean getOutput() {
      return panel.save();
    }

  }
  
  private static final Log log = LogFactory.getLog(UnsetDepotListWindow.class);
   
  @Bound public Grid goodsGrid;
  protected GoodsInfoButton infoButton;
  @Bound public Label2 countLabel;

  /**
   * Loaded in initialize and read by every column and handler; slot edits stay in memory until
   * save calls write.
   */
  protected UnlocatedStockList unsetList;
  
  /**
   * Cached popup for the depot of the last clicked row, reused while clicks stay on rows of that
   * same depot.
   */
  protected LocationMenu depotPopup;
  
  /**
   * Below the grid, the info button sits to the left of the count label.
   */
  public UnsetDepotListWindow() {
     addChildren(infoButton = new GoodsInfoButton());
     panelItem=new FormItem(
      this,
      new Layouts.ColumnLayout(
        null, 
        new LabeledItem(
        null,
        "ロケ未指定商品",
        new Layouts.ColumnLayout(
          null, 
          new FieldItem("goodsGrid", Grid.class),
          new Layouts.CompositeItemBuilder(
            infoButton.getPanelItem(), 
            new LabelItem("countLabel", ""),
            null
      
          )
        )
        
      ), null)
     );
  }
  
  @Override
  protected void initialize() {
    goodsGrid.setRowSelect(true);
    goodsGrid.setColumns(new GridControl.Column[] {
        
      new NumberColumn("コード", "12345678") {
        @Override
        protected Number getNumber(int row) {
          return unsetList.slotAt(row).getGoods().gds_code;
        }
      },
      new GridControl.Column("商品名", null) {
        @Override
        protected String getText(int row) {
          return unsetList.slotAt(row).getGoods().getFullName();
        }
      },
      new GridControl.Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        protected String getText(int row) {
          return unsetList.slotAt(row).getGoods().getMakerName();
        }
      },
      new RightTextColumn("JAN", "123456789012345") {
        @Override
        protected String getText(int row) {
          return unsetList.slotAt(row).getGoods().getJanString();
        }
      },
      new GridControl.Column("デポ", "デポ＊＊＊") {
        @Override
        protected String getText(int row) {
          return unsetList.slotAt(row).getDepot().dpt_name;
        }
      },
      new NumberColumn("数量", "123456") {
        @Override
        protected Number getNumber(int row) {
          return unsetList.slotAt(row).quantity;
        }
      },
      new GridControl.Column("ロケ指定", null) {
        @Override
        protected String getText(int row) {
          return unsetList.slotAt(row).getLocationText();
        }

        // Opens the location menu just below the clicked cell. The cached popup is disposed and
        // rebuilt whenever this row's depot is not the same object it was built for, so a row
        // never sees another depot's locations.
        @Override
        protected void onClick(int row) {
          Rectangle rect = this.getCellRect(row);
          
          Depot depot = unsetList.slotAt(row).getDepot();
          
          // デポを変えたら再作成する
          if (depotPopup != null && (depot != depotPopup.depot)) {
            depotPopup.dispose();
            depotPopup = null;
          }
          
          if (depotPopup == null) {
            depotPopup = new LocationMenu(getShell(), depot);
          }
          
          // クリックされた位置にポップアップする
          depotPopup.showAt(this.getGrid(), new Point(rect.x, rect.y + rect.height), new SelectionDialog.SelectionCallback<DepotLocation>() {
            @Override
            public void accept(DepotLocation depotLoc) {
              // The chosen location goes to the slot of the clicked row, and only that row is
              // redrawn so the location column shows the new name.
              unsetList.slotAt(row).setLocation(depotLoc);
              invalidateRow(row);
            }
          });
        }
      }
        
    });
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
       
    countLabel.setAlignment(SWT.RIGHT);
    
    // The list is built from the session once; the row count and the count label take its size at
    // that moment and are not refreshed after edits.
    unsetList = new UnlocatedStockList(session);
    goodsGrid.setRowCount(unsetList.size());
    countLabel.setText(unsetList.size() + " 件");
    
  }
  
  @EventHandler
  public void goodsSelection(GridEvents.GridSelectionEvent event) {
    // A negative row means no row is selected, so no editor opens.
    if (event.row < 0) return;

    // GoodsStoreを取得
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    
    // 編集ウィンドウを開く。対象はこのセッションで取得されたもの
    goodsStore.select(this, unsetList.slotAt(event.row).goodsId);
  }
    
  // 保存
  public Boolean save() {
    // When no slot has a location, save warns and returns null, so the dialog gives no output.
    // Otherwise it asks for confirmation with the located count and writes only on yes.
    if (unsetList.countLocated() == 0) {
      MessageDialogs.showWarning(getShell(), "ロケ指定が一つもありません");
      return null;
    }
    
    boolean yes = MessageDialogs.askConfirm(getShell(),  unsetList.countLocated() + " 件を書き込みます");
    if (!yes) return null;
    // write persists the in-memory assignments; returning true tells the dialog that something was
    // saved.
    unsetList.write();
    return true;
  }
  
}
