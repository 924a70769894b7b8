/*
 * Describes how imported data is laid out: an ordered list of virtual columns, each tied to a
 * read-data column index and holding a display flag, a width and the functions assigned to it. Two
 * transient caches are derived from that list: the visible-column list and a function lookup
 * index. Mutators rebuild or drop these caches before firing change events through a lazily
 * created event bus. Subclasses supply the record reader and call setColumnCount to size the
 * column list. The nested AList keeps a list of templates and hands turning it into a string to a
 * pluggable Serializer.
 */
package com.cm55.gs.db.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.util.Converter;
import com.cm55.util.EventBus;
import com.cm55.util.EventDispatcher;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * インポートのテンプレート情報。
 * 列と関数の対応、列の幅などがここに保持される。
 */
@Persistent
public abstract class ImportTemplate  implements Serializable {
  
  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(ImportTemplate.class);

  public String getName() {
    return name;
  }
  /**
   * Never null: setName turns a null argument into an empty string.
   */
  private String name = "";
 
  /** 
   * 
   * @param name
   */
  public void setName(String name) {
    if (name == null) name = "";
    this.name = name;
    // Fires even when the new name equals the old one, so listeners see every call.
    fireEvent(new NameChangedEvent(this, name));
  }
  
  /**
   * Ordered virtual columns; the list order is the order changed by moveUp and moveDown, while
   * each column keeps its own physical index. This list is serialized, unlike the caches derived
   * from it.
   */
  private List<VirtualColumn> virtualColumns = new ArrayList<>();
  
  /**
   * ファイルからのデータ読み取りの列数を設定する。
   * この列数は関数の割当て列数ではない。
   * 読み取られたデータは後にファンクションに割り当てられる。
   * @param colCount
   */
  protected void setColumnCount(int colCount) {
    if (logger.isTraceEnabled()) logger.trace("setReadDataColCount "+colCount);
    // Makes sure visibleColumns is non-null before the grow loop appends to it directly.
    ensureVisibleColumns();
      
    if (virtualColumns.size() < colCount) {
      while (virtualColumns.size() < colCount) {
        // New columns take the next index as their physical column, so growing from 3 to 5 adds
        // physical indexes 3 and 4; they start displayed, so they are also appended to the visible
        // list.
        var column = new VirtualColumn(this, virtualColumns.size());
        virtualColumns.add(column);
        if (column.isDisplay()) visibleColumns.add(column);
      }
    } else if (virtualColumns.size() > colCount) {
      while (virtualColumns.size() > colCount) {
        // Shrinking removes from the end of the current order, which after moveUp or moveDown need
        // not be the column with the highest physical index.
        var column = virtualColumns.remove(virtualColumns.size() - 1);
        if (visibleColumns != null) visibleColumns.remove(column);
      }
      funcIndex = null;
    } else return;
    
  }

  /**
   * ファイルから読み取ったレコードの読み取り器を作成する。
   * @param ctx
   * @return ColumnSet
   */
  public abstract ColumnSet createReader(ImportContext ctx);

  /**
   * 全カラム(表示、非表示）の数を取得
   * @return
   */
  public int getColumnCount() {
    return virtualColumns.size();
  }

  /**
   * カラムを返す
   * @param index
   * @return
   */
  public VirtualColumn getColumn(int index) {
    return virtualColumns.get(index);
  }

  /**
   * カラムに割り当てられている関数を全て取得する。
   * @return
   */
  public List<ColumnFunc> getAllColumnFuncs() {
    // Collects in column order into a new list, so changing the result does not change any column.
    List<ColumnFunc> columnFuncs = new ArrayList<ColumnFunc>();
    for (var vc: virtualColumns) {
      for (var cf: vc.funcList) {
        columnFuncs.add(cf);
      }
    }
    return columnFuncs;
  }

  /**
   * Cache of the displayed columns in column order; being transient it is null after
   * deserialization, and ensureVisibleColumns rebuilds it on first use.
   */
  private transient List<VirtualColumn> visibleColumns = new ArrayList<>();

  /**
   * 表示カラムを数える
   * @return
   */
  public int getVisibleColumnCount() {
    ensureVisibleColumns();
    return visibleColumns.size();
  }
  
