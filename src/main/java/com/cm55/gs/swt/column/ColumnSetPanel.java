/*
 * Edits a column arrangement made of a name, a counting span and an ordered list of VarColumn
 * objects. loadInput clones the given VarColArray and fills the widgets. The user then drags
 * columns from the tree into the table, reorders them within the table, edits one in place through
 * ColumnPanel.ColumnDialog, or deletes the selected ones. buildArray copies the name and span into
 * the clone and returns it, so the array passed in is not the object that receives these edits.
 * ColumnSetDialog feeds its input to loadInput and takes its output from buildArray.
 */
package com.cm55.gs.swt.column;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColContext;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.export2.ListPanel;
import com.cm55.gs.swt.export2.ListWrapper;
import com.cm55.gs.swt.export2.ObjectTreePanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.sum.CountingSpanSelector;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.viewer.TablePanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 列配置（列集合）の編集を行うパネル。
 * 
 * 
 */
public class ColumnSetPanel extends BasePanel {

	/** ダイアログクラス */
	public static class ColumnSetDialog extends AbstractInputDialog<ColumnSetPanel,ColumnSetInput,VarColArray> {
		/**
		 * コンストラクタ
		 * @param parentControl 親コントロール
		 * @param title タイトル
		 */
		public ColumnSetDialog(Control parentControl, String title) {
			super(parentControl, title, new ColumnSetPanel());
		}

		/**{@inheritDoc} */
		@Override
		protected void setInput(ColumnSetInput input) {
			panel.loadInput(input);
		}
		
		/**{@inheritDoc} */
		@Override
		protected VarColArray getOutput() {
			return panel.buildArray();
		}
	}

	private static final Logger log = LoggerFactory.getLogger(ColumnSetPanel.class);
	
	private VarColArray columnArray;

	/** 名称 */
	@Bound
	public CategoryNameInput nameText;

	/** 列編集ボタン */
	@Bound
	public Button editButton;

