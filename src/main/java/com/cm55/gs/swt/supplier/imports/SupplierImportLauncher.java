/*
 * Imports a goods file obtained from a supplier. The user first picks the supplier, which is set
 * on a new GoodsImportModel. An import dialog is then loaded with that model and the stored EDLP
 * import templates. parseInto next checks the data under a progress dialog, and a confirmation
 * page finally runs against the same session and model. Cancelling the supplier choice ends the
 * flow before anything is loaded.
 */
package com.cm55.gs.swt.supplier.imports;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.goods.imp.EDLPGoodsImportTemplate;
import com.cm55.gs.db.goods.imp.GoodsImportModel;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.imp.ImportConfirmPage;
import com.cm55.gs.swt.imp.ImportDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.menu.SupplierSelectDialog;
import com.cm55.grid.Invoker;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Shell;

/**
 * 仕入先から取得した商品ファイルをインポートする。
 */
public class SupplierImportLauncher {
  
  public static void importGoods(Shell shell, Session s) {
    // 仕入れ先選択
    Supplier aSupplier = new SupplierSelectDialog(shell, "仕入先選択", "仕入先選択","インポートファイルを取得した仕入先").showDialog(s);
    // No supplier chosen means the user cancelled; nothing further runs.
    if (aSupplier == null) return;

    // インポートテンプレート
    EDLPGoodsImportTemplate.AList aImportTemplate = SettingsStore.getByClass(s, EDLPGoodsImportTemplate.AList.class);

    // インポートモデル
    GoodsImportModel aModel = new GoodsImportModel();
    aModel.setSupplier(aSupplier);
    
    ImportDialog.ImportDialogWindow ad = new ImportDialog.ImportDialogWindow(shell, "インポート対象選択", null, true);
    ImportDialog.ImportDialogInput as = new ImportDialog.ImportDialogInput(aModel, aImportTemplate, null);
    // The dialog is loaded with the model before parseInto runs, and parsing then works on the
    // same model instance.
    ad.loadContent(s, as);

    new ProgressDialog(shell, "データチェック中").run(new Invoker.Callback<Object>() {
      @Override public Object execute(ProgressInfo info) {
        aModel.parseInto(info);
        return null;
      }});
    
    // A null result from the confirmation page ends the import here.
    Object result = new ImportConfirmPage.ImportConfirmHost<>(shell).executeWith(s, aModel);
    if (result == null) return;

  }
  
}
