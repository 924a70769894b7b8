/*
 * Builds rows that only resolve goods by their code columns. getTypeName reports
 * describeCodeColumns text as a missing-code error, and when that text is null it still requires a
 * Name column. Each CodeRow creates a CodeResolver and attaches an ident for whichever of the
 * goods code, JAN code and supplier code columns the template defines. No state or mode is derived
 * here.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.imp.CodeIdent.CodeResolver;
import com.cm55.gs.db.goods.imp.CodeIdent.GoodsCodeIdent;
import com.cm55.gs.db.goods.imp.CodeIdent.JanCodeIdent;
import com.cm55.gs.db.goods.imp.CodeIdent.SuppCodeIdent;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * コード列のみから構成されるインポート用クラス。
 *
 */
public class CodeColumnImport extends GoodsSheetBase<CodeColumnImport.CodeRow> {

  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(CodeColumnImport.class);

  @Override
  public String getTypeName() {
    if (template == null) return "読込設定がありません";
    String codes = describeCodeColumns();
    if (codes == null) {
      if (template.lacksFunc(GoodsColumnFunc.Name.class)) return "少なくとも商品名は指定してください";
      return null;
    }
    return codes + "のいずれかの指定が必要です";
  }
  
  @Override
  public CodeRow[] createRows(int rows) {
    return new CodeRow[rows];
  }

  @Override
  public CodeRow createRow(int cols) {
    return new CodeRow(this, cols);
  }

  /**
   * コード列のみから構成される行クラス。
   *
   */
  public static class CodeRow extends GoodsRowBase<CodeColumnImport> {

    public CodeRow(CodeColumnImport model, int cols) {
      super(model, cols);
    }
    
    @Override
    protected void prepareCodes() {
      ImportTemplate template = dataModel.getTemplate();
      Supplier supplier = dataModel.supplier;
      Session session = dataModel.getSession();
        
      // A new resolver replaces any earlier one on every call. It receives between zero and three
      // idents, one per code column present in the template, and the supplier code ident is also
      // bound to the sheet's supplier.
      codeMatcher = new CodeResolver();
      
      if (template.hasFunc(GoodsColumnFunc.Code.class)) {
        codeMatcher.setGoodsCodeIdent(
          new GoodsCodeIdent(session, getStringValueByClass(GoodsColumnFunc.Code.class)));
      }
      if (template.hasFunc(GoodsColumnFunc.JanCode.class)) {
        codeMatcher.setJanCodeIdent(
          new JanCodeIdent(session, getStringValueByClass(GoodsColumnFunc.JanCode.class)));
      }
      if (template.hasFunc(GoodsColumnFunc.SuppCode.class)) {
        codeMatcher.setSuppCodeIdent(
          new SuppCodeIdent(session, supplier, getStringValueByClass(GoodsColumnFunc.SuppCode.class)));
      }        
    }
  }
  
}
