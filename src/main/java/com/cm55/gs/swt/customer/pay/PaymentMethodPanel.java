/*
 * Lists the PayMethod records in a grid showing name, description, standard fee and a mark for
 * methods that need a source bank, with buttons to create, edit and delete them. initialize gets
 * the store from the session, sets up the columns and loads the records into methods, which the
 * column callbacks read by row. Each handler updates methods first and then the grid's row count
 * and selection, so the two stay in step. The static open method locks the PayMethod table and
 * shows the panel inside a dialog.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class PaymentMethodPanel extends BasePanel {

	private final static Logger logger = LoggerFactory.getLogger(PaymentMethodPanel.class);
	private PayMethod.Store methodDao;

	/**
	 * Holds the grid rows in the order returned by list(null); every column reads from this list
	 * by row index.
	 */
	private ArrayList<PayMethod> methods;

	@Bound
	public Grid methodGrid;
	@Bound
	public Button editButton;
	@Bound
	public Button deleteButton;
	
	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/pay/PayMethod.html");
	}
	
	public PaymentMethodPanel() {

		panelItem = new FormItem(this,
			new CompositeItemBuilder(
				null, 
				new FieldItem("methodGrid",	Grid.class),
				new ButtonRowItem(
					new ItemList(new Item[] {
						new ButtonItem(null, "新規", "newMethod"),
						new ButtonItem("editButton", "編集", "editMethod"),
						new ButtonItem("deleteButton", "削除","deleteMethod")
					})
				)
			)
		);
	}

	@Override protected void initialize() {

		methodDao = (PayMethod.Store)session.getRelated(PayMethod.class); 
		methodGrid.setColumns(new Column[] {
			new Column("名称", "＊＊＊＊＊＊＊＊＊＊") {
				@Override protected String getText(int row) {
					return methods.get(row).pmd_name;
				}			
			},
			new Column("説明", null) {
				@Override protected String getText(int row) {
					return methods.get(row).pmd_desc;
				}			
			},
			new RightTextColumn("標準手数料", "01234567890") {
				@Override protected String getText(int row) {
					return methods.get(row).pmd_std_tr_fee.toString();
				}			
			},
			new TextColumn("口座", "＊＊＊") {
				@Override protected String getText(int row) {
					// Shows a mark only when the method needs a source bank, and an empty cell
					// otherwise.
					return methods.get(row).pmd_needs_source_bank ? "○" : "";
				}			
			}
		});

		methodGrid.setRowSelect(true);
		methodGrid.addListener(GridSelectionEvent.class, this, "methodSelection");
		
		// Edit and delete stay disabled until a row is selected.
		editButton.setEnabled(false);
		deleteButton.setEnabled(false);
	
		loadMethods();
	}
	
	private final void loadMethods() {
		// Copies the result of getAll(null) into an ArrayList so rows
		// can later be added and removed.
		methods = new ArrayList<PayMethod>(Arrays.asList(methodDao.getAll(null)));
		methodGrid.setRowCount(methods.size());
	}
	
	@EventHandler
	protected void methodSelection(GridSelectionEvent event) {		
		editButton.setEnabled(event.row >= 0);
		deleteButton.setEnabled(event.row >= 0);
	}

	@EventHandler
	public void newMethod(SelectionEvent e) {
		Long id = new PayMethodEditPanel.PayMethodEditDialog(getShell()).edit(session, null);
		if (id == null) return;
		// Reads the new record back by id, appends it, and then selects it as the last row.
		PayMethod method = methodDao.findById(id);
		
		assert method != null;
		methods.add(method);
		methodGrid.setRowCount(methods.size());
		methodGrid.setSelection(methods.size() - 1, 0);
	}

	@EventHandler
	public void editMethod(SelectionEvent e) {
		int row = methodGrid.getSelectedRow();
		if (row < 0) return;			
		// Passes the selected method's id so the dialog edits that record; a null return means
		// nothing was saved and the row is not redrawn.
		Long id = new PayMethodEditPanel.PayMethodEditDialog(getShell()).edit(session, methods.get(row).f_id);
		if (id == null) return;
		methodGrid.invalidateRow(row);
	}
	
	@EventHandler
	public void deleteMethod(SelectionEvent e) {
		int row = methodGrid.getSelectedRow();
		if (row < 0) return;
		
		boolean yes = MessageDialogs.askConfirm(getShell(), "この支払い方法を削除しますか？\n※既に使用されている場合は削除できません");
		if (!yes) return;
		
		PayMethod method = methods.get(row);
		try {
			// Deletion can fail, for example when the method is already used as the prompt warns;
			// a warning is shown and the row stays in the list.
			method.delete(null);
		}catch(Exception ex) {
			MessageDialogs.showWarning(getShell(), "削除できませんでした");
			return;
		}
		methods.remove(row);
		// Keeps the selection in range: deleting row 2 of 3 selects row 1, while deleting the only
		// row gives -1.
		if (row >= methods.size()) row--;
		methodGrid.setRowCount(methods.size());
		methodGrid.setSelection(row, 0);
	}

	/**
	 * Wraps a new PaymentMethodPanel in a dialog with the method-list title.
	 */
	private static class MethodDialog extends AbstractPanelDialog<PaymentMethodPanel> {
		public MethodDialog(Control parentControl) {
			super(parentControl, "支払方法一覧", new PaymentMethodPanel());			
		}
	}

	public static void open(Control control, Session session) {
		// Returns without opening anything when lockTable reports failure.
		if (!AccessChecker.lockTable(control, session, PayMethod.class)) return;
		new MethodDialog(control).loadContent(session);
	}
	
}
