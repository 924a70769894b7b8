/*
 * Base for sheets that load values onto existing goods rather than register new ones. parseInto
 * calls each row's prepareCodes, which matches the row's codes and marks it ENABLED only when
 * exactly one goods is found, otherwise INHIBITED. The user may toggle rows between ENABLED and
 * DISABLED, while INHIBITED rows stay fixed. countEnabled and summarize report on those states.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.imp.GoodsColumnFunc.Code;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.JanCode;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.SuppCode;
import com.cm55.gs.db.goods.imp.GoodsRegistrar.WriteContext;
import com.cm55.gs.db.goods.imp.CodeIdent.CodeResolver;
import com.cm55.gs.db.goods.imp.CodeIdent.CodeStatus;
import com.cm55.gs.db.goods.imp.CodeIdent.GoodsCodeIdent;
import com.cm55.gs.db.goods.imp.CodeIdent.JanCodeIdent;
import com.cm55.gs.db.goods.imp.CodeIdent.SuppCodeIdent;
import com.cm55.gs.db.imp.ImportDataModel;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.List;

public abstract class GoodsLoadSheetBase<R extends GoodsLoadSheetBase.GoodsLoadRowBase<?>> extends ImportDataModel<R> {

  private static final Logger log = LoggerFactory.getLogger(GoodsLoadSheetBase.class);

  /** サプライタ。 */
  protected Supplier supplier;

  /** サプライタを設定する。 */
  public void setSupplier(Supplier supplier) {
    // nullである場合もある
    this.supplier = supplier;
  }

  @Override
  public String getTypeName() {

    // 商品コード、JANコード、仕入先品番のいずれの指定もない場合
    if (template.lacksFunc(Code.class) && template.lacksFunc(JanCode.class) && template.lacksFunc(SuppCode.class)) {
      return "商品コード、JANコード、仕入先品番のいずれかの指定が必要です";
    }
    return null;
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

  public int countEnabled() {
    int n = 0;
    // Counts only rows currently ENABLED; rows must have passed prepareCodes first.
    for (R row: rows) {
      if (row.getState() == LoadState.ENABLED) n++;
    }
    return n;
  }

  @Override
  public R getRow(int rowno) {
    // Unchecked cast to the row type of the subclass.
    return super.getRow(rowno);
  }

  public String summarize() {
    int inhibitedCount = 0;
    int disabledCount = 0;
    int enabledCount = 0;
    for (R row: rows) {
      // A null state, meaning prepareCodes never ran for the row, throws NullPointerException in
      // this switch.
      switch (row.getState()) {
        case INHIBITED:
          inhibitedCount++;
          break;
        case DISABLED:
          disabledCount++;
          break;
        case ENABLED:
          enabledCount++;
          break;
        default:
          assert(false);
      }
    }
    StringBuilder s = new StringBuilder();
    // The total comes from the array length, so it equals the sum of the three counts.
    s.append("総行数：" + rows.length + "　");
    s.append("読込不可：" + inhibitedCount + "　");
    s.append("読込無効：" + disabledCount + "　");
    s.append("読込有効：" + enabledCount + "　");
    return s.toString();
  }


  /**
   * Load state of a row; desc is the symbol shown for it.
   */
  public static enum LoadState {
    /** 読込不可 */
    INHIBITED("－"),
    /** 読込無効 */
    DISABLED("　"),
    /** 読込有効 */
    ENABLED("○");

    public final String desc;
    private LoadState(String desc) {
      this.desc = desc;
    }

  }

  /**
   * 読込シートの各行。
   */
  public static class GoodsLoadRowBase<M extends GoodsLoadSheetBase<?>> extends Row<M> {

    /** コードから何らかの商品が特定されたときのそれを保持する */
    private CodeResolver codeMatcher;

    /**
     * Written by prepareCodes and setState, and directly by subclasses such as SpecialPriceRow.
     */
    protected LoadState state;

    public GoodsLoadRowBase(M dataModel, int rowno) {
      super(dataModel, rowno);
    }

    /** マッチングした商品のIDを返す */
    public Long getGoodsId() {
      return codeMatcher.getUniqueGoodsId();
    }

    /**
     * Adds an ident to the resolver only for the code columns present in the template.
     */
    protected void prepareCodes() {
      /** あとで使う */
      ImportTemplate template = dataModel.getTemplate();
      Supplier supplier = dataModel.supplier;
      Session s = dataModel.getSession();

      /** CSVに存在するコードと一編集データに存在するコードから、あるべきコードの状態を求める。*/
      codeMatcher = new CodeResolver();
      {
        if (template.hasFunc(Code.class)) {
          codeMatcher.setGoodsCodeIdent(new GoodsCodeIdent(s, getStringValueByClass(Code.class)));
        }
        if (template.hasFunc(JanCode.class)) {
          codeMatcher.setJanCodeIdent(new JanCodeIdent(s, getStringValueByClass(JanCode.class)));
        }
        if (template.hasFunc(SuppCode.class)) {
          codeMatcher.setSuppCodeIdent(new SuppCodeIdent(s, supplier, getStringValueByClass(SuppCode.class)));
        }
      }
      // 商品が特定されれば有効、さもなくば読込不可
      this.state = (codeMatcher.getUniqueGoodsId() != null) ? LoadState.ENABLED : LoadState.INHIBITED;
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

    /** このデータの状態。すなわちセット可能かどうか */
    public LoadState getState() {
      return state;
    }

    /** このデータの状態を設定する */
    public void setState(LoadState state) {
      // 読込不可は変更不可。さもなければ無効、有効は選択可能
      if (this.state == LoadState.INHIBITED || state == LoadState.INHIBITED) return;
      this.state = state;
    }

    /** エラーを集める。 */
    public List<String> collectErrors(WriteContext writeContext) {
      return codeMatcher.getRegistrationMessages(writeContext);
    }
  }
}
