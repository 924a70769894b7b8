/*
 * Edits one assembly goods, either a set or a mix-and-match group, inside a dialog. AssemblyDialog
 * first initializes the panel with the session and shell, then hands it the goods through
 * setAssemblyGoods, then opens it, and it asks canClose before closing. The constructor builds a
 * form whose item names match the @Bound fields and the handler methods. initialize then
 * configures the spinner, the status label and the member grid, and subscribes to grid selection
 * and goods-select events. Each edit handler writes straight into the shared assemblyGoods, then
 * resizes or repaints the grid and calls updateLabels so the title and warning follow the model.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.gs.db.bargain.BargainData.AssemblyGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyMember;
import com.cm55.gs.db.bargain.BargainData.MixGoods;
import com.cm55.gs.db.bargain.BargainData.SetGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 集合商品（セット商品・ミックス＆マッチ商品）の編集パネル
 */
public class AssemblyPanel extends BasePanel {

	/**
	 * Modal wrapper around one AssemblyPanel. Callers use edit, which initializes the panel before
	 * setting the goods, so refresh runs against a panel that already has its session and shell.
	 */
	public static class AssemblyDialog extends BasePanel.AbstractPanelDialog<AssemblyPanel> {

		public AssemblyDialog(Control parentControl) {
			super(parentControl, "集合商品編集", new AssemblyPanel());
		}

		public void edit(Session session, AssemblyGoods assemblyGoods) {
			panel.init(session, getShell());
			panel.setAssemblyGoods(assemblyGoods);
			open(session);
		}
		
		/**
		 * Closing is delegated to the panel, which can keep the dialog open while the goods still
		 * report a warning.
		 */
		@Override
		protected boolean canClose() {
			return panel.canClose();
		}
		
	}
		

	private static final Log log = LogFactory.getLog(AssemblyPanel.class);

	/**
	 * The goods being edited; every handler changes this object in place rather than a working
	 * copy, and most methods assume it is non-null once setAssemblyGoods has run.
	 */
	protected AssemblyGoods assemblyGoods;

	public AssemblyPanel() {
		
		//商品情報ボタンを初期化
		addChildren(infoButton = new GoodsInfoButton());
		//商品追加パネルの初期化
		addChildren(selectPanel = new GoodsSelectPanel());

		// Title row: the label is filled by updateLabels and the button calls changeName by its
		// method name.
		Item titleItem = new LabeledItem(null,"タイトル", new Layouts.CompositeItemBuilder(null,
			new LabelItem("titleLabel", ""),
			new ButtonItem(null,"名称変更","changeName")
		));
		
		// Member area: the spinner calls mixCountChanged, statusLabel shows the model's warning,
		// the grid lists members, and the bottom row holds the info button, the goods select panel
		// and the removal button wired to removeGoods.
		Item goodsItem = new LabeledItem(null,"構成商品", 
			new Layouts.ColumnLayout(
					new Layouts.CompositeItemBuilder(
						new RowItems(new Item[] {
							new LabelItem(null, "ﾐｯｸｽ&ﾏｯﾁ数"),
							new SpinnerItem("mixCountSpinner", "mixCountChanged")
						}),
						new LabelItem("statusLabel", ""),
						null
							
					),
				new FieldItem("goodsGrid",Grid.class),
				new Layouts.CompositeItemBuilder(
					infoButton.getPanelItem(),
					selectPanel.getPanelItem(),
					new ButtonItem("removeGoodsButton","商品除去", "removeGoods"))
			)
		);
		
		Item format = new Layouts.ColumnLayout(titleItem,goodsItem,null);
		
		panelItem = new FormItem(this, format);
	}
	
