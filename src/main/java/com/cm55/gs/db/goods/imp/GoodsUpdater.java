/*
 * Bulk-updates goods from import rows. Each UpdateOption links a user-facing update item to the
 * column function classes it writes. UpdateOptionSet gathers the chosen options and expands them
 * into one set of function classes. GoodsUpdater holds the dates, flags, target class set and
 * class node, which a GoodsRegistrar reads back through the WriteContext interface. run hands
 * every selected row to one registrar, then flushes the class tree, marks the rows done and
 * commits, all inside one entity-cache transaction. Call the setters before run, because the
 * registrar is built with this object as its context.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 商品情報を一括更新する。
 */
public class GoodsUpdater extends GoodsUpdateBase implements GoodsRegistrar.WriteContext {

  /**
   * 更新対象項目。
   * 文字列表現と、書き込み対象となる列関数類を対応付ける。
   */
  public enum UpdateOption {
    
    // 通常3項目  
    GOODS_NAME("商品名",  new Class[] { GoodsColumnFunc.Name.class }), // 商品名
    GOODS_YOMI("商品よみ", new Class[] { GoodsColumnFunc.Yomi.class }), // 商品よみ
    GOODS_SPEC("規格",  new Class[] { GoodsColumnFunc.Spec.class }), // 規格
    
    JANCODE("JANコード", new Class[] { GoodsColumnFunc.JanCode.class }), // JANコード
    PER_CASE("ケース入数", new Class[] { GoodsColumnFunc.QtyPerCase.class }), // ケース入数
    PER_BOARD("ボール入数", new Class[] { GoodsColumnFunc.QtyPerBoard.class }), // ボール入数
    GOODS_IMAGE("画像", new Class[] { GoodsColumnFunc.ImagePath.class }),// 画像
    
    ORDER_POINT("発注点",  new Class[] { GoodsColumnFunc.OrderPoint.class }), // 発注点
    ADEQUATE_STOCK("適正在庫数", new Class[] { GoodsColumnFunc.AdequateStock.class }), // 適正在庫数
    ORDER_UNIT("発注単位", new Class[] { GoodsColumnFunc.OrderUnit.class }), // 発注単位
    
    
    /**
     * SUPPLIER_CODE is the only option built with needsSupplier true; every other option goes
     * through the two-argument constructor, which passes false.
     */
    SUPPLIER_CODE("仕入先品番", new Class[] { GoodsColumnFunc.SuppCode.class }, true), // 仕入先品番
    PURCHASE_PRICE("仕入価格", new Class[] { GoodsColumnFunc.StdPurchasePrice.class }), // 仕入価格
    CARFARE_PRICE("運賃", new Class[] { GoodsColumnFunc.StdPurchasePrice.class }), // 運賃

    /**
     * Each price option names two classes, the excluding and including variants, so choosing one
     * option targets both columns.
     */
    MAKER_PRICE("メーカー価格", new Class[] { GoodsColumnFunc.MakerPriceExc.class, GoodsColumnFunc.MakerPriceInc.class }), // メーカー価格
    DISPLAY_PRICE("表示価格",  new Class[] { GoodsColumnFunc.DisplayPriceExc.class, GoodsColumnFunc.DisplayPriceInc.class }),
    SELLING_PRICE("売上価格", 
      new Class[] { GoodsColumnFunc.SellingPriceExc.class, GoodsColumnFunc.SellingPriceInc.class }),
    DISCOUNT_PRICE("値引価格", 
      new Class[] { GoodsColumnFunc.DiscountPriceExc.class, GoodsColumnFunc.DiscountPriceInc.class }), 
    
    DEPOT_SHOW_QTY("適正展示数",new Class[] { GoodsColumnFunc.DepotShowQty.class }), 
    DEPOT_MIN_QTY("補充点",  new Class[] { GoodsColumnFunc.DepotMinQty.class }), 

    /**
     * This option reuses the shared CLASS_FUNCS array instead of building its own.
     */
    CLASS_TREENODE("分類項目", GoodsColumnFunc.CLASS_FUNCS),
    
    USER1("ユーザ列1", new Class[] { GoodsColumnFunc.User1.class }),
    USER2("ユーザ列2", new Class[] { GoodsColumnFunc.User2.class }),
    USER3("ユーザ列3", new Class[] { GoodsColumnFunc.User3.class }),
    USER4("ユーザ列4", new Class[] { GoodsColumnFunc.User4.class }),
    USER5("ユーザ列5", new Class[] { GoodsColumnFunc.User5.class }), 
    ;