  /**
   * 表示カラムを取得
   * @param index
   * @return
   */
  public VirtualColumn getVisibleColumn(int index) {
    ensureVisibleColumns();
    return visibleColumns.get(index);
  }
  
  /**
   * 特定の関数を持ったカラムを返す。
   */
  public VirtualColumn findColumnOf(ColumnFunc columnFunc) {
    // Looks up by the function's runtime class and then by the function itself, so the match
    // relies on ColumnFunc's equals and hashCode; returns null when no column holds an equal
    // function.
    var map = getFuncIndex().get(columnFunc.getClass());
    if (map == null) return null;
    return map.get(columnFunc);
  }

  /**
   * Returns the single column holding a function of exactly this class, or null when none does,
   * and throws a RuntimeException when two or more functions of that class are assigned.
   */
  public VirtualColumn findUniqueColumn(Class<? extends ColumnFunc> funcClass) {
    var map = getFuncIndex().get(funcClass);
    if (map == null) return null;
    if (map.size() == 1) {
      return map.values().iterator().next();
    }
    throw new RuntimeException();
  }
  
  /**
   * Maps a function class to a map from each assigned function to its column; built lazily by
   * getFuncIndex and set to null by fireFuncsChanged so the next lookup rebuilds it.
   */
  private transient Map<Class<? extends ColumnFunc>, Map<ColumnFunc, VirtualColumn>> funcIndex;
  
  private java.util.Map<Class<? extends ColumnFunc>, Map<ColumnFunc,VirtualColumn>> getFuncIndex() {
    if (funcIndex != null) return funcIndex;
    
    funcIndex = new HashMap<>();
    // Keys are exact runtime classes, so a subclass is indexed under its own class; if equal
    // functions sit in two columns, the later column wins.
    for (var column: virtualColumns) {
      for (var func: column.getFuncArray()) {
        var map = funcIndex.get(func.getClass());
        if (map == null) {
          map = new HashMap<>();
          funcIndex.put(func.getClass(), map);
        }
        map.put(func, column);
      }
    }
    return funcIndex;
  }
  
  /**
   * 指定された関数を含むカラムがある場合、trueを返す。
   * @param funcClass 関数クラス（パラメータを含む）
   * @return trueなら指定された関数がある。
   */
  public boolean hasFunc(Class<? extends ColumnFunc> funcClass) {
    // Because it goes through findUniqueColumn, this throws rather than returning true when more
    // than one function of the class is assigned.
    if (findUniqueColumn(funcClass) != null) return true;
    return false;
  }
  
  /**
   * 指定された関数を含むカラムがない場合、trueを返す。
   * @param funcClass
   * @return
   */
  public boolean lacksFunc(Class<? extends ColumnFunc> funcClass) {
    return !hasFunc(funcClass);
  }
  
  private int indexOfColumn(VirtualColumn column) {
    // Compares by identity and scans from the end; returns -1 when the column is absent.
    for (int i = virtualColumns.size() - 1; i >= 0; i--) {
      if (virtualColumns.get(i) == column) return i;
    }
    assert(false);
    return -1;
  }

  private void resetVisibleColumns() {
    // Dropping the cache first forces ensureVisibleColumns to rebuild it from the current display
    // flags and order.
    visibleColumns = null;
    ensureVisibleColumns();
  }
  
  /**
   * displayがtrueのものをリスト。
   */
  private void ensureVisibleColumns() {
    if (visibleColumns != null) return;
    visibleColumns = new ArrayList<>();
    for (var column: virtualColumns) {
      if (column.isDisplay()) visibleColumns.add(column);
    }
  }
  
  /**
   * 全てのカラムを表示する
   */
  public void showAllColumns() {
    ensureVisibleColumns();
    // Nothing to do when every column is already visible, so no layout event is fired.
    if (visibleColumns.size() == virtualColumns.size()) return;
    
    for (var column: virtualColumns) {
      column.display = true;
    }
    resetVisibleColumns();
    fireLayoutChanged();
  }
  
