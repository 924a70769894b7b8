/*
 * Condition list of an extraction window: one row per condition in force of a ConditionItemList,
 * in the list's order, with its name, its condition text and whether its values are shown in the
 * result table and used for sorting. Buttons move the selected condition up or down (which
 * changes the sort priority) and switch its display and sort flags. The rows follow every change
 * the list reports.
 */
package com.cm55.gs.swt.chooser;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 抽出条件の一覧
 */
public class ItemListPanel extends BasePanel {

  @Bound public Grid itemGrid;

  private ConditionItemList extractor;

  private ConditionItemList.Item<?>[] items = new ConditionItemList.Item<?>[0];

  public ItemListPanel() {
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null,
      new FieldItem("itemGrid", Grid.class),
      new ItemGroup(new Item[] {
        new ButtonItem(null, "上へ", "moveUp"),
        new ButtonItem(null, "下へ", "moveDown"),
        new ButtonItem(null, "値表示", "toggleDisplay"),
        new ButtonItem(null, "ソート", "toggleSort") })));
  }

  @Override
  protected void initialize() {
    itemGrid.setRowSelect(true);
    itemGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("項目", "項目項目項目項目項目") {
        @Override protected String getText(int row) { return items[row].getName(); }
      },
      new GridControl.Column("条件", null) {
        @Override protected String getText(int row) { return items[row].getDisplayText(); }
      },
      new GridControl.Column("表示", "0000") {
        @Override protected String getText(int row) { return items[row].isVisible() ? "○" : ""; }
      },
      new GridControl.Column("ソート", "0000") {
        @Override protected String getText(int row) { return items[row].isSortable() ? "○" : ""; }
      } });
    reset();
  }

  /** 抽出条件リストを設定する */
  public void setExtractor(ConditionItemList extractor) {
    if (this.extractor != null) this.extractor.removeListener(ConditionItemList.ItemEvent.class, this);
    this.extractor = extractor;
    extractor.addListener(ConditionItemList.ItemEvent.class, this, "itemChanged");
    reset();
  }

  @EventHandler
  public void itemChanged(ConditionItemList.ItemEvent e) {
    reset();
  }

  private void reset() {
    if (itemGrid == null || extractor == null) return;
    items = extractor.getItems();
    itemGrid.setRowCount(items.length);
    itemGrid.redraw();
  }

  private int selected() {
    int row = itemGrid.getSelectedRow();
    if (row < 0 || row >= items.length) return -1;
    return row;
  }

  @EventHandler
  public void moveUp(SelectionEvent e) {
    int row = selected();
    if (row < 0) return;
    if (extractor.moveUp(row)) itemGrid.selectRow(row - 1);
  }

  @EventHandler
  public void moveDown(SelectionEvent e) {
    int row = selected();
    if (row < 0) return;
    if (extractor.moveDown(row)) itemGrid.selectRow(row + 1);
  }

  @EventHandler
  public void toggleDisplay(SelectionEvent e) {
    int row = selected();
    if (row < 0) return;
    items[row].setVisible(!items[row].isVisible());
  }

  @EventHandler
  public void toggleSort(SelectionEvent e) {
    int row = selected();
    if (row < 0) return;
    items[row].setSortable(!items[row].isSortable());
  }
}
