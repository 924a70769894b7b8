/*
 * Edits the expiry type and grace period of a set of goods in a grid. load builds a
 * GoodsWindowEditor over the given goods ids and sizes the grid to it. Every column reads and
 * writes rows through that shared slots object, so load must come before rows are drawn. Clicking
 * a type cell opens a popup menu below the cell, and the two buttons set the type or the grace
 * period on every row at once. Changes stay in slots until save writes them; the nested input
 * dialog calls save when it collects its output.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.goodslist.GoodsWindowEditor;
import com.cm55.gs.db.goods.Goods.LimitType;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.BorderLayout;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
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

/**
 * 商品の消費・賞味期限タイプを設定する
 */
public class ExpiryTypePanel extends BasePanel {

	private static final Logger log = LoggerFactory.getLogger(ExpiryTypePanel.class);

	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/common/GoodsOperation.html#Limit");
	}
	
	@Bound
	public Grid grid;
	
	public ExpiryTypePanel() {
		panelItem = new FormItem(this, new BorderLayout.ColumnLayout(null,
				new FieldItem("grid", Grid.class),
				new ItemContainer.MiddleRightAlign(new ItemGroup(new Item[] {
						new ButtonItem("allTypeButton", "全タイプ設定","setAllType"),
						new ButtonItem(null, "全猶予期間設定", "setAllTime")}))));
	}
	
	/** ロードデータ */
	GoodsWindowEditor slots;
	
	@Override
	protected void initialize() {
		grid.setColumns(new Column[]{
			new NumberColumn("コード", "1234567890") {
				@Override
				protected Number getNumber(int row) {
					return slots.get(row).getGoods().gds_code;
				}
			},
			new Column("商品", null) {
				@Override
				protected String getText(int row) {
					return slots.get(row).getGoods().getFullName();
				}
			},
			new Column("期限タイプ", "タイプタイプ＊＊＊") {
				@Override
				protected String getText(int row) {
					return slots.get(row).getType().desc;
				}
				@Override
				protected boolean isEditable(final int row) {
					return true;
				}
				@Override
				protected void onClick(final int row) {
					// The menu opens just below the clicked cell: a cell at y=40 with height 20
					// puts it at y=60, aligned with the cell's left edge.
					Rectangle rect = getCellRect(row);
					typeChooser.showAt(getGrid(), new Point(rect.x, rect.y + rect.height), new SelectionCallback<Integer>() {
						@Override
						public void accept(Integer pos) {
							// pos indexes LimitType.values(), so the menu items taken from
							// LimitType.descriptions must keep the same order as the enum
							// constants.
							slots.get(row).setType(LimitType.values()[pos]);
							invalidateRow(row);
						}
					});
				}
			},
			new WindowTimeColumn(this, "猶予期間", "猶予期間＊＊＊")
		});
		grid.setRowSelect(true);
		// One menu serves both the per-cell clicks and setAllType.
		typeChooser = new PopupMenu(getShell(), LimitType.descriptions);
	}
	
	@Bound 
	public Button allTypeButton;

	private PopupMenu typeChooser;
	
	
	public void load(Long[]goodsIds) {
		// Replaces any earlier slots, so edits not yet saved are dropped.
		slots = new GoodsWindowEditor(session, goodsIds);
		grid.setRowCount(slots.size());
	}
		
	@EventHandler
	public void setAllType(SelectionEvent e) {
		// Anchored to the all-type button; the chosen type goes to every slot, and the whole grid
		// redraws because every row changed.
		typeChooser.show(allTypeButton, SWT.DOWN, new SelectionCallback<Integer>() {
			public void accept(Integer value) {
				slots.setType(LimitType.values()[value]);
				grid.redraw();
			}
		});
	}

	@EventHandler
	public void setAllTime(SelectionEvent e) {
		Integer windowTime = new PriceInputDialog(getShell(), "猶予日・月数").getNumber();
		// A null number means the dialog was cancelled, and no slot changes.
		if (windowTime == null) return;
		slots.setWindowTime(windowTime);
		grid.redraw();
	}
	
	public Boolean save() {
		// Writes every slot and always returns true, which becomes the dialog's output.
		slots.write();
		return true;
	}
	
	public static class ExpiryTypeWindow extends AbstractInputDialog<ExpiryTypePanel, Long[], Boolean> {

		public ExpiryTypeWindow(Control parent) {
			super(parent, "消費・賞味期限タイプ設定", new ExpiryTypePanel());
		}
		@Override public void setInput(Long[] input) {
			panel.load(input);
		}
		@Override public Boolean getOutput() {
			return panel.save();
		}

	}	
}