  /**
   * displayをfunclistに完全同期させる
   */
  public void syncDisplayWithFuncs() {
    boolean changed = false;
    for (var column: virtualColumns) {
      // A column ends up displayed exactly when it has at least one function, e.g. a displayed
      // column with an empty list is hidden; one event covers all changes.
      if ((column.funcList.size() > 0) != column.display) {
        column.display = (column.funcList.size() > 0);
        changed = true;
      }
    }
    if (!changed) return;
    resetVisibleColumns();
    fireLayoutChanged();
  }
  
  /**
   * 全てのカラムを非表示にする。
   */
  public void hideAllColumns() {
    ensureVisibleColumns();
    // Nothing to do when no column is visible, so no layout event is fired.
    if (visibleColumns.size() == 0) return;
    
    for (var column: virtualColumns) {
      column.display = false;
    }
    resetVisibleColumns();
    fireLayoutChanged();
  }
  
  /**
   * Columnの定義
   */
  @Persistent
  public class VirtualColumn implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * The column is an inner class, so it reaches the enclosing template's lists and event methods
     * directly.
     */
    private VirtualColumn(ImportTemplate template, int physicalColumn) {
      this.template = template;
      this.physicalColumn = physicalColumn;
    }
    
    /**
     * 物理カラム（ホットテーブルでのカラム）を返す。
     * 0から始まる数値をとる。
     * @return
     */
    public int getPhysicalColumn() { return physicalColumn; }
    /**
     * Fixed at creation; moving the column changes its position in the list but never this index.
     */
    private final int physicalColumn;
    
    /** 表示・非表示は物理カラムとは異なり、仮想カラムに対応するものである。 */
    
    /** 仮想カラムの表示・非表示を設定する。 */
    public void setDisplay(boolean value) { 
      if (display == value) return; 
      display = value; 
      // Rebuilds the visible list so its order and membership follow the new flag before listeners
      // are notified.
      resetVisibleColumns();
      fireLayoutChanged();
    }
    
    /** 仮想カラムの表示・非表示を知る */
    public boolean isDisplay() { return display; }
    private boolean display = true;

    // この仮想カラムに割り当てられた関数を管理する
    private List<ColumnFunc> funcList = new ArrayList<>();

    /**
     * 仮想カラムに関数を追加する。
     * 同じ関数タイプの場合にはカラムはクリアされ新しい関数だけが割り当てされる。
     * @param func
     */
    public void addFunc(ImportContext ctx, ColumnFunc func) {
      if (logger.isTraceEnabled()) logger.trace("VirtualColumn.addFunc "+func.getName(ctx));

      // Guards against a null list, as getFuncArray also does.
      if (funcList == null) funcList = new ArrayList<ColumnFunc>();
      
      // Assigning the same instance again is a no-op and fires no event.
      for (int i = 0; i < funcList.size(); i++) {
        if (funcList.get(i) == func) return;
      }
      
      // Functions can only share a column when neither is in the default group and the first
      // existing one shares a group with the new one; otherwise the column's previous functions
      // are dropped without a separate event.
      if (funcList.size() > 0) {
        if (funcList.get(0).isDefaultGroup() || func.isDefaultGroup()) {
          funcList = new ArrayList<ColumnFunc>();
        } else if (!funcList.get(0).sharesGroup(func)) {
          funcList = new ArrayList<ColumnFunc>();
        }
      }
      
      // 既に関数があれば、それは除去する。
      removeDuplicateFunc(func);
      // removeDuplicateFunc has just removed the first equal function found; if the new function
      // names a generator class, the first function of exactly that class anywhere is removed as
      // well.
      if (func.getGeneratorClass() != null) {
        removeFuncOfClass(func.getGeneratorClass());
      }

      funcList.add(func);
      // The same instance may sit in other columns; it is removed from each so one instance
      // belongs to at most one column, and those columns get no event of their own.
      for (int iCol = getColumnCount() - 1; iCol >= 0; iCol--) {
        var column = getColumn(iCol);

        if (column != this) {
          for (int i = column.funcList.size() - 1; i >=0; i--) {
            if (column.funcList.get(i) == func) {
              column.funcList.remove(i);
              break;
            }
          }
        }
      }

      // fireFuncsChanged also clears funcIndex, so the next lookup sees the new assignment.
      fireFuncsChanged(this, getFuncArray());
    }
    
    public void clearFuncs() {
      // Replaces the list rather than clearing it, and fires with an empty array.
      funcList = new ArrayList<ColumnFunc>();
      fireFuncsChanged(this, new ColumnFunc[] {});
    }
    