	/**
	 * Sets the spinner minimum to 2, colours the status label as an error, and fixes the grid
	 * column order as code, name, maker, JAN, quantity.
	 */
	@Override
	protected void initialize() {
		
		//ミックス＆マッチ数スピナー
		mixCountSpinner.setMinimum(2);
		
		//エラーの表示ラベル
		statusLabel.setForeground(Colors.ERROR);
		
		//構成商品グリッドの初期化
		goodsGrid.setColumns(new Column[] { codeColumn, goodsNameColumn, makerColumn, janColumn, quantityColumn });
		// Whole-row selection, so getSelectedRow identifies the member to show or remove.
		goodsGrid.setRowSelect(true);
		// Each selection change runs goodsSelection, which also enables or disables the removal
		// button.
		goodsGrid.addListener(GridEvents.GridSelectionEvent.class,this,"goodsSelection");
		
		//商品追加パネルで追加ボタンを押したときのイベントハンドラを設定
		selectPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class,this, "goodsEntry");
		
	}
	
	/**
	 * 編集対象とするセット商品（もしくはミックス＆マッチ商品）を設定する
	 */
	public void setAssemblyGoods(AssemblyGoods setGoods) {
		this.assemblyGoods = setGoods;
		refresh();
	}

	/**
	 * Full resync from the model: the spinner shows mixCount and is editable only for MixGoods,
	 * the grid is resized to the member count with its last row selected, and focus returns to the
	 * select panel so the next goods can be entered at once.
	 */
	private final void refresh() {
		updateLabels();
		if (assemblyGoods instanceof MixGoods) {
			MixGoods mixGoods = (MixGoods) assemblyGoods;
			mixCountSpinner.setSelection(mixGoods.mixCount);
			mixCountSpinner.setEnabled(true);
		} else {
			//セットの場合はスピナーを無効にする
			mixCountSpinner.setEnabled(false);
		}
		goodsGrid.setRowCount(assemblyGoods.getMemberCount());
		goodsGrid.setSelection(assemblyGoods.getMemberCount()-1,0);
		
		selectPanel.setFocus();
	}
	
	/**
	 * ミックス＆マッチの設定やタイトルに従ってラベルの表示更新を行う
	 */
	protected void updateLabels() {
		titleLabel.setText(assemblyGoods.getTitle());
		// A null warning means nothing to report; the label is then set to an empty string so an
		// earlier warning does not stay on screen.
		String err = assemblyGoods.getWarning();
		if (err != null) {
			statusLabel.setText(err);
		} else {
			statusLabel.setText("");
		}
	}
		
	//////////////////////////////////////////////////////
	//
	// 名称変更
	//

	@EventHandler
	public void changeName(SelectionEvent e) {
		// ダイアログを開く
		String newName = (String) InputDialogs.showCustomInput(
			getShell(), "商品名称変更",
			"集合商品の名称を変更します　　　　　　　　　　　　　　　",
			CategoryNameInput.class,
			null
		);
		// キャンセルされた場合帰る
		if (newName == null) return;
		// The new name is written into the model only after the dialog returns a non-null value,
		// and updateLabels shows it in the title label.
		assemblyGoods.name = newName;
		updateLabels();
		selectPanel.setFocus();
	}

	//////////////////////////////////////////////////////
	//
	// ミックス＆マッチ 商品数変更
	//

	@EventHandler
	public void mixCountChanged(SelectionEvent e) {
		((MixGoods) assemblyGoods).mixCount = mixCountSpinner.getSelection();
		// The spinner is enabled only for MixGoods in refresh, so the cast above runs only on mix
		// goods; the warning is re-read because the count has just changed.
		updateLabels();
		selectPanel.setFocus();
	}

	////////////////////////////////////////////////
	//
	// 配合商品選択      
	//

	@EventHandler
	public void goodsSelection(GridEvents.GridSelectionEvent e) {
		if (log.isTraceEnabled()) log.trace("goodsSelection");
		int selRow = goodsGrid.getSelectedRow();
		// The removal button is usable only while a row is selected; with no selection the handler
		// stops here.
		removeGoodsButton.setEnabled(selRow >= 0);
		if (selRow < 0) return;
		Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
		// Passes the selected member's goods id to the goods store's select, with null as the
		// first argument.
		goodsStore.select(null, assemblyGoods.getMemberAt(selRow).goodsId);
		selectPanel.setFocus();
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// 配合商品選択
	// 
	//

	/**
	 * 商品追加可能なときに追加ボタンを押したときのイベントハンドラ
	 */
	@EventHandler
	public void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
		if (log.isTraceEnabled()) log.trace("goodsEntry");
		try {
			if (assemblyGoods == null) {
				MessageDialogs.showError(getShell(), "集合商品が選択されていません");
				return;
			}
			// Adds the chosen goods with a quantity of 1. A non-null return is an error message
			// that is shown to the user, and the grid is left unchanged.
			String errMessage = assemblyGoods.addGoods(e.goods.f_id, 1);
			if (errMessage != null) {
				MessageDialogs.showError(getShell(), errMessage);
				return;
			}
			// On success the grid grows by the new member and the last row, which is the one just
			// added, becomes the selection.
			goodsGrid.setRowCount(assemblyGoods.getMemberCount());
			goodsGrid.setSelection(assemblyGoods.getMemberCount()-1,0);
			updateLabels();
		} finally {
			// The finally block returns focus to the select panel on every path, including the
			// early returns.
			selectPanel.setFocus();		
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// 商品除去
	// 
	

	/**
	 * 商品除去ボタンを押したのでリストから選択された商品を除去
	 */
	@EventHandler
	public void removeGoods(SelectionEvent e) {
		// Removes the selected member only after the user confirms. Focus returns to the select
		// panel on every path.
		try {
			int selectedRow = goodsGrid.getSelectedRow();
			if (selectedRow < 0) return;
			boolean isOk = MessageDialogs.askConfirm(getShell(),"この商品を除去しますか？");
			if (!isOk) return;
			assemblyGoods.removeMember(selectedRow);			
			// Keeps the selection inside the shrunken list: with 3 members and row 2 removed, the
			// count becomes 2 and the selection moves to row 1. Removing the only member leaves
			// row -1.
			if (selectedRow >= assemblyGoods.getMemberCount()) selectedRow--;
        goodsGrid.setRowCount(assemblyGoods.getMemberCount());
        goodsGrid.setSelection(selectedRow,0);
        // Repaints because rows below the removed one have shifted up by one.
        goodsGrid.redraw();
			updateLabels();
		} finally {
			selectPanel.setFocus();		
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// 編集項目
	//
	//

	@Bound public Label2 titleLabel;
	/**
	 * Editable only while the goods is a MixGoods; see refresh.
	 */
	@Bound public Spinner mixCountSpinner;
	@Bound public  Label2 statusLabel;

	@Bound public Grid goodsGrid;

	/**
	 * Enabled and disabled by goodsSelection according to the grid selection.
	 */
	@Bound public Button removeGoodsButton;

	////////////////////////////////////////////////////////////////////////////////
	//
	// 編集完了時の処理
	//
	//

	/**
	 * 編集を完了するとき呼び出される。警告を表示し続けるかを選択
	 * @return　true...編集を完了
	 */
	protected boolean canClose() {
		// With no warning the dialog closes. With a warning the user is asked whether to keep
		// editing: yes returns false and keeps the dialog open, no returns true and closes it.
		String errMessage = assemblyGoods.getWarning();
		if (errMessage != null) {
			boolean yes = MessageDialogs.askConfirm(this.getShell(), 
				"警告\n\n" + errMessage + "\n\n編集を続けますか？");
			if (yes) return false;
		}		
		return true;
	}
		
	////////////////////////////////////////////////////////////////////////////////
	//
	// 商品グリッド
	//

	////////////////////////////////////////////////////////////////////////////////
	//
	// 商品情報ボタン
	//

	protected GoodsInfoButton infoButton;
	/**
	 * Receives focus after almost every action, and its GoodsSelectEvent drives goodsEntry.
	 */
	protected GoodsSelectPanel selectPanel;
	
	private AssemblyMember getMember(int row) {
		return assemblyGoods.getMemberAt(row);
	}
	
	/**
	 * Resolves a grid row to its Goods through the session; each text column calls this once per
	 * row it draws.
	 */
	private Goods getGoods(int row) {
		return getMember(row).getGoods(session);
	}
	
	private Column codeColumn = new RightTextColumn("コード", "0123456789") {
		@Override
		protected String getText(int row) {
			return "" + getGoods(row).gds_code;
		}
	};
	
	private Column goodsNameColumn = new Column("商品", null) {
		@Override
		protected String getText(int row) {
			return getGoods(row).getFullName();
		}
	};
	
	private Column makerColumn = new Column("メーカー", "メーカーメーカーメーカー") {
		@Override
		protected String getText(int row) {
			return getGoods(row).getMakerName();
		}
	};
	
	private Column janColumn = new Column("JAN", "01234567890123456") {
		@Override
		protected String getText(int row) {
			return getGoods(row).getJanString();
		}
	};

	/**
	 * Shows the per-member count for SetGoods and "----" for other kinds; clicking a cell edits
	 * the count.
	 */
	private Column quantityColumn = new RightTextColumn("数量", "012345678") {
		
		@Override
		public int getAlignment(int row) {
			return 2;
		}
		
		@Override
		//単純セットの場合は数量が格納されている
		public String getText(int row) {
			if (assemblyGoods instanceof SetGoods) {
				return "" + getMember(row).itemCount;
			} else {
				return "----";
			}
		}

		@Override
		protected boolean isEditable(int row) {
			// Every row reports as editable, but onClick only acts when the goods is a SetGoods.
			return true;
		}
	
		@Override
		public void onClick(int row) {
			
			if (assemblyGoods instanceof SetGoods) {
			
				// Reuses the price input dialog to read a whole number.
				Integer count = new PriceInputDialog(getShell(), "数量").open();
				if (count == null) return;
				// A cancelled entry (null) and any value of 0 or below are ignored, so this path
				// only ever stores a positive count.
				if (count <= 0) return;
				getMember(row).itemCount = count;
				//行を再描画する
				getGrid().invalidateRow(row);
				// Only the clicked row is invalidated, then the labels are refreshed because the
				// warning may change with the count.
				updateLabels();
				
			}
		}
	};

}
