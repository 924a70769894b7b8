/*
 * Holds a supplier's layout for a spreadsheet being read: one Column per source data column, each
 * carrying a list of Func assignments, a visibility flag and a width. Columns are kept in a full
 * list that the user can reorder and in a derived list of visible columns only. Column methods
 * change shared state on the Template and then dispatch FuncsChangedEvent or
 * VisibilityChangedEvent through an event bus that is created lazily; addListener must be called
 * before any change is fired, because fireEvent uses the bus directly. A Func-to-Column map is
 * built on demand and dropped when functions change or columns are removed.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.util.Converter;
import com.cm55.util.EventBus;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * スプレッドシートのテンプレート。スプレッドシート上の各カラムに対して、項目(カラムフィールドの意味/内容)を与える。
 */
@Persistent
public class Template implements Serializable {

  private static final long serialVersionUID = 1L;
  
  private static final Logger log = LoggerFactory.getLogger(Template.class);

  private String name;

  // 順序を維持する、すべての列
  protected List<Column> orderedColumns = new ArrayList<Column>();

  // 可視の列のみ
  protected List<Column> visibleColumns = new ArrayList<Column>();
  
  /**
   * 卸
   */
  protected transient Supplier supplier;

  /**
   * Cache; null means getFuncColumnMap rebuilds it on the next call. Being transient, it is also
   * null after deserialization.
   */
  protected transient Map<Func, Column> funcColumnMap;

  /**
   * 任意のテンプレート
   */
  Template() {

  }

  /**
   * Returns the message when both SELLING_PRICE_EXC and SELLING_PRICE_INC have a column; otherwise
   * returns null.
   */
  public String checkPriceConflict() {
    if (getColumn(Func.SELLING_PRICE_EXC) != null && getColumn(Func.SELLING_PRICE_INC) != null) {
      return "税込売価と税別売価を同時に指定しています";
    }
    return null;
  }

  void setSupplier(Supplier supplier) {
    this.supplier = supplier;
  }

  public Supplier getSupplier() {
    return supplier;
  }

  /**
   * テンプレート名を得る
   * 
   * @return テンプレート
   */
  public String getName() {
    if (name == null)
      return "";
    return name;
  }

  /**
   * テンプレート名を設定する
   * 
   * @param name テンプレート名
   */
  public void setName(String name) {
    this.name = name;
  }

  // ========================================================================
  //
  // 読み込み元データの列情報に関する設定
  //
  // ========================================================================
  /**
   * 読み込み元として解釈したデータの列数を設定する
   * 
   * @param readDataColCount データの桁数
   */
  void setReadDataColCount(int readDataColCount) {

    if (log.isTraceEnabled()) log.trace("setReadDataColCount " + readDataColCount);

    // Growing appends columns whose readDataCol is the next index, so going from 3 to 5 adds
    // columns 3 and 4. New columns start visible, so they are added to the visible list as well.
    if (orderedColumns.size() < readDataColCount) {

      // 読み込み元データが増加した場合
      while (orderedColumns.size() < readDataColCount) {
        Column column = new Column(this, orderedColumns.size());
        orderedColumns.add(column);
        if (column.isVisible())
          visibleColumns.add(column);
      }
    } else if (orderedColumns.size() > readDataColCount) {

      // 読み込み元データが減少した場合
      for (int i = orderedColumns.size() - 1; i >= 0; i--) {
        if (orderedColumns.get(i).getReadDataCol() < readDataColCount)
          continue;
        Column column = orderedColumns.remove(i);
        visibleColumns.remove(column);
      }
      // The removed columns may have held functions, so the cache is dropped.
      funcColumnMap = null;
    }
  }

  public int getOrderedColumnCount() {
    return orderedColumns.size();
  }

  public Column getOrderedColumn(int i) {
    return orderedColumns.get(i);
  }

  public int getVisibleColumnCount() {
    return visibleColumns.size();
  }

  public Column getVisibleColumn(int i) {
    return visibleColumns.get(i);
  }

  // ========================================================================
  //
  // 読み込み元の各列に対する項目
  //
  // ========================================================================
  public Column getColumn(Func func) {
    return getFuncColumnMap().get(func);
  }

  /**
   * Built from orderedColumns. If a Func appears on two columns, the later one in display order
   * wins.
   */
  public Map<Func, Column> getFuncColumnMap() {
    if (funcColumnMap != null)
      return funcColumnMap;
    funcColumnMap = new HashMap<Func, Column>();
    for (Column column : orderedColumns) {
      for (Func func : column.getFuncs()) {
        funcColumnMap.put(func, column);
      }
    }
    return funcColumnMap;
  }