    private void removeDuplicateFunc(ColumnFunc columnFunc) {
      // Uses equals, unlike the identity checks in addFunc, and stops after the first match across
      // all columns, this one included.
      for (int iCol = getColumnCount() - 1 ; iCol >= 0; iCol--) {
        var column = getColumn(iCol);
        for (int i = column.funcList.size() - 1; i >= 0 ; i--) {
          if (column.funcList.get(i).equals(columnFunc)) {
            column.funcList.remove(i);
            return;
          }
        }
      }
    }

    private void removeFuncOfClass(Class<? extends ColumnFunc> funcClass) {
      for (int iCol = getColumnCount() - 1; iCol >= 0; iCol--) {
        var column = getColumn(iCol);
        for (int i = column.funcList.size() - 1; i >= 0; i--) {
          // Matches the exact runtime class, not subclasses, and removes only the first match.
          if (column.funcList.get(i).getClass() == funcClass) {
            column.funcList.remove(i);
            return;
          }
        }
      }
    }
    
    /** このカラムに割り当てられたファンクションの配列を返す */
    public ColumnFunc[] getFuncArray() {
      if (funcList == null) return new ColumnFunc[0];
      // Returns a fresh array, so callers and events hold a snapshot.
      return funcList.toArray(new ColumnFunc[0]);
    }
   
    /**
     * このカラムに割り当てられた関数について文字列表現を与える。
     * @return
     */
    public String describeFuncs(ImportContext ctx) {
      StringBuilder s = new StringBuilder();
      for (ColumnFunc func: getFuncArray()) {
        // Names are joined with the Japanese comma, so two functions give two names separated by
        // one comma.
        if (s.length() > 0) s.append("、");
        s.append(func.getName(ctx));
      }
      return s.toString();
    }

    /** 仮想カラムの幅、未設定の場合-1 */
    private int width = -1;
    
    /** 仮想カラムの幅を設定する */
    public void setWidth(int width) { 
      if (logger.isTraceEnabled()) logger.trace("Column.setWidth "+width);
      // No event is fired for width changes, unlike display and order changes.
      this.width = width; 
      
    }
    
    /** 仮想カラムの幅をとる */
    public int getWidth() { return width; }
    
    /** カラムを上へ移動する。カラムの順序が1つ減る（少なくなる）ことを示す */
    public boolean moveUp() {
      // Swaps with the previous column in list order; returns false for the first column, e.g.
      // with order 0 nothing moves.
      var order = indexOfColumn(this);
      if (order <= 0) return false;
      virtualColumns.remove(order);
      virtualColumns.add(order - 1, this);
      resetVisibleColumns();
      fireLayoutChanged();
      return true;
    }
    
    /** カラムを下へ移動する。カラムの順序が1つ増える（多くなる）ことを示す */
    public boolean moveDown() {
      var order = indexOfColumn(this);
      // Returns false for the last column: with 3 columns, order 2 gives 3 - 1 <= 2.
      if (virtualColumns.size() - 1 <= order) return false;
      virtualColumns.remove(order);
      virtualColumns.add(order + 1, this);
      resetVisibleColumns();
      fireLayoutChanged();
      return true;
    }
    
    
    @Override
    public String toString() {
      return "Column display:"+display+", width:"+width+", readDataCol:"+getPhysicalColumn()+", "+funcList;
    }

    public String getColumnLabel() {
      // The label is one-based: physical column 0 is shown as 1.
      return ""+(getPhysicalColumn() + 1);
    }
    