	/** 列削除ボタン */
	@Bound
	public Button deleteButton;

	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/common/VarColArray.html");
	}

	
	public ColumnSetPanel() {
		super();
		// The three child panels are created and registered before the form is built, because
		// their panel items are placed inside it.
		addChildren(treeView = new ObjectTreePanel());
		addChildren(columnTable = new ColumnTable());
		addChildren(summaryPanel = new CountingSpanSelector());
		panelItem = new FormItem(this,
			new Layouts.ColumnLayout(
				new ItemGroup(new Item[] {
					new LabeledItem(null, "\u8a2d\u5b9a\u540d\u79f0", new FieldItem("nameText", CategoryNameInput.class)),
					new LabeledItem(null, "\u96c6\u8a08\u7bc4\u56f2", summaryPanel.getPanelItem())
				}),
				new HorizontalLayout(new Item[] {
					new LabeledItem(null, "\u53ef\u80fd\u5217", treeView.getPanelItem()),
					new LabeledItem(null, "\u8a2d\u5b9a\u5217",
						new Layouts.ColumnLayout(
							null,
							columnTable.getPanelItem(),
							new Layouts.CompositeItemBuilder(null, null,
								new ItemGroup(new Item[] {
									new ButtonItem("editButton", "\u5217\u7de8\u96c6", "edit"),
									new ButtonItem("deleteButton", "\u5217\u524a\u9664", "delete")
								})
							)
						)
					)
				}, new int[] {30, 70}),
				null
		));
	}

	/** 集計範囲カスタマイジングパネル */
	private CountingSpanSelector summaryPanel;
	
	/** 列木構造表示パネル */
	private ObjectTreePanel treeView;
	/** 選択列テーブル */
	private ColumnTable columnTable;
	
	/** {@inheritDoc} */
	@Override
	protected void initialize() {
		// The handler is found by the name "tableSelection", which must stay the same as the
		// method below; both buttons stay off until the table reports a selection.
		columnTable.addListener(ListPanel.SelectionChange.class, this, "tableSelection");
		
		editButton.setEnabled(false);
		deleteButton.setEnabled(false);
		
		nameText.setFocus();
	}
	
	/** 列テーブル */
	public class ColumnTable extends ListPanel<VarColumn<?,?>> {
		
		private ColumnTable() {}
		
		@Override
		protected void initialize() {
			super.initialize();
			// The formatter is built here from session and is read by getColumnText for the name
			// column.
			formatter = new VarColContext(session);
		}
		private VarColContext formatter;
		
		@Override
		protected void initColumns(TablePanel table) {
			// 表示タイトル、列幅、名称、説明の各列を追加
			table.addColumn("\u8868\u793a\u30bf\u30a4\u30c8\u30eb", 100, 0);
			table.addColumn("\u5217\u5e45", 50, 2);
			table.addColumn("\u540d\u79f0", 150, 0);
			table.addColumn("\u8aac\u660e", 400, 0);
		}
		@Override
		protected String getColumnText(Object object, int column) {
			VarColumn<?,?> col = (VarColumn<?,?>)object;
			// The column indices follow the addColumn order in createColumns: 0 is the title, 1
			// the width as text, 2 the name formatted through formatter and 3 the description; any
			// other index gives an empty string.
			switch (column) {
			case 0:	return col.getTitle();
			case 1: return col.getWidth() +"";
			case 2: return col.getAnnotatedName(formatter);
			case 3: return col.getDescription();
			default: return "";
			}
		}

		@Override
		protected boolean acceptDrop(Object source, Integer targetRow, Object data) {
			// Rows dragged inside this table are always accepted. From the tree, the drop is
			// judged only by the first dragged node, and an empty selection is refused; any other
			// source is refused.
			if (source == this) return true;
			if (source == treeView) {
				// ツリーから受け取る。先頭の要素で判定する
				Object[] insts = (Object[])data;
				if (insts.length == 0) return false;
				TreeNodeWrapper node = (TreeNodeWrapper)insts[0];
				return (node.getObject() instanceof VarColumn);
			}
			return false;
		}
		
		/**
		 * ドロップにより転送する
		 */
		@Override
		protected void performMove(Object source, Integer targetRow, Object data) {
			if (source == this) {
				// ドラッグの場合
				super.performMove(source, targetRow, data);
				return;
			}
			
			if (source == treeView) {
				// ツリーからの場合
				Object[] insts = (Object[])data;
				VarColumn<?,?>[] newInsts = new VarColumn<?,?>[insts.length];
				int count = 0;
				for (int i = 0; i < insts.length; i++) {
					// ツリーノードのインスタンスをクローン化
					TreeNodeWrapper node = (TreeNodeWrapper)insts[i];
					if (!(node.getObject() instanceof VarColumn)) continue;
					
					VarColumn<?,?> col = (VarColumn<?,?>)node.getObject();
					// Each tree object is cloned so the table holds its own instances, and later
					// title or width edits land on the clone, not on the tree's object.
					newInsts[count++] = (VarColumn<?,?>)col.clone();
				}
				newInsts = Arrays.copyOf(newInsts, count);
				
				// A null target row appends the clones at the end; otherwise they are inserted at
				// that row.
				if (targetRow != null) listWrapper.insertArray(targetRow, newInsts);
				else listWrapper.add(newInsts);
				return;
			}
		}
	}

	/**
	 * カラム入力ダイアログ入力
	 *
	 */
	public static class ColumnSetInput {
		VarColArray columns;		
		ColumnSet treeHandler;
		public ColumnSetInput(VarColArray columns, ColumnSet treeHandler) {
			this.columns = columns;
			this.treeHandler = treeHandler;
		}
	}
	
	/**
	 * 入力データを読み込む
	 * @param input 入力データ
	 */
	public void loadInput(ColumnSetInput input) {
		// クローン化し、セッション属性を設定
		columnArray = (VarColArray)input.columns.clone();
		columnArray.setSession(session);

		// 各ウィジットのデータを設定
		summaryPanel.setSelectedSpan(columnArray.getCountingSpan());
		nameText.setText(columnArray.getName());
		treeView.setObjectTree(input.treeHandler);
		// The table is given the cloned array wrapped in a ListWrapper, the same object buildArray
		// later returns.
		columnTable.setListWrapper(new ListWrapper(columnArray, VarColumn.class));
	}
	
	/**
	 * リストパネルイベント。選択の変更
	 * @param sc イベント
	 */
	@EventHandler
	public void tableSelection(ListPanel.SelectionChange sc) {
		// Edit needs exactly one selected row and delete needs at least one, so with two rows
		// selected edit is off and delete is on.
		editButton.setEnabled(sc.count == 1);
		deleteButton.setEnabled(sc.count > 0);
	}
	
	/**
	 * 列編集ダイアログを表示
	 * @param e イベント
	 */
	@EventHandler
	public void edit(SelectionEvent e) {
		int idx[] = columnTable.getSelectedIndices();
		// The count is checked again here, not only through the button state.
		if (idx.length != 1) return;
		VarColumn<?,?> column = (VarColumn<?,?>)columnTable.getItem(idx[0]);
		
		ColumnPanel.ColumnDialog dialog = new ColumnPanel.ColumnDialog(getShell(), column);
		dialog.loadContent(session);
		// The dialog's panel writes into the same VarColumn object that the table lists, and
		// redraw refreshes the text shown for it.
		columnTable.redraw();
	}

	/**
	 * 列削除
	 * @param e イベント
	 */
	@EventHandler
	public void delete(SelectionEvent e) {
		int idx[] = columnTable.getSelectedIndices();
		if (idx.length == 0) return;
		// All selected rows go in one removeAt call.
		columnTable.getListWrapper().removeAt(idx);
	}
	
	/**
	 * データを作成する
	 */
	public VarColArray buildArray() {
		// This must follow loadInput, which sets columnArray; the name and span are read from the
		// widgets only now, at output time.
		columnArray.setCountingSpan(summaryPanel.getSelectedSpan());
		columnArray.setName(nameText.getText());
		return columnArray;
	}

}