  /**
   * Compares by identity, scanning from the end. A column not held by this template returns -1.
   */
  public int indexOfColumn(Column column) {
    for (int i = orderedColumns.size() - 1; i >= 0; i--) {
      if (orderedColumns.get(i) == column)
        return i;
    }
    assert false;
    return -1;
  }

  private void refreshVisibleColumns() {
    visibleColumns = new ArrayList<Column>();
    for (Column column : orderedColumns) {
      if (column.isVisible()) {
        visibleColumns.add(column);
      }
    }
  }

  public void showAllColumns() {
    // The early returns in the show and hide methods avoid firing an event when nothing would
    // change.
    if (visibleColumns.size() == orderedColumns.size())
      return;
    for (Column column : orderedColumns) {
      column.visible = true;
    }
    refreshVisibleColumns();
    fireVisibilityChanged();
  }

  public void syncVisibility() {
    // Makes each column visible exactly when it has at least one function, and fires one event
    // only if some flag changed; the loop body runs once.
    for (boolean changed = false;;) {
      for (Column column : orderedColumns) {
        if ((column.funcList.size() > 0) == column.visible)
          continue;
        column.visible = column.funcList.size() > 0;
        changed = true;
      }
      if (!changed)
        return;
      refreshVisibleColumns();
      fireVisibilityChanged();
      return;
    }
  }

  public void hideAllColumns() {
    if (visibleColumns.size() == 0)
      return;
    for (Column column : orderedColumns) {
      column.visible = false;
    }
    refreshVisibleColumns();
    fireVisibilityChanged();
  }

  private void fireFuncsChanged(Column column, Func[] funcs) {
    // Invalidates the cache before listeners run, so they see a fresh map.
    funcColumnMap = null;
    fireEvent(new FuncsChangedEvent(this, column, funcs));
  }

  private void fireVisibilityChanged() {
    fireEvent(new VisibilityChangedEvent(this));
  }
  
  // ========================================================================
  //
  //
  //
  // ========================================================================
  /**
   * スプレッドシートの1列に対する設定
   */
  @Persistent
  public static class Column implements Serializable {

    private static final long serialVersionUID = 1L;
    
    protected Template template;

    protected boolean visible = true;

    /**
     * Holds Func ordinals rather than Func values, so the stored lists' meaning depends on the
     * declaration order of Func.
     */
    protected List<Integer> funcList = new ArrayList<Integer>();

    /**
     * Stays -1 until setWidth is called.
     */
    protected int width = -1;

