/*
 * Combines a supplier picker and an import grid into the screen that chooses a template list and
 * starts an import. The template list comes from a ColumnListProvider: the common list when no
 * supplier is given, and the supplier's own list once one is selected. The chosen supplier is also
 * written into the data model. When the grid asks for the next screen, execute checks the grid
 * input and then hands control to the ImportProcessor. Closing the dialog saves the grid's
 * template list.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.gs.db.goods.imp.GoodsSheetBase;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.imp.ColumnListProvider;
import com.cm55.gs.swt.imp.ImportDialog;
import com.cm55.gs.swt.imp.ImportProcessor;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入先を選択し、その取込み指定を行う。
 */
public class ImportTargetDialog extends BasePanel {

	/**
	 * Bundles the data model, the template source and the processor that the dialog factory passes
	 * into the panel.
	 */
	public static class ImportTargetInput {

		private GoodsSheetBase<?> dataModel;
		private ColumnListProvider<Supplier> templateIO;
		private ImportProcessor processor;

		public ImportTargetInput(GoodsSheetBase<?> dataModel, ColumnListProvider<Supplier> templateIO,
				ImportProcessor processor) {
			this.dataModel = dataModel;
			this.templateIO = templateIO;
			this.processor = processor;
		}
	}

	public static class ImportTargetDialogFactory
			extends BaseErrorDialog<ImportTargetDialog, ImportTargetDialog.ImportTargetInput> {

		public ImportTargetDialogFactory(Control parent, String title, HelpLauncher help) {
			super(parent, title, new ImportTargetDialog(help));
		}

		@Override
		protected void setInput(ImportTargetInput input) {
			// handle must come before setTemplateIO, because setTemplateIO loads the common
			// template list, and that step writes the supplier into the data model.
			panel.handle(input.dataModel);
			panel.setTemplateIO(input.templateIO);
			panel.setProcessor(input.processor);
		}

		@Override
		protected void onClose() {
			panel.reset();
			super.onClose();
		}
	}

	private static final Logger log = LoggerFactory.getLogger(ImportTargetDialog.class);

	private HelpLauncher help;
	private SupplierSelectPanel supplierSelector;
	private ImportDialog importGrid;

	private GoodsSheetBase<?> dataModel;
	private ColumnListProvider<Supplier> templateIO;
	private ImportTemplate.AList templateList;
	private ImportProcessor processor;

	public ImportTargetDialog(HelpLauncher help) {
		this.help = help;
		addChildren(supplierSelector = new SupplierSelectPanel(true, "仕入先選択"));
		// The grid's next-screen action is redirected to execute on this panel.
		addChildren(importGrid = new ImportDialog(null, true) {
			@Override
			@EventHandler
			public void nextScreen() {
				ImportTargetDialog.this.execute();
			}
		});

		panelItem = new FormItem(this, new Layouts.ColumnLayout(supplierSelector.getPanelItem(), importGrid.getPanelItem(), null));
	}

	@Override
	protected HelpLauncher getHelp() {
		return help;
	}

	@Override
	protected void initialize() {
		supplierSelector.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierSelection");
	}

	// 以下は自パネルインタフェイス

	public void handle(GoodsSheetBase<?> dataModel) {
		if (log.isTraceEnabled())
			log.trace("setDataModel " + dataModel);
		assert dataModel != null;
		importGrid.setDataModel(dataModel);
		this.dataModel = dataModel;
	}

	public void setTemplateIO(ColumnListProvider<Supplier> io) {
		if (log.isTraceEnabled())
			log.trace("setImportTemplateIO " + io);
		assert io != null;
		this.templateIO = io;
		// A null supplier selects the common template list.
		loadTemplateList(null);
	}

	public void setProcessor(ImportProcessor processor) {
		this.processor = processor;
	}

	@EventHandler
	public void supplierSelection(SupplierSelectPanel.SelectedSupplierHolder holder) {
		loadTemplateList(holder.supplier);
	}

	private void loadTemplateList(Supplier supplier) {
		this.templateList = templateIO.toColumnList(supplier);
		if (log.isTraceEnabled())
			log.trace("supplierSelection " + supplier + ", list:" + templateList);
		dataModel.setSupplier(supplier);
		importGrid.setTemplateList(templateList);
	}

	/**
	 * Any further work happens inside processor.validate; execute itself has nothing after its two
	 * checks.
	 */
	public void execute() {

		// A null result means the grid shows an input error, and nothing more is done.
		Boolean alright = importGrid.validateInput();

		// 画面上エラーあるならこれで
		if (alright == null)
			return;

		// 画面上は問題ない。あとは別途処理。
		if (!processor.validate())
			return;
	}

	public void reset() {
		// Called from the factory's onClose before the dialog closes, so template edits are saved
		// on every close.
		importGrid.saveTemplateList();
	}

}
