/*
 * Previews the price changes of a PriceRegisterImporter in a price history panel and then
 * registers them. The factory binds the preview through setRows and, when asked for its output,
 * runs the update under a progress dialog.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.gs.bl.goodslist.PriceTable;
import com.cm55.gs.db.goods.imp.PriceRegisterImporter;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.goods.price.PriceHistoryPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Control;

/**
 * 価格の更新内容を表示し、更新処理を行う。
 */
public class PriceUpdateDialog extends BasePanel {

	public static class PriceUpdateDialogFactory
		extends BasePanel.AbstractInputDialog<PriceUpdateDialog, PriceRegisterImporter, Boolean> {

		public PriceUpdateDialogFactory(Control parent) {
			super(parent, "価格更新処理", new PriceUpdateDialog());
		}

		@Override
		protected void setInput(PriceRegisterImporter input) {
			panel.setRows(input);
		}

		@Override
		protected Boolean getOutput() {
			return panel.runUpdate();
		}
	}

	private static final Logger log = LoggerFactory.getLogger(PriceUpdateDialog.class);

	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/goods/PriceRegisterImport.html#Confirm");
	}
	
	private PriceHistoryPanel pricePanel;
	/**
	 * Kept from setRows so that runUpdate registers the same rows; runUpdate therefore needs
	 * setRows first.
	 */
	private PriceRegisterImporter pendingRows;

	public PriceUpdateDialog() {
		addChildren(pricePanel = new PriceHistoryPanel());
		panelItem = new FormItem(this, pricePanel.getPanelItem());
	}

	@Override
	protected void initialize() {

	}

	public void setRows(PriceRegisterImporter prow) {
		pendingRows = prow;

		// The preview shows the table the importer builds; the prices are registered later, in
		// runUpdate.
		PriceTable updateTable = prow.createRegister();
		pricePanel.bind(updateTable);
	}

	public Boolean runUpdate() {
		// registerPrices runs with the progress dialog's ProgressInfo, and the method returns true
		// once execute returns.
		new ProgressDialog(getShell(), "価格設定中").run(new Invoker.Callback<Object>() {
			@Override
			public Object execute(ProgressInfo state) {
				pendingRows.registerPrices(state);
				return null;
			}
		});
		return true;
	}
}