    /** 文字列表現。 */
    public final String desc;

    /** 対応する列関数の型。 */
    public final Class<? extends GoodsColumnFunc>[] funcClasses;

    /** 仕入先を必要とするOption。 */
    public final boolean needsSupplier;

    /** 
     * 各オプションの文字列表現の配列。
     */
    public final static String[] descriptions;
    static {
      // Built once when the enum class initialises, from UpdateOption.values() through convert,
      // which returns each option's desc.
      descriptions = new Converter<UpdateOption, String>(String.class) {
        @Override
        public String convert(UpdateOption option) {
          return option.desc;
        }
      }.toTypedArray(UpdateOption.values());
    }

    UpdateOption(String desc, Class<?>[] columnClasses) {
      this(desc, columnClasses, false);
    }

    UpdateOption(String desc, Class<?>[] columnClasses, boolean needsSupplier) {
      this.desc = desc;
      // The cast is unchecked and the array contents are never inspected, so callers must pass
      // only GoodsColumnFunc subclasses.
      this.funcClasses = (Class<? extends GoodsColumnFunc>[]) columnClasses;
      this.needsSupplier = needsSupplier;
    }

  }

  private static final Logger log = LoggerFactory.getLogger(GoodsUpdater.class);

  /** 
   * 適用日。デフォルトは基準日の翌日。
   **/
  private EDate effectiveDate;

  /** 基準となる現在の日。 */
  private EDate baseDate;

  /**
   * Set by setReplaceMissing and reported by shouldUpdateMainSupplier.
   */
  private boolean replaceMissing;

  /**
   * Set by setUseDefaults and reported by shouldUpdateMaker.
   */
  private boolean useDefaults;

  /** 
   * 書き込み対象の項目関数型。
   */
  private Set<Class<? extends GoodsColumnFunc>> validFuncClasses;


  private ClassTree.Node classNode;

  public GoodsUpdater(GoodsImportSheet model, GoodsImportSheet.GoodsImportRow[] rows) {
    super(model, rows);

    baseDate = new EDate();
    // The effective date is derived from baseDate only here, so base day D gives D+1, and a later
    // setToday does not move it.
    effectiveDate = baseDate.plusDays(1); // デフォルトは、翌日

    // すべての行を選択
    selected = new boolean[rows.length];
    for(int i = 0; i < selected.length; i++) selected[i] = true;
  }


  /**
   * getTomorrow and setTomorrow read and write the effective date directly, not a value recomputed
   * from baseDate.
   */
  public EDate getTomorrow() {
    return effectiveDate;
  }

  public void setTomorrow(EDate value) {
    this.effectiveDate = value;
  }


  public void setReplaceMissing(boolean value) {
    this.replaceMissing = value;
  }

  public boolean shouldUpdateMainSupplier() {
    return replaceMissing;
  }

  public void setUseDefaults(boolean value) {
    this.useDefaults = value;
  }

  public boolean shouldUpdateMaker() {
    return useDefaults;
  }

  /**
   * Stored as given and returned unchanged by getTargetColumnFuncs; it stays null until set, and
   * UpdateOptionSet.getColumnFuncClasses produces a set of this type.
   */
  public void setValidFuncClasses(Set<Class<? extends GoodsColumnFunc>> validFuncClasses) {
    this.validFuncClasses = validFuncClasses;
  }

  public Set<Class<? extends GoodsColumnFunc>> getTargetColumnFuncs() {
    return validFuncClasses;
  }

  @Override
  public void setClassNode(ClassTree.Node classNode) {
    this.classNode = classNode;    
  }

  public ClassTree.Node getClassNode() {
    return classNode;
  }

  public EDate getToday() {
    return baseDate;
  }

  public void setToday(EDate value) {
    this.baseDate = value;
  }
  
  /**
   * 行の警告を取得する。
   */
  public List<String> getWarnings(int row) {
    // Delegates to the row with this object as the WriteContext, so the warnings reflect the
    // settings current at the time of the call.
    return rows[row].collectErrors(this);
  }

