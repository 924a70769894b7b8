/*
 * Lets the user choose which customers a closing covers: either all customers or those sharing one
 * closing day. initialize loads the closing days into a list and sets up a customer grid. The
 * select-all checkbox and the list selection both set selectedClosingIndex and call reset, which
 * reloads selectedCustomerIds from the customer store and rebuilds the grid rows. The nested
 * factory returns that id set as the dialog result.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.ListView;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 締日・顧客選択ダイアログ。
 */
public class ClosingCustomerDialog extends BasePanel {

	private static final Log log = LogFactory.getLog(ClosingCustomerDialog.class);
	
	/**
	 * The factory ignores its input. Its output is the dialog's current customer id set, read when
	 * getOutput is called.
	 */
	public static class ClosingCustomerDialogFactory extends BaseEditorDialog<ClosingCustomerDialog,Set<Long>> {

		public ClosingCustomerDialogFactory(Control parentControl) {
			super(parentControl, "締日・顧客選択", new ClosingCustomerDialog());
		}

		@Override
		protected void setInput(Set<Long> in) {
		}

		@Override
		protected Set<Long> getOutput() {
			return panel.getSelectedCustomerIds();
		}
		
	}
	
	public ClosingCustomerDialog() {
		
		// 締日リスト
		Item item1 = new LabeledItem(null, "締日", new Layouts.ColumnLayout(
				new ButtonItem2("allCheck", "すべて", "allChecked"),
				new FieldItem("closingList", ListView.class),
				null
		));
		// 顧客リスト
		Item item2 = new LabeledItem(null, "顧客", new Layouts.ColumnLayout(
				null,
				new FieldItem("customerGrid", Grid.class),
				new SpacerItem("countLabel", "")
		));
		
		panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(item1, item2, null));
	}
	
	
	// すべて
	@Bound public Button allCheck;
	
	// 締日一覧リスト
	@Bound public ListView closingList;
	// 顧客一覧
	@Bound public Grid customerGrid;
	// カウントラベル
	@Bound public Label countLabel;
	
	// 選択可能な締日一覧
	protected Integer[] closingValues;
	// 選択中の締日。全選択なら-1
	protected int selectedClosingIndex;	
	// 選択された顧客Id集合。getSelectedCustomerIds()の結果
	protected Set<Long> selectedCustomerIds;
	// 顧客アイテム
	protected CustomerItem[] customerItems;
	// 顧客バックストア
	protected Customer.CustomerStore customerStore;
	
	@Override
	protected void initialize() {
		// DBから顧客ストアを取得する
		customerStore = (Customer.CustomerStore)session.getStore(Customer.class);
		// DBから、登録されている全顧客の締日一覧を取得する
		closingValues = customerStore.getClosingDays();
		// 締日一覧をString配列に変換する。0なら末日表示とする
		String[] closingItems = new Converter<Integer,String>(String.class) {
			@Override
			public String convert(Integer e) {
				// A stored closing day of 0 is shown as 末日; any other value is shown as its
				// number, so 20 becomes "20".
				if (e == 0) return "末日";
				return e + "";
			}			
		}.toTypedArray(closingValues);
		// 締日一覧リストに表示する
		closingList.setItems(closingItems);
		// 選択イベントを設定
		closingList.addListener(ListView.ListSelectionEvent.class, this, "closingSelection");
		
		// allCheckを選択状態にする
		allCheck.setSelection(true);
		
		// 顧客グリッドの設定
		customerGrid.setColumns(new Column[]{
				new NumberColumn("コード", "123456789") {
					@Override protected Number getNumber(int row) {
						// Grid cells read customerItems by row index, so the row count set in
						// reset must match that array. Each cell loads its customer from the store
						// when it is drawn.
						return customerItems[row].getCustomer().cst_code;
						
					}
				},
				new Column("顧客", null) {
					@Override protected String getText(int row) {
						return customerItems[row].getCustomer().getName();
					}
				},
		});
		// 一行選択
		customerGrid.setRowSelect(true);
		
		countLabel.setAlignment(SWT.RIGHT);
		
		// 全選択
		selectedClosingIndex = -1;
		
		// パネルをリセット
		reset();
	}
	
	protected void prepare() {
	}

	// 「すべてチェックボクスが選択された」イベント
	@EventHandler
	public void allChecked(SelectionEvent e) {
		// allCheckは常時チェックされていなければならない。
		if (!allCheck.getSelection()) {
			// Unchecking the box is undone at once, so it only ever acts as a select-all action.
			// Clicking it while checked clears the list selection and lists every customer.
			allCheck.setSelection(true);
			return;
		}
		selectedClosingIndex = -1;
		closingList.select(-1);
		reset();
	}
	
	// 「締日が選択された」イベント
	@EventHandler
	protected void closingSelection(ListView.ListSelectionEvent e) {
		allCheck.setSelection(false);
		// 選択された締日
		selectedClosingIndex = closingValues[e.index];
		reset();
	}
	
	/**
	 * 選択されている条件を元に、顧客リストを表示する
	 */
	protected void reset() {
		// 全選択
		if (selectedClosingIndex < 0) {
			// 全顧客ID取得
			selectedCustomerIds = customerStore.idSet();
		} else {
			// DBから、選択中の締日に対応する顧客ID一覧を取得
			selectedCustomerIds = customerStore.getIdsByClosingDay(selectedClosingIndex);
		}
		
		// 選択された顧客IDを元に、顧客アイテムを作成する
		customerItems = new Converter<Long,CustomerItem>(CustomerItem.class) {
			@Override
			public CustomerItem convert(Long customerId) {
				// Each item holds only an id; the customer record is fetched from customerStore
				// whenever a cell needs it.
				return new CustomerItem(customerId);
			}
		}.convertArray(selectedCustomerIds);
		
		// 顧客グリッドに設定
		customerGrid.setRowCount(customerItems.length);
		// The label shows the row count, so 12 customers gives "12 件".
		countLabel.setText(customerItems.length + " 件");
	}
	
	/**
	 * 顧客アイテム。各顧客のIDを保持する。
	 */
	protected class CustomerItem {
		// 顧客ID
		Long customerId;
		
		private CustomerItem(Long customerId) {
			this.customerId = customerId;
		}
		
		// 顧客を取得する
		Customer getCustomer() {
			return customerStore.getRecord(customerId);
		}
	}
	
	/**
	 * Returns every id loaded by the last reset, whichever grid rows are highlighted.
	 */
	public Set<Long> getSelectedCustomerIds() {
		return selectedCustomerIds;
	}
}
