/*
 * Shared base for goods sheets whose rows are matched by goods code, JAN code or supplier item
 * code. parseInto walks all rows in order, advancing a child progress counter and calling each
 * row's prepareCodes, which fills the row's CodeResolver. The row accessors then read their status
 * and messages from that resolver, so they need prepareCodes to have run first. The supplier set
 * here is read by the rows while matching.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.imp.GoodsColumnFunc.Code;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.JanCode;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.SuppCode;
import com.cm55.gs.db.goods.imp.GoodsRegistrar.ForcedCodeContext;
import com.cm55.gs.db.goods.imp.GoodsRegistrar.WriteContext;
import com.cm55.gs.db.goods.imp.CodeIdent.CodeResolver;
import com.cm55.gs.db.goods.imp.CodeIdent.CodeStatus;
import com.cm55.gs.db.imp.ImportDataModel;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.List;

public abstract class GoodsSheetBase<R extends GoodsSheetBase.GoodsRowBase<?>> extends ImportDataModel<R> {

  private static final Logger log = LoggerFactory.getLogger(GoodsSheetBase.class);

  /** サプライタ。 */
  protected Supplier supplier;

  /** サプライタを設定する。 */
  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
  }

  /** サプライタを取得する。 */
  public Supplier getSupplier() {
    return supplier;
  }

  @Override
  public void parseInto (ProgressInfo prog){
    if(log.isTraceEnabled()) log.trace("dataCheck");

    // 進捗センター
    if (prog == null) prog = new ProgressInfo();
    // The child progress is sized to the row count and advanced once per row before that row is
    // matched.
    ProgressInfo rowProg = prog.addChild(null, rows.length);

    for (R row: rows) {
      rowProg.inc();
      row.prepareCodes();
    }
    prog.done();
  }

  /**
   * Returns the list of code columns only when none of the relevant ones is configured, otherwise
   * null. Example: with no supplier and only a supplier item code column, it still returns
   * "商品コード、JANコード", because that column is not counted without a supplier.
   */
  protected String describeCodeColumns() {
    // コード系列が一つも指定されていない場合
    if (supplier != null) {
      if (template.lacksFunc(Code.class) && template.lacksFunc(JanCode.class) && template.lacksFunc(SuppCode.class))
        return "商品コード、JANコード、仕入先品番";
    } else {
      if (template.lacksFunc(Code.class) && template.lacksFunc(JanCode.class))
        return "商品コード、JANコード";
    }
    return null;
  }

  /**
   * 各行クラスの基底クラス。
   *
   * コード選別ができる。
   */
  public static abstract class GoodsRowBase<M extends GoodsSheetBase<?>> extends Row<M> {

    /** コードから何らかの商品が特定されたときのそれを保持する */
    protected CodeResolver codeMatcher;

    public GoodsRowBase(M dataModel, int rowno) {
      super(dataModel, rowno);
    }

    /** コード照合をする。*/
    protected abstract void prepareCodes();

    /** 照合された商品IDを取得する。nullになる場合は商品の特定ができなかったということ*/
    public Long getGoodsId() {
      // Returns the resolver's unique goods ID, or null when no single goods matched.
      return codeMatcher.getUniqueGoodsId();
    }

    /** 商品コードによる処理。どのように処理されたか。*/
    public CodeStatus getCodeResult() {
      return codeMatcher.getGoodsCodeStatus();
    }

    /** JANコードによる処理。どのように処理されたか。  */
    public CodeStatus getJanResult() {
      return codeMatcher.getJanCodeStatus();
    }

    /** 仕入先品番による処理。どのように処理されたか。 */
    public CodeStatus getSuppResult() {
      return codeMatcher.getSuppCodeStatus();
    }

    public List<String> getErrors() {
      return codeMatcher.getMessages();
    }

    /** エラーを集める。 */
    public final List<String> collectErrors(ForcedCodeContext forcedCodeContext) {
      // The two collectErrors overloads pass different contexts to the resolver and get its usage
      // or registration messages.
      return codeMatcher.getUsageMessages(forcedCodeContext);
    }

    /** エラーを集める。 */
    public List<String> collectErrors(WriteContext writeContext) {
      return codeMatcher.getRegistrationMessages(writeContext);
    }
  }
}
