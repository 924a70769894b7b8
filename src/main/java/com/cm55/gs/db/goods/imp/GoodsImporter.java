/*
 * Flags rows that repeat an earlier row's goods code or JAN code when the importer is built,
 * reports per-row warnings from those flags, and registers the selected rows. Registration goes
 * through a GoodsRegistrar that uses this object as its registration context, so the forced-code
 * flag and the class node must be set before run is called. The duplicate maps and flag arrays are
 * created only when the template has the matching column; otherwise they stay null, and every
 * reader checks for that. Summary counts the selected rows and those that have warnings.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.imp.GoodsImportSheet.GoodsImportRow;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品インポート
 *
 */
public class GoodsImporter extends GoodsUpdateBase implements GoodsRegistrar.ForcedCodeContext {

  private static final Logger LOG = LoggerFactory.getLogger(GoodsImporter.class);

  public GoodsImporter(GoodsImportSheet model, GoodsImportRow[] rows) {
    super(model, rows);


    ImportTemplate template = model.getTemplate();

    /*
     * 商品コード列が存在する場合は..
     */
    if (template.hasFunc(GoodsColumnFunc.Code.class)) {

      // 商品コードをキーとする同じ商品コードを持った行を検出し、警告
      firstRowByCode = new HashMap<>();
      // One flag per row; only rows after the first row with the same code are set. For example,
      // codes 5, 7, 5 give the map {5→0, 7→1} and flags [false, false, true].
      duplicateCodeRows = new boolean[rows.length];

      for (int i = 0; i < rows.length; ++i) {
        GoodsImportRow row = rows[i];

        Integer  goodsCode = row.getIntegerByClass(GoodsColumnFunc.Code.class);
        if (LOG.isTraceEnabled()) LOG.trace(i + ":" + goodsCode);
        // Rows with no goods code are never flagged and never enter the map.
        if (goodsCode != null) {
          Integer  firstIndex = firstRowByCode.get(goodsCode);
          if (firstIndex == null) {
            firstRowByCode.put(goodsCode, i);
          } else {
            duplicateCodeRows[i] = true;
          }
        }
      }
    }

    /*
     * JANコード列が存在する場合。
     */
    if (template.hasFunc(GoodsColumnFunc.JanCode.class)) {

      // JANコードをキーとして同じJANコードを持った行を検出し、警告
      firstRowByJanCode = new HashMap<>();
      duplicateJanRows = new boolean[rows.length];

      for (int i = 0; i < rows.length; ++i) {
        GoodsImportRow row = rows[i];

        // Only these three JAN results are checked, and the assert expects each of them to carry a
        // JAN string. Rows with any other result are never flagged.
        switch (row.getJanResult()) {
          case NONE: case SINGLE: case MULTIPLE:
            String  janCode = row.getStringValueByClass(GoodsColumnFunc.JanCode.class);
            if (LOG.isTraceEnabled()) LOG.trace(i + ":" + janCode);
            assert janCode != null;
            Integer  firstIndex = firstRowByJanCode.get(janCode);
            if (firstIndex == null) {
              firstRowByJanCode.put(janCode, i);
            } else {
              duplicateJanRows[i] = true;
            }
            break;
          default:
        }
      }
    }
  }

  public final List<String> getRowWarnings(int y) {
    if (LOG.isTraceEnabled()) LOG.trace("warningsForAppend " + y);
    // The row's own errors come first, and the duplicate messages are appended to that same list.
    List<String> rst = rows[y].collectErrors(this);

    // The code-duplicate warning appears only when codes are forced, because only then is the
    // row's own code used for registration.
    if (codeForced && duplicateCodeRows != null && duplicateCodeRows[y]) {
      GoodsImportRow row = rows[y];
      Integer  goodsCode = row.getIntegerByClass(GoodsColumnFunc.Code.class);
      if (LOG.isTraceEnabled()) LOG.trace("duplication goodsCode:" + goodsCode);

      // The stored index is zero-based, so the first occurrence at index 0 is reported as row 1.
      rst.add("商品コード「" + goodsCode + "」は "+ (firstRowByCode.get(goodsCode)+1) +" 行目と重複しています。"
        + "このまま登録すると、他の商品コードが割り当てられます。");
    }

    // The JAN-duplicate warning does not depend on codeForced.
    if (duplicateJanRows != null && duplicateJanRows[y]) {
      GoodsImportRow row = rows[y];
      String     janCode = row.getStringValueByClass(GoodsColumnFunc.JanCode.class);
      if (LOG.isTraceEnabled()) LOG.trace("duplication janCode:" + janCode);

      rst.add("JANコード「" + janCode + "」は "+ (firstRowByJanCode.get(janCode)+1) +" 行目と重複しています。"
        + "このまま登録できますが、JANコードでの識別ができなくなります。");
    }
    return rst;
  }
  //// FOR COMMON CONTEXT /////////////////////////////

