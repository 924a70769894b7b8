/*
 * Lists all price classes loaded from the session in a grid, with buttons to edit and reorder
 * them. Edits and moves change the in-memory PriceClass.AList, and save writes it through DbUtil
 * only while the panel is editable. showDialog tries to lock the price-class preference, and if
 * that fails the panel is made read-only before the dialog opens. updateButtons sets which buttons
 * are enabled from the editable flag and the selected row.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ItemList;
import com.cm55.grid.Item;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.grid.FormItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品に対する価格種類一覧を表示/編集。
 *
 */
public class PriceClassListPanel extends BasePanel {

	private static final Logger log = LoggerFactory.getLogger(PriceClassListPanel.class);

	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/goods/PriceClassList.html");
	}

	@Bound
	public Grid listGrid;

	@Bound
	public Button newButton;

	@Bound
	public Button editButton;

	@Bound
	public Button deleteButton;

	@Bound
	public Button upButton;

	@Bound
	public Button downButton;

	/** 編集可能かどうか */
	private boolean editable = true;

	/** 価格種類リスト */
	private PriceClass.AList priceClassList;

	/**
	 * コンストラクタ
	 */
	public PriceClassListPanel() {

		// Each button name is bound to a field, and each handler string names a method of this
		// class.
		Item buttonsItem = new ItemList(
			new ButtonItem("newButton", "新規", "newPriceClass"),
			new ButtonItem("editButton", "編集", "editPriceClass"),
			new ButtonItem("deleteButton", "削除", "deletePriceClass"),
			new SpacerItem(null, ""),
			new ButtonItem("upButton", "上へ", "upPriceClass"),
			new ButtonItem("downButton", "下へ", "downPriceClass")
		);

		this.panelItem = new FormItem(this,
			new CompositeItemBuilder(
				null,
				new FieldItem("listGrid", Grid.class),
				new ButtonRowItem(buttonsItem)
			)
		);
	}

	/**
	 * 編集可不可をセットする
	 * @param editable 編集可のときtrue
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * 初期化として行うこと
	 */
	@Override
	protected void initialize() {

		listGrid.setRowSelect(true);

    // Column text is read from priceClassList on demand; the list is loaded below, before the row
    // count is set.
    listGrid.setColumns(new Column[] {
  		new Column("種別", "種別種別") {
  		  protected String getText(int row) {
  		    return priceClassList.getRow(row).getDivision().desc;
  		  }
  		},
			new Column("名称", null) {
  			protected String getText(int row) {
  			  return priceClassList.getRow(row).name;
  			}
			},
			new Column("定義済", null) {
			  protected String getText(int row) {
			    // A class with no predefined kind shows a blank cell.
			    PriceKind pk = priceClassList.getRow(row).getPredef();
			    if (pk == null) {
			      return "";
			    }
			    return pk.desc;
			  }
			},
			new TextColumn("メンテ", "メンテ　") {
			  @Override
			  protected String getText(int row) {
			    return (priceClassList.getRow(row).maintenance ? "○" : "");
			  }
			}
    });

		listGrid.addListener(GridSelectionEvent.class, this, "listSelection");

		priceClassList = PriceClass.loadAList(session);
		listGrid.setRowCount(priceClassList.size());
		updateButtons();
	}

	/**
	 * With 5 rows and row 4 selected, Down is disabled; with row 0, Up is disabled; with no
	 * selection (-1), Edit, Delete, Up and Down are all disabled.
	 */
	private void updateButtons() {
		int selection = listGrid.getSelectedRow();

		newButton.setEnabled(editable);
		editButton.setEnabled(editable && selection >= 0);
		deleteButton.setEnabled(editable && selection >= 0);
		upButton.setEnabled(editable && selection > 0);
		downButton.setEnabled(editable && selection >= 0 && selection < listGrid.getRowCount() - 1);
	}

	@EventHandler
	public void listSelection(GridSelectionEvent e) {
		updateButtons();
	}

	/**
	 * 新規
	 */
	@EventHandler
	public void newPriceClass(SelectionEvent e) {
		MessageDialogs.showInfo(getShell(),
			"この機能はまだ使用できません。将来のバージョンで利用可能になります。");
	}



	@EventHandler
	public void editPriceClass(SelectionEvent e) {

	  if (!editable) return;

		int selection = listGrid.getSelectedRow();
		if (selection < 0) return;

		// The dialog edits the list's own object, so on success only the row needs repainting.
		PriceClass editPriceClass = priceClassList.getRow(selection);

		PriceClass edited =
				new PriceClassEditPanel.PriceClassEditDialog(getShell()).edit(session, editPriceClass);

		// A null result means the edit was canceled or rejected.
		if (edited == null)	return;
    listGrid.invalidateRow(selection);
	}


	/**
	 * 削除
	 */
	@EventHandler
	public void deletePriceClass(SelectionEvent e) {
		MessageDialogs.showInfo(getShell(), "この機能はまだ使用できません。将来のバージョンで利用可能になります。");
	}

	/**
	 * 上へ
	 */
	@EventHandler
	public void upPriceClass(SelectionEvent e) {
		int selection = listGrid.getSelectedRow();
		// moveUp reports whether the row moved; only then does the selection follow it up one row.
		if (priceClassList.moveUp(selection)) {
		  listGrid.setSelection(selection - 1, 0);
		}
	}

	/**
	 * 下へ
	 */
	@EventHandler
	public void downPriceClass(SelectionEvent e) {
		int selection = listGrid.getSelectedRow();
		// Same as upPriceClass, but the selection follows the row down one row.
		if (priceClassList.moveDown(selection)) {
		  listGrid.setSelection(selection + 1, 0);
		}
	}

	/**
	 * パネルを保存
	 * @return 成功時はtrue、エラー時はnull
	 */
	public Boolean save() {
		// A non-null error from the list is shown and null is returned, which signals failure.
		String error = priceClassList.getError();
		if (error != null) {
			MessageDialogs.showInfo(getShell(), error);
			return null;
		}
		// A read-only panel still returns true, but writes nothing.
		if (editable) {
		  DbUtil.setInstance(session, priceClassList);
		}
		return true;
	}

	/**
	 * ダイアログ
	 */
	private static class PriceClassListDialog extends BasePanel.AbstractOutputDialog<PriceClassListPanel, Boolean> {
		public PriceClassListDialog(Control parent) {
			super(parent, "価格種類", new PriceClassListPanel());
		}
		@Override
		public Boolean getOutput() {
			return panel.save();
		}
	}

	public static void showDialog(Control parent, Session session) {
		PriceClassListDialog  pld = new PriceClassListDialog(parent);
		// If the preference lock cannot be taken, the panel is made read-only before the dialog
		// opens.
		if (!AccessChecker.lockPreference(
			parent, session, PriceClass.AList.class)) {
			pld.getPanel().setEditable(false);
		}
		pld.open(session);
	}

}
