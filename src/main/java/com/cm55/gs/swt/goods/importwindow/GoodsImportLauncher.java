/*
 * Opens the goods import flow, built the same way as the price import but with goods templates and
 * a GoodsImportSheet. The provider returns the common list when there is no supplier and the
 * supplier's own list otherwise, each with a saver bound to where it came from. After the target
 * dialog's grid input passes, the processor parses the sheet under a progress dialog and opens the
 * goods register dialog. Returning false stops the target dialog's execute at that point.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.imp.GoodsImportSheet;
import com.cm55.gs.db.goods.imp.GoodsRegisterImportTemplate;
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
 * 商品インポートウィンドウを表示する。
 */
public class GoodsImportLauncher {

	private static final Logger log = LoggerFactory.getLogger(GoodsImportLauncher.class);
	
	public static void showGoodsImportDialog(Shell parent, Session session) {

		ColumnListProvider<Supplier> io = new ColumnListProvider<Supplier>() {
			@Override
			public ImportTemplate.AList toColumnList(Supplier supplier) {

				if (log.isTraceEnabled()) log.trace("ImportTemplateIO.getListOf:"+supplier);
				
				// The common list is read with DbUtil.getInstance and saved back whole with
				// DbUtil.setInstance.
				if (supplier == null) {
					// 共通
					var commonList = DbUtil.getInstance(session, GoodsRegisterImportTemplate.AList.class, true);
					commonList.withSaver(new ImportTemplate.Serializer<GoodsRegisterImportTemplate.AList>() {
						@Override
						public String serialize(GoodsRegisterImportTemplate.AList list) {
							// A save failure ends as a caught DbException, whose message is
							// returned for the caller to show.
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
				// GOODS_IMP_TEMPL keeps goods templates apart from the price templates stored for
				// the same supplier id.
				var suppList = store.getOrNew(supplier.f_id, SupplierAuxStore.AuxStoreKey.GOODS_IMP_TEMPL, GoodsRegisterImportTemplate.AList.class)
					.withSaver(new ImportTemplate.Serializer<GoodsRegisterImportTemplate.AList>() {
						@Override
						public String serialize(GoodsRegisterImportTemplate.AList list) {
							SupplierAuxStore.AuxStore store = (SupplierAuxStore.AuxStore) session.getRelated(SupplierAuxStore.class);
							try {
								store.setObject(supplier.f_id, SupplierAuxStore.AuxStoreKey.GOODS_IMP_TEMPL, list);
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
		
		var dataModel = new GoodsImportSheet();
		var processor = new ImportProcessor() {
			@Override
			public boolean validate() {
				// データチェックを行う
				new ProgressDialog(parent, "データチェック中").run(new Invoker.Callback<Object>() {
					@Override
					public Object execute(ProgressInfo state) {
						// parseInto fills the sheet that loadTemplateList has given the current
						// supplier, which is null for the common list.
						dataModel.parseInto(state);
						return null;
					}
				});
				
				new GoodsRegisterImportPanel.GoodsRegisterImportFactory(parent).loadContent(session, dataModel);
				return false;
			}
		};
		
		var help = new HelpLauncher("window/goods/GoodsRegisterImport.html");
		// The factory and the input are built in separate steps; the input carries the same sheet
		// that the processor parses.
		var factory = new ImportTargetDialog.ImportTargetDialogFactory(parent, "商品インポート対象選択", help);
		var input = new ImportTargetDialog.ImportTargetInput(dataModel, io, processor);
		factory.loadContent(session, input);
	}
}
