/*
 * Edits one VarColumn in a form made of a fixed row for its title and initial width, followed by
 * one child panel per property that ObjectProperties finds on the column, each built by
 * PanelFactory. initialize copies the title and width into the widgets, and saveInput writes them
 * back into the same column object. The caller therefore sees the edits on the instance it passed
 * in. ColumnDialog wraps a new panel around the given column.
 */
package com.cm55.gs.swt.column;

import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.binding.ObjectProperties;
import com.cm55.gs.swt.factory.PanelFactory;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpinnerItem;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 変動集計列の編集パネル
 *
 */
public class ColumnPanel extends BasePanel {
	private static final Logger log = LoggerFactory.getLogger(ColumnPanel.class);
	
	/** タイトル名称入力 */
	@Bound
	public CategoryNameInput titleEdit;
	
	/** 列幅スピン */
	@Bound
	public Spinner widthSpinner;
	
	/** カラムデータ */
	protected VarColumn<?,?> column;
	
	/**
	 * コンストラクタ
	 * @param column カラムデータ
	 */
	public ColumnPanel(VarColumn<?,?> column) {
		this.column = column;
		// 基本部
		Item basicItem = new LabeledItem(null, "\u57fa\u672c\u8a2d\u5b9a",
			new RowItems(new Item[] {
				new LabelItem(null, "\u8868\u793a\u540d"),
			    new FieldItem("titleEdit", CategoryNameInput.class),
			    new LabelItem(null, "\u521d\u671f\u5217\u5e45"),
			    new SpinnerItem("widthSpinner", null)
			})
		);
		// 利用者入力パラメータ部
		var props = new ObjectProperties(column);
		if (log.isTraceEnabled()) log.trace("props " + props);
		List<Item> panels = new ArrayList<>();
		// Each property gets its own panel, registered as a child and laid out in property order;
		// with no properties the extra list is empty.
		for (var prop: props) {
			var panel = PanelFactory.createPanel(prop);
			if (log.isTraceEnabled()) log.trace("panel " + panel);
			addChildren(panel);
			panels.add(panel.getPanelItem());
		}
		Item extItem = new ItemList(panels.toArray(new Item[0]));
		panelItem = new FormItem(this, new Layouts.ColumnLayout(basicItem, extItem, null));
	}
	
	/**
	 * 初期化
	 */
	@Override
	protected void initialize() {
		// The range is set before the selection because Spinner clamps setSelection into it: a
		// stored width of 3 shows as 5 and 800 as 500, and saveInput then writes that clamped
		// value back.
		widthSpinner.setMinimum(5);
		widthSpinner.setMaximum(500);
		
		titleEdit.setText(column.getTitle());
		widthSpinner.setSelection(column.getWidth());
	}
	
	/**
	 * データを保存する
	 */
	protected void saveInput() {
		column.setTitle(titleEdit.getText());
		column.setWidth(widthSpinner.getSelection());
	}
	
	public static class ColumnDialog extends AbstractPanelDialog<ColumnPanel> {

		public ColumnDialog(Control parentControl, VarColumn<?,?> column) {
			super(parentControl, "\u5217\u8a2d\u5b9a", new ColumnPanel(column));
		}
	
		/** {@inheritDoc} */
		@Override
		protected void saveInput() {
			panel.saveInput();
		}
	}

}