    /**
     * Index of the source data column. The display position comes only from the column's place in
     * orderedColumns.
     */
    private final int readDataCol;

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Column visible:" + visible + ", width:" + width + ", readDataCol:" + readDataCol
          + ", " + funcList);
      return sb.toString();
    }

    private Column(Template ssc, int realDataCol) {
      this.template = ssc;
      this.readDataCol = realDataCol;
    }

    public int getReadDataCol() {
      return this.readDataCol;
    }

    public void setVisible(boolean visible) {
      if (this.visible == visible)
        return;
      this.visible = visible;
      template.refreshVisibleColumns();
      template.fireVisibilityChanged();
    }

    public boolean isVisible() {
      return visible;
    }

    /**
     * 列の項目を設定する。すでに列の機能が設定されている場合、その機能を設定済みリストから設定する。<br>
     * すでに設定されている機能の場合は、無動作。<br>
     * 矛盾した設定の場合はエラー。<br>
     * 同一機能をすでに設定されている他列に設定しようとした場合は、その列のその機能設定を削除する
     * 
     * @param func
     * @return 矛盾した設定の場合、エラーメッセージを返す。
     */
    public String addFunc(Func func) {
      assert func != Func.NONE;
      if (log.isTraceEnabled()) log.trace("Column.setFunc "+func);
      if (funcList == null)
        funcList = new ArrayList<Integer>();
      // すでに設定されている ⇒ なにもしない
      for (int i = 0; i < funcList.size(); i++) {
        int existingFuncIndex = funcList.get(i);
        if (existingFuncIndex == func.ordinal())
          return null;
      }
      // When the column already has functions: an exclusive (isNone) function cannot join them,
      // nothing can join an existing exclusive one, and the new function must be the same kind as
      // the first.
      if (funcList.size() > 0) {
        // 既に他の機能設定がある場合
        if (func.isNone()) {
          // 排他的機能設定の場合
          return "矛盾する設定です。追加できません。";
        }
        Func[] funcs = getFuncs();
        if (funcs[0].isNone()) {
          // 前に１つ排他的機能設定がある場合
          return "矛盾する設定です。追加できません。";
        }
        if (!funcs[0].isSameKind(func)) {
          // 前までの設定と新規の機能設定が共存できない場合
          return "矛盾する設定です。追加できません。";
        }
      }
      // 同一機能をすでに設定されている他列に設定しようとした場合は、その列のその機能設定を削除する
      removeFunc(func);
      // Also clears the paired counterpart function wherever it sits, because the two cannot
      // coexist.
      if (func.getCounterpart() != null) {
        // この機能と共存できない機能は除去する
        removeFunc(func.getCounterpart());
      }
      // 機能を追加する
      funcList.add(func.ordinal());
      // その他のすべての列について、同じ機能を持っている場合は削除する。しかし同じ列はNG
      for (int col = template.getOrderedColumnCount() - 1; col >= 0; col--) {
        Column ssscol = template.getOrderedColumn(col);
        if (ssscol == this)
          continue;
        for (int i = ssscol.funcList.size() - 1; i >= 0; i--) {
          int existingFuncIndex = ssscol.funcList.get(i);
          if (existingFuncIndex == func.ordinal()) {
            ssscol.funcList.remove(i);
            break;
          }
        }
      }
      // The event carries this column's full function list after the change.
      template.fireFuncsChanged(this, getFuncs());
      return null;
    }

    /**
     * 列の機能設定を、登録前状態にリセットする。
     */
    public void clearFuncs() {
      funcList = new ArrayList<Integer>();
      template.fireFuncsChanged(this, new Func[0]);
    }

    /**
     * 他の列も含めて、当該の機能を削除する。
     * 
     * @param func
     */
    private void removeFunc(Func func) {
      // Scans columns from the last one and returns after the first removal.
      for (int col = template.getOrderedColumnCount() - 1; col >= 0; col--) {
        Column ssscol = template.getOrderedColumn(col);
        for (int i = ssscol.funcList.size() - 1; i >= 0; i--) {
          int existingFuncIndex = ssscol.funcList.get(i);
          if (existingFuncIndex == func.ordinal()) {
            ssscol.funcList.remove(i);
            return;
          }
        }
      }
    }

    public Func[] getFuncs() {
      if (funcList == null)
        funcList = new ArrayList<Integer>();
      // Maps stored ordinals back to Func through Func.values().
      return new Converter<Integer, Func>(Func.class) {
        @Override
        public Func convert(Integer value) {
          return Func.values()[value];
        }
      }.convertArray(funcList);
    }

    public String getFuncDescription() {
      StringBuilder sb = new StringBuilder();
      for (Func func : getFuncs()) {
        if (sb.length() > 0)
          sb.append("、");
        sb.append(func.desc);
      }
      return sb.toString();
    }

    public void setWidth(int width) {
      if (log.isTraceEnabled()) log.trace("Column.setWidth "+width);
      this.width = width;
    }

    public int getWidth() {
      return width;
    }

    public boolean moveLeft() {

      // Swaps the column with its left neighbour in orderedColumns; readDataCol is unchanged. The
      // visible order can change, so the visible list is rebuilt and a visibility event is fired.
      int order = template.indexOfColumn(this);
      if (order <= 0)
        return false;

      template.orderedColumns.remove(order);
      template.orderedColumns.add(order - 1, this);
      template.refreshVisibleColumns();
      template.fireVisibilityChanged();
      return true;
    }

    public boolean moveRight() {
      int order = template.indexOfColumn(this);
      // Returns false when the column is already last.
      if (template.orderedColumns.size() - 1 <= order)
        return false;
      template.orderedColumns.remove(order);
      template.orderedColumns.add(order + 1, this);
      template.refreshVisibleColumns();
      template.fireVisibilityChanged();
      return true;
    }

    public String getDisplayOrder() {
      // One-based source column number, so readDataCol 0 shows "1" wherever the column sits.
      return (getReadDataCol() + 1) + "";
    }
  }

  public static abstract class ChangeEvent {
    public Template template;

    private ChangeEvent(Template template) {
      this.template = template;
    }
  }

  public static class FuncsChangedEvent extends ChangeEvent {
    public final Column column;
    public final Func[] funcs;

    private FuncsChangedEvent(Template template, Column column, Func[] funcs) {
      super(template);
      this.column = column;
      this.funcs = funcs;
    }
  }

  public static class VisibilityChangedEvent extends ChangeEvent {
    private VisibilityChangedEvent(Template template) {
      super(template);
    }
  }
  
  private transient EventBus eventBus;

  /**
   * Creates the bus on the first registration; events of class ccls are delivered to target's
   * method mhName.
   */
  public void addListener(Class<?> ccls, Object target, String mhName) {
    if (eventBus == null) {
      eventBus = new EventBus();
    }
    eventBus.addListener(ccls, target, mhName);
  }
  public void removeListener(Class<?> ccls, Object target) {
    eventBus.removeListener(ccls, target);
  }
  protected void fireEvent(ChangeEvent event) {
    eventBus.dispatch(event);
  }

}
