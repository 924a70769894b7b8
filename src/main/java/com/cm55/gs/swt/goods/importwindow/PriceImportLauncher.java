/*
 * Opens the price import flow: a target dialog where the user picks a supplier and a template,
 * then a parse step and the price register dialog. A ColumnListProvider supplies the template
 * lists, each fitted with a saver that writes the list back where it came from. One
 * GoodsUpdateImport data model is shared by the target dialog, which sets its supplier, and by the
 * processor, which parses into it. The processor returns false, so the target dialog stops after
 * opening the next dialog.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.imp.GoodsUpdateImport;
import com.cm55.gs.db.goods.imp.PriceRegisterImportTemplate;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierAuxStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.imp.ColumnListProvider;
import com.cm55.gs.swt.imp.ImportProcessor;
import com.cm55.grid.Invoker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Shell;

/**
 * 価格インポートウィンドウを表示する。
 */
public class PriceImportLauncher {
	
	private static final Logger log = LoggerFactory.getLogger(PriceImportLauncher.class);

	public static void showPriceImportDialog(Shell parent, Session session) {

		ColumnListProvider<Supplier> io = new ColumnListProvider<Supplier>() {
			
			@Override
			public ImportTemplate.AList toColumnList(Supplier supplier) {
				
				if (log.isTraceEnabled()) log.trace("ImportTemplateIO.getListOf:"+supplier);
				
				// No supplier means the common template list stored through DbUtil; its saver
				// writes the whole list back with setInstance.
				if (supplier == null) {
					// 共通
					var commonList = DbUtil.getInstance(session, PriceRegisterImportTemplate.AList.class, true);
					commonList.withSaver(new ImportTemplate.Serializer<PriceRegisterImportTemplate.AList>() {
						@Override
						public String serialize(PriceRegisterImportTemplate.AList list) {
							// A DbException is caught here and its message returned; otherwise
							// serialize returns null.
							try {
								DbUtil.setInstance(session, list);
							} catch (DbException e) {
								return "テンプレートを保存できませんでした：" + e.getMessage();
							}
							return null;
						}
					});
					if (log.isTraceEnabled()) log.trace("getListOf Preference loaded:"+commonList.getCount());
					return commonList;
				}
				
				// 個別
				SupplierAuxStore.AuxStore store = (SupplierAuxStore.AuxStore) session.getRelated(SupplierAuxStore.class);
				// Lists for a single supplier are stored in the supplier aux store under
				// PRICE_IMP_TEMPL, keyed by the supplier's id.
				var suppList = store.getOrNew(supplier.f_id, SupplierAuxStore.AuxStoreKey.PRICE_IMP_TEMPL, PriceRegisterImportTemplate.AList.class)
					.withSaver(new ImportTemplate.Serializer<PriceRegisterImportTemplate.AList>() {
						@Override
						public String serialize(PriceRegisterImportTemplate.AList list) {
							// The saver looks the store up again from the session at save time
							// rather than using the reference fetched when loading.
							SupplierAuxStore.AuxStore store = (SupplierAuxStore.AuxStore) session.getRelated(SupplierAuxStore.class);
							try {
								store.setObject(supplier.f_id, SupplierAuxStore.AuxStoreKey.PRICE_IMP_TEMPL, list);
							} catch (DbException e) {
								return "テンプレートを保存できませんでした：" + e.getMessage();
							}
							return null;
						}
					});
				if (log.isTraceEnabled()) log.trace("getListOf SuppAux loaded:"+suppList.getCount());
				return suppList;
			}
		};
		
		var dataModel = new GoodsUpdateImport();
		var processor = new ImportProcessor() {
			@Override
			public boolean validate() {
				// データチェックを行う
				new ProgressDialog(parent, "データチェック中").run(new Invoker.Callback<Object>() {
					@Override
					public Object execute(ProgressInfo state) {
						// Parsing runs inside the progress dialog, and the register dialog opens
						// afterwards with the parsed model.
						dataModel.parseInto(state);
						return null;
					}
				});
				
				new PriceRegisterImportPanel.PriceRegisterImportFactory(parent).loadContent(session, dataModel);
				return false;
			}
		};
		
		var help = new HelpLauncher("window/goods/PriceRegisterImport.html");
		new ImportTargetDialog.ImportTargetDialogFactory(parent, "価格インポート対象選択", help).loadContent(
			session, 
			new ImportTargetDialog.ImportTargetInput(dataModel, io, processor));
	}
}
