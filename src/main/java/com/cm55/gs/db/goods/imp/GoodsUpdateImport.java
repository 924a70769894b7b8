/*
 * Imports a goods sheet whose rows update existing goods, each row being matched to one goods
 * record through its goods code, JAN code and supplier code columns. getTypeName checks the
 * template before rows are read. prepareCodes on each UpdateRow picks an ImportMode from how the
 * codes resolve and takes that mode's initial RowState. setState then allows only the state
 * changes that mode permits. getUpdateRows hands the UPDATE rows to a PriceRegisterImporter, and
 * getStatus counts rows per state.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.imp.CodeIdent.CodeStatus;
import com.cm55.gs.db.goods.imp.CodeIdent.GoodsCodeIdent;
import com.cm55.gs.db.goods.imp.CodeIdent.JanCodeIdent;
import com.cm55.gs.db.goods.imp.CodeIdent.SuppCodeIdent;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.orm.Session;
import com.cm55.util.FileUtils;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 更新用の商品データインポートを行う。
 *
 */
public class GoodsUpdateImport extends GoodsSheetBase<GoodsUpdateImport.UpdateRow> {

  private static final Logger log = LoggerFactory.getLogger(GoodsUpdateImport.class);

  {
    // Set in an instance initializer, so it holds whichever constructor creates the sheet.
    extraColumnCount = 1;
  }

  @Override
  public String getSubtitle() {
    String descs = describeCodeColumns();
    // No subtitle is returned when describeCodeColumns yields null; otherwise its text is put
    // before the notice.
    if (descs == null) {
      return null;
    }
    return descs + "のいずれの指定もありません。すべてが新規登録になります。";
  }

  /**
   * 読込設定上の不備があればエラー文字列に相当する文字列を返す。
   * ユーザ列の列定義や、「分類」の連続した番号指定などの依存関係のあるものもチェックする。
   */
  @Override
  public String getTypeName() {
    if (template == null) return "読込設定がありません";

    if (template.lacksFunc(GoodsColumnFunc.Name.class)) return "少なくとも商品名は指定してください";

    // Collects which 分類 columns the template uses, indexed by their position in CLASS_FUNCS.
    Set<Class<? extends GoodsColumnFunc>> classSet = new HashSet<>();
    for (int i = 0; i < GoodsColumnFunc.CLASS_FUNCS.length; i++) {
      Class<? extends GoodsColumnFunc> funcClass = GoodsColumnFunc.CLASS_FUNCS[i];
      if (template.hasFunc(funcClass)) classSet.add(funcClass);
    }
    // Removes used columns from the first one on and stops at the first gap. For example, with
    // columns 1 and 3 the loop removes 1, fails on 2 and leaves 3, which gives the error below.
    // With columns 1 and 2, both are removed and the set ends up empty.
    for (int i = 0; i < GoodsColumnFunc.CLASS_FUNCS.length; i++) {
      if (classSet.remove(GoodsColumnFunc.CLASS_FUNCS[i]) == false) break;
    }
    if (classSet.size() > 0) return "「分類」は1からの連続した番号を指定する必要があります";

    UserColDefTable.UserColumnDefStore store =
        session.getStore(UserColDefTable.class);
    // User column i is checked against the definition with number i+1, and only columns the
    // template actually uses need a definition.
    for (int i = 0; i < GoodsColumnFunc.USER_FUNCS.length; i++) {
      int number = i + 1;
      if (template.lacksFunc(GoodsColumnFunc.USER_FUNCS[i])) continue;
      if (store.findByTableAndNumber(Goods.class, number) == null)
        return "ユーザ列" + number + " が指定されていますが、列定義がありません";
    }

    // null means the template has no error.
    return null;
  }

  @Override
  public UpdateRow getRow(int y) {
    return super.getRow(y);
  }

  /**
   * desc is the mark shown before each count in UpdateStatus.toString.
   */
  public enum RowState {

    INHIBITED("－"), // インポートファイルに従って処理することは出来ない
    DONE("■"), // 既に処理済みだった
    IGNORE("‥"), // 対象外として無視する
    UPDATE("△"); // 更新処理対象である
    ;

