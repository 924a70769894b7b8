/*
 * Models an imported goods bulk-registration sheet. After parsing, each row's prepareCodes matches
 * the row's code columns against the database, picks a CodeMode, and from it an initial RowAction.
 * The user may then change that action, but only within the set that mode allows. getTypeName
 * checks the import template before use, countStatus tallies rows per action, and the get…Rows
 * methods split rows by action into the objects handed appends, updates or disposals. A DONE
 * action is final and survives a later re-matching.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.Code;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.JanCode;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.SuppCode;
import com.cm55.gs.db.goods.imp.CodeIdent.CodeResolver;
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
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * インポートされた商品一括登録シート。
 */
public class GoodsImportSheet extends GoodsSheetBase<GoodsImportSheet.GoodsImportRow> {

  private static final Logger log = LoggerFactory.getLogger(GoodsImportSheet.class);

  public GoodsImportSheet() {
    // Sets extraColumnCount to one for this sheet.
    extraColumnCount = 1;
  }

  @Override
  public String getSubtitle() {
    // describeCodeColumns gives null as soon as any usable code column is configured, so a
    // subtitle appears only when every row will be a new registration.
    String codesAvail = describeCodeColumns();
    if (codesAvail == null) return null;
    return codesAvail + "のいずれの指定もありません。すべてが新規登録になります。";
  }

  @Override
  public String getTypeName() {
    // Returns a message naming the first template problem found, or null when the template is
    // usable; the name column is the one column that is always required.
    if (template == null) return "読込設定がありません";
    if (template.lacksFunc(GoodsColumnFunc.Name.class)) return "少なくとも商品名は指定してください";

    // 区分が連続しているかどうかチェック
    Set<Class<? extends GoodsColumnFunc>> classSet = new HashSet<>();
    // First collects which category columns the template uses.
    for (int i = 0; i < GoodsColumnFunc.CLASS_FUNCS.length; i++) {
      Class<? extends GoodsColumnFunc> func = GoodsColumnFunc.CLASS_FUNCS[i];
      if (template.hasFunc(func)) classSet.add(func);
    }
    // Then removes them in order from the first until one is missing; anything left means a gap.
    // Example: template has categories 1 and 3, set {1,3}, 1 is removed, removing 2 fails, the
    // loop stops, 3 remains and the error is returned.
    for (int i = 0; i < GoodsColumnFunc.CLASS_FUNCS.length; i++) {
      if (!classSet.remove(GoodsColumnFunc.CLASS_FUNCS[i])) break;
    }
    if (classSet.size() > 0) {
      return "「分類」は1からの連続した番号を指定する必要があります";
    }

    // ユーザー定義列がユーザー定義に存在するかどうかチェック
    UserColDefTable.UserColumnDefStore store = (UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class);
    for (int i = 0; i < GoodsColumnFunc.USER_FUNCS.length; i++) {
      // USER_FUNCS is zero-based while user column numbers start at 1, so index 0 is checked as
      // user column 1 against the definitions stored for Goods.
      int number = i + 1;
      if (template.lacksFunc(GoodsColumnFunc.USER_FUNCS[i])) continue;
      if (store.findByTableAndNumber(Goods.class, number) == null) return "ユーザ列" + number + " が指定されていますが、列定義がありません";
    }

    return null;
  }

  @Override
  public GoodsImportRow getRow(int rowNo) {
    return super.getRow(rowNo);
  }

  @Override
  public GoodsImportRow[] createRows(int count) {
    return new GoodsImportRow[count];
  }

  @Override
  public GoodsImportRow createRow(int rowno) {
    // Rows are created with their sheet and row number; codeMode and action stay null until
    // prepareCodes runs.
    return new GoodsImportRow(this, rowno);
  }

  /**
   * 商品一括登録シートの各行。
   */
  public static class GoodsImportRow extends GoodsRowBase<GoodsImportSheet> {

    /**
     * Maker ID of the matched goods, copied from the database record when the row resolves to
     * exactly one goods.
     */
    private Long makerId;
    /** コードの状態 */
    protected CodeMode codeMode;

    /** どのような動作をするか */
    protected RowAction action;

    /**
     * コンストラクタ
     */
    public GoodsImportRow(GoodsImportSheet model, int rowno) {
      super(model, rowno);
    }

    /** メーカーIDを設定する。*/
    public final void setMakerId(Long makerId) {
      this.makerId = makerId;
    }

    /** メーカーIDを取得する。   */
    public final Long getMakerId() {
      return makerId;
    }

    @Override
    public GoodsImportSheet getDataModel() {
      return super.getDataModel();
    }

