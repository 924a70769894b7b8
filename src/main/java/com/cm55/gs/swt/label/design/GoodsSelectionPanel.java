/*
 * Keeps a growing list of test goods and shows it in a grid whose row i is goodsList entry i.
 * Goods are added one at a time from the entry panel or in bulk from the clipboard. Selecting a
 * row informs the goods store and raises a Selection event, and deselecting raises it with null
 * goods. Focus returns to the entry panel after every list change.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 商品を選択する。
 */
public class GoodsSelectionPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(GoodsSelectionPanel.class);
  
  @Bound
  public Grid dataGrid;
  
  private GoodsInfoButton infoButton;
  
  private GoodsSelectPanel entryPanel;
  
  /**
   * Backs the grid rows. On clear it is replaced rather than emptied, which works because the
   * column classes read this field on every call.
   */
  private List<Goods> goodsList = new ArrayList<>();
  
  public GoodsSelectionPanel() {
    addChildren(infoButton= new GoodsInfoButton());
    addChildren(entryPanel = new GoodsSelectPanel());
    
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null,
      new FieldItem("dataGrid", Grid.class),
      new Layouts.CompositeItemBuilder(
        infoButton.getPanelItem(), entryPanel.getPanelItem(),
        new ItemGroup(new Item[] {
          new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getClip"),
          new ButtonItem(null, "クリア", "clear")
        })))
    );
  }

  @Override
  protected void initialize() {
    dataGrid.setRowSelect(true);
    // Both columns look up goodsList at draw time, so the row count must be reset whenever the
    // list changes length.
    dataGrid.setColumns(new Column[] {
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          return goodsList.get(row).gds_code;
        }
      },
      new Column("名称･規格", null) {
        @Override
        protected String getText(int row) {
          return goodsList.get(row).getFullName();
        }
      }
    });
    
    dataGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
    entryPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsEntry");
  }
  
  @EventHandler
  public void goodsSelection(GridEvents.GridSelectionEvent e) {
    // The row comes from the grid's current selection, not from the event object.
    int row = dataGrid.getSelectedRow();
    if (row < 0) {
      // When no row is selected, null goods are sent, which makes the editor show its message.
      dispatch(new Selection(null));
      return;
    }
    Goods goods = goodsList.get(row);
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    // The goods store is told of the pick before this panel's own listeners hear of it.
    goodsStore.select(this, goods);
    dispatch(new Selection(goods));
  }
  
  @EventHandler
  public void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
    try {
    goodsList.add(e.goods);
    dataGrid.setRowCount(goodsList.size());
    // The row count is set first, then the new last row is selected; with two goods already
    // listed, the new one is row 2.
    dataGrid.setSelection(goodsList.size()-1, 0);
    } finally {
      // Runs even if adding fails, so focus always returns to the entry field.
      entryPanel.setFocus();
    }
  }
  
  @EventHandler
  public void getClip(SelectionEvent e) {
    try {
      // Clipboard records are appended as returned, so goods already in the list can appear twice.
      Goods [] Goods = GoodsClipboard.getInstance().queryRecords(session);
      goodsList.addAll(Arrays.asList(Goods));
      dataGrid.setRowCount(goodsList.size());
      dataGrid.setSelection(goodsList.size()-1, 0);
    } finally {
      entryPanel.setFocus();
    }
  } 
  @EventHandler
  public void clear(SelectionEvent e) {
    try {
      goodsList = new ArrayList<>();
      dataGrid.setRowCount(0);
      // A selection of -1 leaves no row selected in the now empty grid.
      dataGrid.setSelection(-1, 0);
    } finally {
      entryPanel.setFocus();
    }
  }  
  
  /**
   * An inner class with a private constructor, so only this panel creates these events.
   */
  public class Selection {
    public final Goods goods;
    private Selection(Goods goods) {
      this.goods = goods;
    }
  }
}