  @Override
  public void run(ProgressInfo progRoot) {
    // A null argument is replaced so that the progress calls below need no null checks.
    if (progRoot == null) progRoot = new ProgressInfo();
    Session session = getSession();
    
    // One registrar serves every row, so its state carries across rows until flushClassTree is
    // called after the loop.
    final GoodsRegistrar registrar = new GoodsRegistrar(session, getModel().getTemplate(), this);

    // The child counter is sized to the number of selected rows and is incremented once per
    // selected row.
    ProgressInfo progCounter = progRoot.addChild(null, countSelected());
    Transaction savept = session.setSavePoint();
    try {
      for (int i = 0; i < rows.length; i++) {
        if (!isSelected(i)) continue;
        progCounter.inc();
        GoodsImportSheet.GoodsImportRow row = rows[i];
        // With assertions disabled, a null id is passed on to registerRow unchanged.
        Long goodsId = row.getGoodsId();
        assert goodsId != null;
        registrar.registerRow(row, goodsId);
      }
      // Runs once after every row has been registered and before any row is marked done.
      registrar.flushClassTree();

      // Rows are marked done only after every registration and the flush have finished without
      // throwing, and before the commit.
      for (int i = 0; i < rows.length;i++) {
        if (!isSelected(i)) continue;
        rows[i].setDone();
      }
      savept.commit();
    } finally {
      // rollback sits in finally, so it runs both after a successful commit and when an exception
      // skips the commit.
      savept.rollback();
    }
    // Reached only when run completes normally; an exception propagates before progress is marked
    // done.
    progRoot.done();
  }



  /**
   * Wraps an EnumSet of chosen options and answers counts and column classes from it.
   */
  public static class UpdateOptionSet {
    private static final EnumSet<UpdateOption> PURCHASE_OPTIONS = 
        EnumSet.of(UpdateOption.PURCHASE_PRICE, UpdateOption.CARFARE_PRICE);
    private static final EnumSet<UpdateOption> PRICE_OPTIONS = 
        EnumSet.of(UpdateOption.MAKER_PRICE, UpdateOption.DISPLAY_PRICE,
            UpdateOption.SELLING_PRICE, UpdateOption.DISCOUNT_PRICE);

    final EnumSet<UpdateOption> options;

    public UpdateOptionSet() {
      this(false);
    }
    
    public UpdateOptionSet(boolean filled) {
      // filled true starts with every option, false with none; the no-argument constructor passes
      // false.
      if (filled) options = EnumSet.allOf(UpdateOption.class);
      else options = EnumSet.noneOf(UpdateOption.class);
    }

    public UpdateOptionSet(UpdateOption... opts) {
      options = EnumSet.noneOf(UpdateOption.class);
      for (UpdateOption opt: opts) options.add(opt);
    }

    public void add(UpdateOption opt) {
      options.add(opt);
    }

    public boolean contains(UpdateOption opt) {
      return options.contains(opt);
    }

    /**
     * 選択されたオプションに対応する項目関数型を得る
     */
    public Set<Class<? extends GoodsColumnFunc>> getColumnFuncClasses() {
      if (log.isTraceEnabled()) log.trace("UpdateOptionSet.getColumnFuncClasses");
      Set<Class<? extends GoodsColumnFunc>> result = new HashSet<>();
      for (UpdateOption opt:options) {
        if (log.isTraceEnabled()) log.trace(" opt:"+opt);
        // The classes merge into a HashSet, so a class shared by several options appears once:
        // PURCHASE_PRICE and CARFARE_PRICE together yield the single class StdPurchasePrice.
        for (Class<? extends GoodsColumnFunc> c:opt.funcClasses) result.add(c);
      }
      if (log.isTraceEnabled()) log.trace(" "+result.size());
      return result;
    }

    /**
     * 仕入れ関係のオプションの数を取得。
     */
    public int countPurchaseOptions() {
      // The clone keeps the intersection from altering options; for example, {PURCHASE_PRICE,
      // GOODS_NAME} keeps PURCHASE_PRICE and returns 1.
      EnumSet<UpdateOption> r = options.clone();
      r.retainAll(PURCHASE_OPTIONS);
      return r.size();
    }

    /**
     * 価格関係のオプションの数を取得。
     */
    public int countPriceOptions() {
      // For example, {MAKER_PRICE, SELLING_PRICE, JANCODE} keeps the two price options and returns
      // 2.
      EnumSet<UpdateOption> r  = options.clone();
      r.retainAll(PRICE_OPTIONS);
      return r.size();
    }

  }

}