    /**
     * 画像パスによって指し示される画像を読み込む。
     * ファイルがない場合、あるいは読み込めない場合はnullを返す。
     */
    public final byte[] loadImage(String imagePath) {
      // Paths are resolved against the directory of the imported file; when that file has no
      // parent, the current directory is used as the base.
      File baseDir = dataModel.file.getParentFile();
      File imageFile = new File(baseDir, imagePath);
      try {
        Path basePath = (baseDir != null ? baseDir : new File("")).getCanonicalFile().toPath();
        // Canonical paths are compared so a path such as "../x.png" that leads outside the base
        // directory gives null instead of reading the file.
        if (!imageFile.getCanonicalFile().toPath().startsWith(basePath)) return null;
      } catch (IOException e) {
        return null;
      }
      if (!imageFile.exists()) return null;
      // At most 300,000 is passed as the size limit; whenever FileUtils gives null, this method
      // gives null as well.
      byte[] bytes = FileUtils.readFileBytes(imageFile, 300_000);
      if (bytes == null) return null;

      // ここに画像に対する何らかのチェックが必要ではないか？
      return bytes;
    }

    @Override
    protected void prepareCodes() {
      // 処理済みかどうかを記録しておく
      boolean isDone = action == RowAction.DONE;

      ImportTemplate template = dataModel.getTemplate();
      Supplier supplier = dataModel.supplier;
      Session s = dataModel.getSession();

      /** CSVに存在するコードと一編集データに存在するコードから、あるべきコードの状態を求める。*/
      codeMatcher = new CodeResolver();
      // Stays true only if the template has none of the three code columns; a resolver ident is
      // added only for the columns that are configured.
      boolean none = true;
      {
        if (template.hasFunc(Code.class)) {
          codeMatcher.setGoodsCodeIdent(new GoodsCodeIdent(s, getStringValueByClass(Code.class)));
          none = false;
        }
        if (template.hasFunc(JanCode.class)) {
          codeMatcher.setJanCodeIdent(new JanCodeIdent(s, getStringValueByClass(JanCode.class)));
          none = false;
        }
        if (template.hasFunc(SuppCode.class)) {
          codeMatcher.setSuppCodeIdent(new SuppCodeIdent(s, supplier, getStringValueByClass(SuppCode.class)));
          none = false;
        }
      }

      // Mode choice: no code columns gives APPEND_ONLY, a unique match gives SPECIFIED, no unique
      // match with all three statuses other than NONE gives NOTHING, and any NONE status gives
      // CODE_AVAIL.
      if (none) {
        // コード列が指定されていない
        codeMode = CodeMode.APPEND_ONLY;
      } else if (codeMatcher.getUniqueGoodsId() != null) {
        // ユニーク。商品は特定されている
        codeMode = CodeMode.SPECIFIED;
        // Loads the matched goods only to copy its maker ID onto the row.
        Goods goods = (Goods) s.getById(codeMatcher.getUniqueGoodsId());
        setMakerId(goods.gds_maker_id);
      } else {
        // コードによる商品が特定されない。複数である場合、あるいは特定されない。
        if (getCodeResult() != CodeStatus.NONE
            && getJanResult() != CodeStatus.NONE
            && getSuppResult() != CodeStatus.NONE) {
          codeMode = CodeMode.NOTHING;
        } else {
          codeMode = CodeMode.CODE_AVAIL;
        }
      }
      // The mode decides the starting action, e.g. SPECIFIED starts at UPDATE and NOTHING at
      // INHIBITED, unless the row was already DONE.
      this.action = codeMode.getInitAction();
      if (isDone) this.action = RowAction.DONE;
    }

    /**
     * この行の処理済みにする。
     * つまりは対象にはならない。
     */
    public void setDone() {
      // Bypasses the mode's allowed set; once set, tryChangeAction refuses any other action for
      // this row.
      action = RowAction.DONE;
    }

    /**
     * この行が完了した処理かどうかを取得する。
     */
    public boolean isDone() {
      if (action == RowAction.DONE) return true;
      return false;
    }

    /**
     * この行のアクションを取得する
     */
    public RowAction getAction() {
      return action;
    }

    public boolean tryChangeAction(RowAction action) {
      // codeMode is assigned only in prepareCodes, so this must run after parsing. Returns false
      // and leaves the action unchanged when the mode forbids the move.
      if (codeMode.canChange(this.action, action)) {
        this.action = action;
        return true;
      }
      return false;
    }
  }

