/*
 * Panel for toggling whether each goods item is displayed, with a grid of goods names and display
 * flags and buttons that set every flag at once. The goodsArray and displayFlags arrays run in
 * parallel, indexed by grid row, and both the columns and the bulk actions read them directly. The
 * nested window passes its goods ids to load and takes its output from getGoodsIds.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.BorderLayout;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品の展示・非展示を設定するパネル
 */
public class GoodsDisplayPanel extends BasePanel {

	private static final Log log = LogFactory.getLog(GoodsDisplayPanel.class);

	public static class GoodsDisplayWindow extends BaseEditorDialog<GoodsDisplayPanel, Long[]> {
		public GoodsDisplayWindow(Control parent) {
			super(parent, "展示設定", new GoodsDisplayPanel());
		}
		@Override protected void setInput(Long[] target) {
			panel.load(target);
		}	
		
		@Override protected Long[] getOutput() {
			return panel.getGoodsIds();
		}
	}
	
	public GoodsDisplayPanel() {
		panelItem = new FormItem(this, new BorderLayout.ColumnLayout(null,
			new FieldItem("goodsGrid", Grid.class),
			new ItemContainer.MiddleRightAlign(new ItemGroup(new Item[] {
				new ButtonItem(null, "全展示", "allDisplay"),
				new ButtonItem(null, "全非展示", "hideAll")}))
		));

	}
	
	@Bound
	public Grid goodsGrid;
	
	@Override
	protected void initialize() {
		goodsGrid.setColumns(new Column[] {
			new Column("商品", null) {
				@Override
				public String getText(int row) {
					return goodsArray[row].getFullName();
				}
			},
			new Column("展示", "展示＊＊") {
				@Override
				public String getText(int row) {
					// A set flag shows "する"; a cleared one leaves the cell empty.
					return displayFlags[row] ? "する" : "";
				}
				
				@Override
				public void onClick(int row) {
					// Each click flips the row's flag and redraws only that row.
					displayFlags[row] = !displayFlags[row];
					invalidateRow(row);
				}
				
				@Override
				protected boolean isEditable(int row) {
					return true;
				}
			}
		});
		goodsGrid.setRowSelect(true);
	}
	
	/**
	 * goodsArray[i] and displayFlags[i] describe the same row, so both arrays must cover every
	 * grid row or the columns index past their end.
	 */
	protected Long[] goodsIds;
	protected Goods[] goodsArray;
	protected boolean[] displayFlags;
	
	private void reset() {
		
	}
	
	public void load(Long[] goodsIds) {
		assert(false);
	}

	public void allDisplay(SelectionEvent e) {
		// Asks for confirmation first; declining leaves every flag as it was.
		boolean yes = MessageDialogs.askConfirm(getShell(), "全商品を展示します");
		if (!yes) return;
		
		// The loop runs to goodsArray.length, so displayFlags must be at least as long.
		for (int i = 0; i < goodsArray.length; i++) displayFlags[i] = true;
		goodsGrid.redraw();
	}
	
	public void hideAll(SelectionEvent e) {
		// Same confirm-then-set steps as allDisplay, but clears every flag instead.
		boolean yes = MessageDialogs.askConfirm(getShell(), "全商品を非展示にします");
		if (!yes) return;
		
		for (int i = 0; i < goodsArray.length; i++) displayFlags[i] = false;
		goodsGrid.redraw();
	}
	
	public Long[] getGoodsIds() {
		assert false;
		return null;
	}
}