    public final String desc;

    RowState(String desc) {
      this.desc = desc;
    }
  }
  
  @Override
  public UpdateRow[] createRows(int rows) {
    return new UpdateRow[rows];
  }

  @Override
  public UpdateRow createRow(int cols) {
    return new UpdateRow(this, cols);
  }

  public static class UpdateRow extends GoodsRowBase<GoodsUpdateImport> {

    /**
     * Filled from the matched goods record in prepareCodes and left null when no single record was
     * found.
     */
    private Long makerId;
    
    public UpdateRow(GoodsUpdateImport model, int cols) {
      super(model, cols);
    }
    
    public final void setMakerId(Long id) {
      this.makerId = id;
    }
    
    public final Long getMakerId() {
      return makerId;
    }

    /** このインポートを行う場合の動作 */
    protected ImportMode importMode;

    /** 状態 */
    protected RowState state;
    
    @Override
    public GoodsUpdateImport getDataModel() {
      return super.getDataModel();
    }
    
    /**
     * 画像ファイルを読み込み byte[] として返す。
     */
    public final byte[] loadImage(String imagePath) {
      // The image path is resolved against the directory holding the import file. A missing file,
      // or a null result from readFileBytes, returns null.
      File imageFile = new File(dataModel.file.getParentFile(), imagePath);
      if (!imageFile.exists())
        return null;
      byte[] bytes = FileUtils.readFileBytes(imageFile, 300000);
      if (bytes == null)
        return null;
      return bytes;
    }
    
    /**
     * コード類の取得状態をチェックする
     */
    @Override
    protected void prepareCodes() {
      // The DONE flag is read before state is recomputed below, so a row already processed stays
      // DONE when its codes are prepared again.
      boolean done = this.state == RowState.DONE;
      ImportTemplate template = dataModel.getTemplate();
      Supplier supplier = dataModel.supplier;
      Session session = dataModel.getSession();
        
      this.codeMatcher = new CodeIdent.CodeResolver();
      
      // noCode stays true only when the template has none of the three code columns.
      boolean noCode = true;
      if (template.hasFunc(GoodsColumnFunc.Code.class)) {
        codeMatcher.setGoodsCodeIdent(
          new GoodsCodeIdent(session, getStringValueByClass(GoodsColumnFunc.Code.class)));
        noCode = false;
      }
      if (template.hasFunc(GoodsColumnFunc.JanCode.class)) {
        codeMatcher.setJanCodeIdent(
          new JanCodeIdent(session, getStringValueByClass(GoodsColumnFunc.JanCode.class)));
        noCode = false;
      }
      if (template.hasFunc(GoodsColumnFunc.SuppCode.class)) {
        codeMatcher.setSuppCodeIdent(
          new SuppCodeIdent(session, supplier, getStringValueByClass(GoodsColumnFunc.SuppCode.class)));
        noCode = false;
      }
        
      if (noCode) {
        importMode = ImportMode.NOTHING;
      } else {
        // もし唯一の商品IDが特定できれば、それが示すものにする
        if (codeMatcher.getUniqueGoodsId() != null) {
          // Only a single resolved goods id makes the row updatable. The record is loaded so its
          // maker id travels with the row, and the cast assumes the id refers to a Goods record.
          importMode = ImportMode.SPECIFIED;
          
          Goods goods = (Goods) session.getById(codeMatcher.getUniqueGoodsId());
          setMakerId(goods.gds_maker_id);
        } else {
          // Both branches set NOTHING, so any row whose codes do not resolve to exactly one goods
          // id ends up INHIBITED.
          if (getCodeResult() != CodeStatus.NONE
              && getJanResult() != CodeStatus.NONE
              && getSuppResult() != CodeStatus.NONE) {
            importMode = ImportMode.NOTHING;
          } else {
            importMode = ImportMode.NOTHING;
          }
        }
      }
      // 状態は動作による
      this.state = importMode.getType();
      // 以前のDoneはDoneにする。
      if (done) this.state = RowState.DONE;
    }

    /**
     * 処理済みにする
     */
    public void markDone() {
      // Bypasses canTransition, so any state, including INHIBITED, becomes DONE.
      this.state = RowState.DONE;
    }
    