    /**
     * Restored by readObject after deserialization.
     */
    private ImportTemplate template;
  }
  
  /**
   * インポートテンプレートのリスト
   */
  @Persistent
  static public abstract class AList implements Serializable {
    
    private static final long serialVersionUID = 1L;

    public String[] getNames() {
      // Maps each template to its name in list order through the Converter, producing a String
      // array of the same length.
      return new Converter<ImportTemplate, String>(String.class) {
        @Override
        public String convert(ImportTemplate template) {
          return template.getName();
        }
      }.convertArray((ArrayList)list);
    }
    
    private List<ImportTemplate> list = new ArrayList<>();
    
    /** テンプレートを作成。取り込み項目とテンプレートの関連は持たない */
    public ImportTemplate createTemplate(String name) {
      // newTemplate is the subclass hook that picks the concrete type; the name is set before the
      // template joins the list.
      ImportTemplate template = newTemplate();
      template.setName(name);
      list.add(template);
      return template;
    }
    
    protected abstract ImportTemplate newTemplate();

    public ImportTemplate getTemplate(int index) {
      return list.get(index);
    }
    
    public int getCount() {
      return list.size();
    }
    
    public boolean removeAt(int index) {
      // Returns false only if the removed entry was null; an index out of range throws from the
      // list.
      if (list.remove(index) != null) return true;
      return false;
    }
    
    public boolean removeTemplate(ImportTemplate template) {
      // Uses the template's equals and removes only the first match.
      return list.remove(template);
    }
    
    /**
     * Transient, so after deserialization withSaver must be called again before serialize can
     * produce output.
     */
    private transient Serializer saver;
    
    @SuppressWarnings("unchecked")
    public <T extends AList>T withSaver(Serializer<T> saver) {
      this.saver = saver;
      return (T)this;
    }
    
    public String serialize() {
      // Without a saver the returned string is a fixed message, not serialized data.
      if (saver == null) return "セーブできません";
      return saver.serialize(this);
    }
  }

  /**
   * 変更を通知するための汎用イベント。
   */
  public static abstract class ChangeEvent {
    public ImportTemplate template;
    /**
     * Private constructor: only the event classes nested here can create one, and only the
     * template fires them.
     */
    private ChangeEvent(ImportTemplate template) {
      this.template = template;
    }
  }
  
  /**
   * 名前変更イベント
   */
  public static class NameChangedEvent extends ChangeEvent {
    public final String name;
    private NameChangedEvent(ImportTemplate template, String name) {
      super(template);
      this.name = name;
    }
  }
  
  /**
   * カラム付の関数変更イベント
   */
  public static class FuncsChangedEvent extends ChangeEvent {
    public final VirtualColumn column;
    /**
     * Snapshot taken from getFuncArray, or an empty array after clearFuncs.
     */
    public final ColumnFunc[] funcs;
    private FuncsChangedEvent(ImportTemplate template, VirtualColumn column, ColumnFunc[] colFuncs) {
      super(template);
      this.column = column;
      this.funcs = colFuncs;
    }
  }
  
  /**
   * レイアウト変更イベント
   */
  public static class LayoutChangedEvent extends ChangeEvent {
    private LayoutChangedEvent(ImportTemplate template) {
      super(template);
    }
  }

  /**
   * テンプレートリストを文字列化する。
   */
  public interface Serializer<T extends AList> {
    public String serialize(T imports); 
  }

  // 全てのイベントを発行する
  private void fireFuncsChanged(VirtualColumn column, ColumnFunc[] funcs) {
    // Every function change goes through here, so dropping the index here keeps findColumnOf and
    // findUniqueColumn current.
    funcIndex = null;
    fireEvent(new FuncsChangedEvent(this, column, funcs));
  }
  private void fireLayoutChanged() {
    fireEvent(new LayoutChangedEvent(this));
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // defaultReadObject leaves the transient caches and event bus null; they are all rebuilt
    // lazily, so only the column back-references need restoring.
    in.defaultReadObject();
    
    // 読み取り後に template参照を復旧させる
    for (VirtualColumn column: virtualColumns) {
      column.template = this;
    }
  }
  
  /**
   * Created on first registration or event; being transient, listeners registered before
   * serialization are not carried over.
   */
  private transient EventBus eventBus;
  private EventDispatcher getEventBus() {
    if (eventBus == null) eventBus = new EventBus();
    return eventBus;
  }

  public void registerHandler(Class<?> clazz, Object object, String method) {
    getEventBus().addListener(clazz, object, method);
  }
  
  public void unregisterHandler(Class<?> clazz, Object object) {
    getEventBus().removeListener(clazz, object);
  }
  /**
   * イベントを発火する。
   * 呼び出した側でイベントクラスをnewする。
   * @param event
   */
  protected void fireEvent(ChangeEvent event) {
    getEventBus().dispatch(event);
  }
  
}
