/*
 * Lets the user edit, for a set of goods IDs, whether selling price and quantity allow decimals
 * and which unit each goods uses. Factory opens the panel as a dialog: setInput hands the IDs to
 * setGoodsIds, which builds a GoodsUnitEditor whose slots back every grid cell, and getOutput runs
 * validate. A grid click flips or prompts for the value of one slot and repaints only that row.
 * The buttons apply one value to every slot and repaint the whole grid. validate shows any message
 * from the editor's writability check.
 */
package com.cm55.gs.swt.goods.fraction;

import com.cm55.gs.bl.goodslist.GoodsUnitEditor;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class FractionPanel extends BasePanel {

  /**
   * Dialog wrapper whose input is the goods IDs and whose output is whatever validate returns.
   */
  public static class Factory extends BasePanel.AbstractInputDialog<FractionPanel, Long[], Boolean> {

    public Factory(Control parentControl) {
      super(parentControl, "小数点・単位", new FractionPanel());
    }

    /** {@inheritDoc} */
    @Override
    protected void setInput(Long[] goodsIds) {
      panel.setGoodsIds(goodsIds);
    }

    @Override
    protected Boolean getOutput() {
      return panel.validate();
    }
  }
  
  private static final Logger log = LoggerFactory.getLogger(FractionPanel.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/GoodsOperation.html#Fractions");
  }
  
  //////////////////////////////////////////////////////////////////////////////
  
  @Bound
  public Grid grid;
  
  /**
   * Built anew by each call to setGoodsIds. Every column reads its row data from it by row index,
   * so it must be set before the grid asks for any row.
   */
  private GoodsUnitEditor slots;
  
  public FractionPanel() {
    
    // The third argument of each ButtonItem names the @EventHandler method below that runs on
    // click, and "grid" names the bound field, so renaming either side breaks the link.
    Item gridItem = 
        new LabeledItem(null, "小数点設定",
          new Layouts.ColumnLayout(null,
            new FieldItem("grid", Grid.class),
            new ActionItem(
              new ItemGroup(new Item[] {
                new LabeledItem(null, "売価",
                  new ItemGroup(new Item[] {
                    new ButtonItem(null, "全売価適用", "allFracSelling"),
                    new ButtonItem(null, "全売価非適用", "allNoFracSelling")
                  })
                ),
                new LabeledItem(null, "数量",
                    new ItemGroup(new Item[] {
                      new ButtonItem(null, "全数量適用", "allFracQuantity"),
                      new ButtonItem(null, "全数量非適用", "allNoFracQuantity")
                    })
                  ),
                new LabeledItem(null, "単位",
                  new ItemGroup(new Item[] {
                    new ButtonItem(null, "全単位適用", "allUnit"),
                    new ButtonItem(null, "全単位ｸﾘｱ", "allNoUnit")
                  })
                )
              })
            )
          )
        );
    panelItem = new FormItem(this, gridItem);        
  }
  
  @Override
  protected void initialize() {
    // Column order here is the display order, and row i always shows slot i of slots.
    grid.setColumns(new Column[] {
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override protected Number getNumber(int row) {
          return slots.get(row).goods.gds_code;
        }
      },
      new Column("商品", null) {
        @Override
        public String getText(int row) {
          return slots.get(row).goods.getFullName();
        }
      },
      new TextColumn("売価小数点", "売価小数点＊＊") {
        @Override public int getAlignment(int row) {
          return 1;
        }        
        @Override public String getText(int row) {
          if (slots.get(row).fracSelling) return "○";
          return "";
        }
        // A click toggles only this slot's flag, and invalidateRow repaints just this row instead
        // of the whole grid.
        @Override public void onClick(int row) {
          GoodsUnitEditor.GoodsSlot slot = slots.get(row);
          slot.fracSelling = !slot.fracSelling;
          invalidateRow(row);
        }
        @Override protected boolean isEditable(int row) {
          return true;
        }
      },
      new TextColumn("数量小数点", "数量小数点＊＊") {
        @Override public String getText(int row) {
          if (slots.get(row).fracQuantity) return "○";
          return "";
        }
        @Override public void onClick(int row) {
          GoodsUnitEditor.GoodsSlot slot = slots.get(row);
          slot.fracQuantity = !slot.fracQuantity;
          invalidateRow(row);
        }
        @Override protected boolean isEditable(int row) {
          return true;
        }
      },
      new Column("単位", "単位＊＊＊") {
        @Override protected String getText(int row) {
          return slots.get(row).unit;
        }
        @Override protected void onClick(int row) {
          GoodsUnitEditor.GoodsSlot slot = slots.get(row);
          // The current unit is offered as the default. A null result leaves the unit unchanged,
          // while any other string, including an empty one, replaces it.
          String s = InputDialogs.showInput(getShell(), "単位", "単位を指定してください", slot.unit);
          if (s == null) return;
          slot.unit = s;
          invalidateRow(row);
        }
        @Override protected boolean isEditable(int row) {
          return true;
        }
      }
    });
  }
  
  /**
   * Replaces the previous editor entirely, so edits made to an earlier ID set no longer appear.
   * The row count comes from slots.size(), not from goodsIds.length.
   */
  public void setGoodsIds(Long[] goodsIds) {
    slots = new GoodsUnitEditor(session, goodsIds);
    grid.setRowCount(slots.size());
  }
  
  @EventHandler
  public void allUnit(SelectionEvent e) {
    // Unlike the per-row edit, no default is offered, and a null result returns before any slot is
    // touched.
    String s = InputDialogs.showInput(getShell(), "単位", "単位を指定してください", null);
    if (s == null) return;
    slots.setUnit(s);
    grid.redraw();    
  }
  
  @EventHandler
  public void allNoUnit(SelectionEvent e) {
    // Clearing asks for confirmation first, then stores an empty string in every slot.
    boolean yes= MessageDialogs.askConfirm(getShell(), "全単位をクリアしますか？");
    if (!yes) return;
    slots.setUnit("");
    grid.redraw();
  }
  

  /**
   * The four flag buttons set the same value in every slot without confirmation and repaint the
   * whole grid, because every row changes.
   */
  @EventHandler
  public void allFracSelling(SelectionEvent e) {
    slots.setFracSelling(true);
    grid.redraw();
  }
  
  @EventHandler
  public void allNoFracSelling(SelectionEvent e) {
    slots.setFracSelling(false);
    grid.redraw();
  }
  
  @EventHandler
  public void allFracQuantity(SelectionEvent e) {
    slots.setFracQuantity(true);
    grid.redraw();
  }

  @EventHandler
  public void allNoFracQuantity(SelectionEvent e) {
    slots.setFracQuantity(false);
    grid.redraw();
  }

  
  
  private final void noop() {}
  
  
  /**
   * checkAllWritable returns null when every slot passes; otherwise its message is shown in an
   * info dialog.
   */
  public Boolean validate() {
    String err = slots.checkAllWritable();
    if (err != null) {
      MessageDialogs.showInfo(getShell(), err);
      return false;
    }
    return true;
  }
}