  private Map<Integer, Integer> firstRowByCode;
  private boolean[] duplicateCodeRows;
  private Map<String, Integer> firstRowByJanCode;
  private boolean[] duplicateJanRows;

  private boolean codeForced;


  /**
   * GoodsRegistrar.registerRow reads this flag each time it creates a new goods record.
   */
  @Override public boolean isCodeForced() {return codeForced;}

  /**
   * 商品コードを強制するか否かのフラグを設定する
   * @param value
   */
  public void setCodeForced(boolean value) {
    this.codeForced = value;
  }

  @Override
  public void setClassNode(Node classNode) {
    this.classNode = classNode;
  }
  public Node getClassNode() {return this.classNode;}

  @Override public boolean shouldUpdateMainSupplier() {return true;}
  @Override public boolean shouldUpdateMaker() {return true;}
  /**
   * Computed afresh on each call. GoodsRegistrar's setPrice uses it as the effective date, while
   * setPriceExc uses getToday.
   */
  @Override public EDate getTomorrow() {return new EDate().plusDays(1);}
  @Override public EDate getToday() {return new EDate();}

  @Override
  public Set<Class<? extends GoodsColumnFunc>> getTargetColumnFuncs() {
    // Null tells GoodsRegistrar.enabledColumnClass to accept every column function that the
    // template contains.
    return null;
  }

  private Node classNode;

  /////////////////////////////////////

  @Override
  public void run(ProgressInfo progRoot) {
    // A null argument gets a local ProgressInfo so the progress calls below still work.
    if (progRoot == null) progRoot = new ProgressInfo();

    Session                ss = getSession();                            // セッション

    GoodsRegistrar        gr = new GoodsRegistrar(ss, getModel().getTemplate(), this);

    // Sized by the selected-row count. Each selected row increments it once, in whichever of the
    // two passes registers it.
    ProgressInfo  prog = progRoot.addChild(null, countSelected());

    // Each registerRow call also commits its own entity-cache transaction. This outer one wraps
    // the whole run, and the finally rollback runs on every exit, including when a row throws.
    Transaction st = ss.setSavePoint();
    try {
      /*
       * 最初に、指定された商品コードを持つ商品を登録する
       */
      for (int i = 0; i < rows.length; ++i) {
        if (!isSelected(i)) continue;
        // Forced rows that repeat an earlier code are held back, so every first occurrence is
        // registered before any repeat.
        if (codeForced && duplicateCodeRows != null && duplicateCodeRows[i]) continue;

        GoodsImportRow row = rows[i];
        gr.registerRow(row, null);
        row.setDone();
        prog.inc();
      }

      /**
       * つぎに、それ以外（これから新規登録するもの）を登録する
       */
      for (int i = 0; i < rows.length; ++i) {
        if (!isSelected(i)) continue;

        GoodsImportRow row = rows[i];
        // Rows registered in the first pass are marked done, so this pass picks up only the
        // held-back duplicates.
        if (row.isDone()) continue;
        gr.registerRow(row, null);
        row.setDone();
        prog.inc();
      }
      // The class tree is saved once, after all rows, and only if some row changed it.
      gr.flushClassTree();
      st.commit();
    } finally {
      st.rollback();
    }
    progRoot.done();
  }

  /**
   * 結果サマリ
   *
   */
  public Summary createSummary() {return new Summary();}

  /**
   * The counts are fixed when the summary is created and do not follow later changes to selection
   * or rows.
   */
  public class Summary {

    public final int totalRows;
    public final int enabledRows;
    public final int warningRows;

    private Summary() {
      totalRows = rows.length;
      int enabledCount = 0;
      int warningCount = 0;
      for (int y = 0; y < rows.length; ++y) {
        if (GoodsImporter.this.selected[y]) {
          ++enabledCount;
          // Calls getRowWarnings, so a row counts as warned when it has any of its own errors or
          // any duplicate message.
          if (getRowWarnings(y).size() > 0) ++warningCount;
        }
      }
      enabledRows = enabledCount;
      warningRows = warningCount;
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append("総行数：" + rows.length +"　　");
      buf.append("読込有効行数："+enabledRows+"　");
      buf.append("うち警告発生行数："+warningRows);
      return buf.toString();
    }
  }
}
