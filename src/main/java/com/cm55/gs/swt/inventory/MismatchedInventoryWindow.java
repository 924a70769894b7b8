/*
 * Lists the goods held by MismatchedInventoryModel, showing code, name, stock count and depot
 * total, beside a HistoryPanel labelled as outbound underflow. The model is created once in
 * initialize, and the grid columns read it by row index. Selecting a row publishes that goods to
 * the session goods store and loads it into the history panel; clearing the selection empties the
 * panel. The clipboard button copies the model's whole goods list.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.MismatchedInventoryModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫数異常を表示する画面。
 */
public class MismatchedInventoryWindow extends BasePanel {
  
  private static final Logger logger = LoggerFactory.getLogger(MismatchedInventoryWindow.class);

  /** 在庫モデル */
  private MismatchedInventoryModel goodsInventory;
  
  private GoodsInfoButton infoButton;
  
  /** 商品グリッド */
  @Bound
  public Grid goodsGrid;
  
  /** 詳細パネル */
  private HistoryPanel detailPanel;
      
  /**
   * The form is split 50:50 between the goods list, with its info and clipboard buttons, and the
   * history panel.
   */
  public MismatchedInventoryWindow() {
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(detailPanel = new HistoryPanel());
    
    Item goodsTable = new Layouts.ColumnLayout(
      null,
      new FieldItem("goodsGrid", Grid.class),
      new Layouts.CompositeItemBuilder(
        infoButton.getPanelItem(),
        null,
        new ButtonItem(null, "ｸﾘｯﾌﾟヘ", "toClip")
      )
    );
    
    panelItem = new FormItem(this,
      new GridItem(new Item[]{
        new LabeledItem(null, "在庫数異常リスト", goodsTable),
        new LabeledItem(null, "出庫アンダーフロー", detailPanel.getPanelItem())
      }, new int[]{50, 50})
    );
    
  }

  /** 初期化 */
  @Override protected void initialize() {
    // データモデル構築
    goodsInventory = new MismatchedInventoryModel(session);

    // グリッド構築
    goodsGrid.setRowSelect(true);
    // This class sets the row count only here, so the grid shows the model as it was built at
    // initialization.
    goodsGrid.setRowCount(goodsInventory.getCount());
    goodsGrid.setColumns(new Column[]{
      new RightTextColumn("コード", "123456789") {
        @Override
        protected String getText(int y) {return ""+goodsInventory.getEntry(y).getGoods().gds_code;}
      },
      new Column("商品名", null) {
        @Override
        protected String getText(int y) {return goodsInventory.getEntry(y).getGoods().getFullName();}
      },
      new RightTextColumn("在庫数", "1234567890") {
        @Override
        protected String getText(int y) {
          Goods goods = goodsInventory.getEntry(y).getGoods();
          // Both quantities are formatted with the goods' gds_frac_quantity, so the text depends
          // on each goods' own setting.
          return goodsInventory.getEntry(y).inventory.toString(goods.gds_frac_quantity);
        }
      },
      new RightTextColumn("デポ合計", "1234567890") {
        @Override
        protected String getText(int y) {
          Goods goods = goodsInventory.getEntry(y).getGoods();
          return goodsInventory.getEntry(y).depotTotal.toString(goods.gds_frac_quantity);
        }
      }
    });

    // グリッド選択イベントを受信する    
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
  }
  
  /** 商品がセレクトされた */
  @EventHandler
  public void goodsSelection(GridEvents.GridSelectionEvent e) {
    
    // With no row selected, the history panel is loaded with null to clear it.
    if (e.row < 0) {
      detailPanel.load(null);
      return;
    }
    
    // 選択された商品を取得する
    Goods goods = goodsInventory.getEntry(e.row).getGoods();
    
    // 商品ストアに選択通知を流す
    GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
    // The Goods object itself is sent, so other panels listening to the store can follow this row.
    goodsStore.select(this, goods);
    
    // 履歴を更新する
    detailPanel.load(goods);
    
  }
    
  /** クリップボードへの転送 */
  @EventHandler
  public void toClip(SelectionEvent e) {
    // Copies the model's whole goods list, regardless of the grid selection.
    GoodsClipboard.getInstance().addRecords(session, goodsInventory.getGoodsList());
  }
    
  /**
   * Dialog that hosts a new MismatchedInventoryWindow under the title "在庫数異常".
   */
  public static class MismatchedInventoryHolder extends AbstractPanelDialog<MismatchedInventoryWindow> {
    public MismatchedInventoryHolder(Control parent) {
      super(parent, "在庫数異常", new MismatchedInventoryWindow());
    }
  }
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/MismatchedInventory.html");
  }

}