  /**
   * Inner class holding one counter per RowAction plus the total; countStatus fills it, so the six
   * counters add up to total.
   */
  public class ImportSummary {
    /** 行総数 */
    public int total;
    /** 処理不可の数 */
    public int inhibitedCount;
    /** 既に完了している数 */
    public int doneCount;
    /** 無視される数 */
    public int ignoredCount;
    /** 廃番処理される数 */
    public int dispose;
    /** 更新される数 */
    public int updateCount;
    /** 新規登録される数 */
    public int appendCount;

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      // Fields appear in the order: inhibited, done, ignored, append, update, dispose, each
      // preceded by the action's symbol.
      s.append("総行数：" + total + "　　　");
      s.append(RowAction.INHIBITED.desc + "処理不可：" + inhibitedCount + "　　");
      s.append(RowAction.DONE.desc + "処理済：" + doneCount + "　　");
      s.append(RowAction.IGNORE.desc + "無視：" + ignoredCount + "　　　");
      s.append(RowAction.APPEND.desc + "新規登録対象：" + appendCount + "　　");
      s.append(RowAction.UPDATE.desc + "更新処理対象：" + updateCount + "　　");
      s.append(RowAction.DISPOSE.desc + "廃番処理対象：" + dispose + "　　");
      return s.toString();
    }

  }

  /** 統計情報を得る */
  public ImportSummary countStatus() {
    ImportSummary status = new ImportSummary();
    // Every row must have passed prepareCodes: switching on a null action throws
    // NullPointerException.
    for (GoodsImportRow row: rows) {
      status.total++;
      switch (row.action) {
        case INHIBITED:
          status.inhibitedCount++;
          break;
        case DONE:
          status.doneCount++;
          break;
        case IGNORE:
          status.ignoredCount++;
          break;
        case DISPOSE:
          status.dispose++;
          break;
        case UPDATE:
          status.updateCount++;
          break;
        case APPEND:
          status.appendCount++;
          break;
        default:
          assert(false);
      }
    }
    return status;
  }


  /**
   * 新規に登録される行だけ返す
   */
  public GoodsImporter getAppendRows() {
    // Keeps sheet order; the same filter pattern is repeated for updates and disposals below.
    List<GoodsImportRow> appends = new ArrayList<>();
    for (GoodsImportRow row: rows) {
      if (row.getAction() == RowAction.APPEND) {
        appends.add(row);
      }
    }
    return new GoodsImporter(this, appends.toArray(new GoodsImportRow[0]));
  }

  /**
   * 更新処理される行だけ返す
   */
  public GoodsUpdater getUpdateRows() {
    List<GoodsImportRow> updates = new ArrayList<>();
    for (GoodsImportRow row: rows) {
      if (row.getAction() == RowAction.UPDATE) {
        updates.add(row);
      }
    }
    if (log.isTraceEnabled()) {
      log.trace("getUpdateRows " + updates.size());
    }
    return new GoodsUpdater(this, updates.toArray(new GoodsImportRow[0]));
  }

  /**
   * 廃番処理される行だけ返す
   */
  public StapleKindUpdater getDisposeRows() {
    List<GoodsImportRow> disposes = new ArrayList<>();
    for (GoodsImportRow row: rows) {
      if (row.getAction() == RowAction.DISPOSE) {
        disposes.add(row);
      }
    }
    return new StapleKindUpdater(this, disposes.toArray(new GoodsImportRow[0]));
  }

  /**
   * コードによる照合の結果。
   * 初期のアクションと、変更可能なアクションを持つ。
   */
  public static enum CodeMode {

    /**
     * コードから商品が特定されず、処理不可となるもの。
     */
    NOTHING(RowAction.INHIBITED, EnumSet.of(RowAction.INHIBITED)),

    /**
     * コード列が指定されていないもの
     * 新規登録のみでOKである
     */
    APPEND_ONLY(RowAction.APPEND, EnumSet.of(RowAction.DONE, RowAction.IGNORE, RowAction.APPEND)),

    /**
     * コードから商品が一つに特定されないもの。
     * 新規登録になる
     */
    CODE_AVAIL(RowAction.APPEND, EnumSet.of(RowAction.DONE, RowAction.IGNORE, RowAction.APPEND)),

    /**
     * 入力データからコードが取得できるうえ、それがデータベースにマッチするものが一つだけある、
     * というもの。
     */
    SPECIFIED(RowAction.UPDATE, EnumSet.of(RowAction.DONE, RowAction.IGNORE, RowAction.DISPOSE, RowAction.UPDATE));

    private RowAction action;
    private EnumSet<RowAction> available;

    private CodeMode(RowAction action, EnumSet<RowAction> available) {
      this.action = action;
      this.available = available;
    }

    public RowAction getInitAction() {
      return action;
    }

    /**
     * このコードの状態において、現在の行動から新しい行動に変更することができるか
     */
    public boolean canChange(RowAction from, RowAction to) {
      // Keeping the current action is always allowed, DONE can never be left, and otherwise the
      // target must be in this mode's set. Example: SPECIFIED allows UPDATE to DISPOSE, while
      // CODE_AVAIL rejects APPEND to UPDATE because UPDATE is not in its set.
      if (from == to) return true;
      if (from == RowAction.DONE) return false;
      return available.contains(to);
    }
  }

  /**
   * 商品登録が行われる場合のアクションを表す列挙。
   */
  public static enum RowAction {
    /** 処理不可 */
    INHIBITED("－"),
    /** 既に処理が完了している */
    DONE("■"),
    /** 無視される */
    IGNORE("‥"),

    /** 廃番になる */
    DISPOSE("×"),
    /** 更新される */
    UPDATE("△"),
    /** 新規登録される */
    APPEND("○");

    /**
     * Symbol shown before each count in the import summary.
     */
    public final String desc;

    private RowAction(String desc) {
      this.desc = desc;
    }
  }

}
