/*
 * Shows a list of goods in a grid where width, height and depth can be set one row at a time or
 * for every row at once, and then written back. loadItems builds a GoodsDimensions from the given
 * ids and sizes the grid to match it. Every column callback reads or writes
 * goodsList.getSlot(row), so loadItems must run before the grid is drawn or clicked. Clicking an
 * editable cell or a bulk button asks for a number in a PriceInputDialog, stores it in the slots
 * and repaints. SizeSettingAction wraps the panel as a dialog that takes the id array as input and
 * gets its output from saveGoods.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.gs.bl.goodslist.GoodsDimensions;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品の寸法を入力するパネル。
 */
public class GoodsSizeGrid extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(GoodsSizeGrid.class);

  /**
   * Holds the per-row dimension slots, and a grid row index is used directly as the slot index. It
   * is null until loadItems runs.
   */
  private GoodsDimensions goodsList;

  public GoodsSizeGrid() {

    // パネルを作成
    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(null,
        new FieldItem("goodsGrid", Grid.class),
        new ItemContainer.ActionItem(
          new ItemGroup(new Item[] {
            new ButtonItem(null, "全幅設定", "setAllWidth"),
            new ButtonItem(null, "全高さ設定", "setAllHeight"),
            new ButtonItem(null, "全奥行き設定", "setAllDepth")
          })
        )
      )
    );
  }

  @Override
  protected void initialize() {

    goodsGrid.setRowSelect(true);

    // 列を作成
    goodsGrid.setColumns(new Column[] {
      new NumberColumn("コード", "123456789") {
        @Override
        protected Number getNumber(int row) {
          return goodsList.getSlot(row).getGoods().gds_code;
        }
      },
      new Column("商品", null) {
        @Override
        protected String getText(int row) {
          return goodsList.getSlot(row).getGoods().getFullName();
        }
      },
      new NumberColumn("幅", "1234567") {
        @Override
        protected Number getNumber(int row) {
          return goodsList.getSlot(row).width;
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        protected void onClick(int row) {
          // The dialog gives null when no number is entered, and the slot is then left as it is.
          // Otherwise the value replaces this slot's width and only this row is invalidated:
          // entering 300 on row 2 sets slot 2's width to 300 and repaints row 2.
          Integer value = new PriceInputDialog(getShell(), "幅").getNumber();
          if (value == null) {
            return;
          }
          // 設定
          goodsList.getSlot(row).width = value;
          goodsGrid.invalidateRow(row);
        }
      },
      new NumberColumn("高さ", "1234567") {
        @Override
        protected Number getNumber(int row) {
          return goodsList.getSlot(row).height;
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        protected void onClick(int row) {
          // Same flow as the width column, but it writes the slot's height.
          Integer value = new PriceInputDialog(getShell(), "高さ").getNumber();
          if (value == null) {
            return;
          }
          // 設定
          goodsList.getSlot(row).height = value;
          goodsGrid.invalidateRow(row);
        }
      },
      new NumberColumn("深さ", "1234567") {
        @Override
        protected Number getNumber(int row) {
          return goodsList.getSlot(row).depth;
        }

        @Override
        protected boolean isEditable(int row) {
          return true;
        }

        @Override
        protected void onClick(int row) {
          // Same flow as the width column, but it writes the slot's depth.
          Integer value = new PriceInputDialog(getShell(), "奥行き").getNumber();
          if (value == null) {
            return;
          }
          // 設定
          goodsList.getSlot(row).depth = value;
          goodsGrid.invalidateRow(row);
        }
      }
    });
  }

  /** 対象商品を読み込む */
  public void loadItems(Long[] ids) {
    // Replaces any list loaded earlier, so slot edits from a previous load are dropped. The row
    // count comes from the new list's size, not from ids.length.
    goodsList = new GoodsDimensions(session, ids);
    goodsGrid.setRowCount(goodsList.size());
  }
  
  /**
   * サイズ設定を行うダイアログ
   */
  public static class SizeSettingAction extends AbstractInputDialog<GoodsSizeGrid, Long[], Boolean>{

    public SizeSettingAction(Control parentControl) {
      // Each dialog gets its own new GoodsSizeGrid, so no slot state is carried between dialogs.
      super(parentControl, "サイズ設定", new GoodsSizeGrid());
    }

    @Override
    protected void setInput(Long[] input) {
      panel.loadItems(input);
    }

    @Override
    protected Boolean getOutput() {
      return panel.saveGoods();
    }
  }

  /** すべての商品の高さを設定する。 */
  @EventHandler
  public void setAllHeight(SelectionEvent e) {
    // Applies one entered value to every slot through GoodsDimensions and redraws the whole grid,
    // since any row may have changed. A null from the dialog leaves all slots unchanged.
    Integer value = new PriceInputDialog(getShell(), "高さ").getNumber();
    if (value == null) {
      return;
    }
    goodsList.setHeight(value);
    goodsGrid.redraw();
  }

  /** すべての商品の幅を設定する。 */
  @EventHandler
  public void setAllWidth(SelectionEvent e) {
    // Same as setAllHeight, but applied to every slot's width.
    Integer value = new PriceInputDialog(getShell(), "幅").getNumber();
    if (value == null) {
      return;
    }
    goodsList.setWidth(value);
    goodsGrid.redraw();
  }

  /** すべての商品の奥行きを設定する。 */
  @EventHandler
  public void setAllDepth(SelectionEvent e) {
    // Same as setAllHeight, but applied to every slot's depth.
    Integer value = new PriceInputDialog(getShell(), "奥行き").getNumber();
    if (value == null) {
      return;
    }
    goodsList.setDepth(value);
    goodsGrid.redraw();
  }

  /**
   * 更新した商品を保存する。
   */
  public Boolean saveGoods() {
    // Writes all slots through GoodsDimensions.write and always returns true. An exception from
    // write propagates to the caller rather than becoming false.
    goodsList.write();
    return true;
  }

  @Bound public Grid goodsGrid;
}