    /** DONEのときtrue */
    public boolean isDone() {
      if (this.state == RowState.DONE) return true;
      return false;
    }
    
    /**
     * この商品を読み込む場合の状態
     */
    public RowState getState() {
      return state;
    }
    
    /**
     * この商品を読み込むかどうかを設定する。
     */
    public boolean setState(RowState newValue) {
      // 現在の動作で遷移可能か
      if (!importMode.canTransition(state, newValue)) return false;
      // 値を保存してOK
      this.state = newValue;
      // Reached only when the current mode allows the change; on refusal state is left untouched
      // and false is returned.
      return true;
    }
  }

  /** 商品のインポートに使う情報 */
  public enum ImportMode {

    /**
     * コード類から商品が特定できないので何もできない
     */
    NOTHING(RowState.INHIBITED, EnumSet.of(RowState.INHIBITED)),

    /**
     * 商品が特定できるので処理を行う
     */
    SPECIFIED(RowState.UPDATE, EnumSet.of(RowState.DONE, //
                                              RowState.IGNORE, //
                                              RowState.UPDATE));

    /**
     * initType is the state a row takes after prepareCodes, and availTypes are the targets
     * setState may move to.
     */
    ImportMode(RowState initType, EnumSet<RowState> availTypes) {
      this.type = initType;
      this.availableTypes = availTypes;
    }

    private RowState type;

    private EnumSet<RowState> availableTypes;

    /** 初期状態 */
    public RowState getType() {
      return this.type;
    }

    /**
     * 遷移可能かどうか
     * 
     * @return 遷移可能ならtrue、不可能ならfalseを返す。
     */
    public boolean canTransition(RowState from, RowState to) {
      // Staying in the same state is always allowed, and DONE can never be left. Examples: for
      // SPECIFIED, UPDATE to IGNORE returns true; for NOTHING, INHIBITED to UPDATE returns false.
      if (from == to) return true;
      if (from == RowState.DONE) return false;

      return availableTypes.contains(to);
    }

  }

  /**
   * Passes the rows in sheet order, keeping only those in state UPDATE, together with the given
   * price setting.
   */
  public PriceRegisterImporter getUpdateRows(PriceRegisterImportTemplate.PriceSetting setting) {
	  List<UpdateRow>list = new ArrayList<>();
	  for (UpdateRow row: rows) {
		  if (row.getState() == RowState.UPDATE) list.add(row);
	  }
	  if (log.isTraceEnabled()) {
		  log.trace("getUpdateRows "+list.size());
	  }
	  return new PriceRegisterImporter(this, list.toArray(new UpdateRow[0]), setting);
  }
  
  /**
   * Inner class, so every instance belongs to a GoodsUpdateImport.
   */
  public class UpdateStatus {

    public int total;
    public int inhibitedCount;
    public int doneCount;
    public int ignoredCount;
    public int dispose;
    public int updateCount;
    public int otherCount;
    
    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append("総行数：" + total + "　　　");
      s.append(RowState.INHIBITED.desc + "処理不可：" + inhibitedCount + "　　");
      s.append(RowState.DONE.desc + "処理済：" + doneCount + "　　");
      s.append(RowState.IGNORE.desc + "無視：" + ignoredCount + "　　　");
      s.append(RowState.UPDATE.desc + "更新処理対象：" + updateCount + "　　");
      
      return s.toString();
    }
  }

  /**
   * Each row adds one to total and to exactly one state counter, so total equals the sum of the
   * four counts.
   */
  public UpdateStatus getStatus() {
    UpdateStatus status = new UpdateStatus();
    for (UpdateRow row: rows) {
      status.total++;
      switch (row.state) {
      
      case INHIBITED:
        status.inhibitedCount++;
        break;
      case DONE:
        status.doneCount++;
        break;
      case IGNORE:
        status.ignoredCount++;
        break;
      case UPDATE:
        status.updateCount++;
        break;
      default:
        // Every RowState constant has a case above, so this is reached only for a constant without
        // one, and it fails when assertions are enabled.
        assert false;
        break;
      }
    }
    return status;
  }

}
