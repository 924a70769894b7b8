/*
 * Base for one display column: it holds a title and width, bulk-loads one value per record id,
 * formats values as text and builds id comparators for sorting. The owner link, set by
 * VarColArray, is the only path to the session, so a column must sit in an array that has a
 * session before it loads. Static helpers turn a list of group names and annotated column classes
 * into a selectable tree, and instantiate columns by class.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.util.ArrayUtil;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 表示列の抽象クラス。レコードから値を取得する。
 *
 */
@Persistent
public abstract class VarColumn<R extends Record, T> implements Serializable, Cloneable {

  private static final Logger LOG = LoggerFactory.getLogger(VarColumn.class);

  private static final long serialVersionUID = 1L;

  protected String title = "無題";

  protected int width = 80;

  /**
   * この値はトランジエントとなっているが、実際には、自動的に設定される。
   */
  protected transient VarColArray owner;

  /**
   * 複製する
   */
  public Object clone() {
    try {
      @SuppressWarnings("unchecked")
      var result = (VarColumn<R, T>) super.clone();
      // The copy starts detached, so VarColArray.add, which asserts a null owner, accepts it.
      // Fields are copied shallowly by Object.clone.
      result.owner = null;
      return result;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  /**
   * タイトルを返す
   */
  public String getTitle() {
    return title;
  }

  /**
   * タイトルを設定する
   */
  public void setTitle(String s) {
    this.title = s;
  }

  /**
   * 注釈から表示上の名前を得る。
   */
  public String getAnnotatedName(VarColContext ctx) {

    // アノテーションから得る。
    var i = getClass().getAnnotation(ColumnInfo.class);
    // The runtime class must carry ColumnInfo, otherwise i is null and this throws
    // NullPointerException. ctx is not read here.
    return i.name();
  }

  /**
   * 注釈から説明を得る。
   */
  public String getDescription() {
    // アノテーションから得る。
    var i = getClass().getAnnotation(ColumnInfo.class);
    return i.description();
  }

  /**
   * 幅を得る。
   */
  public int getWidth() {
    return width;
  }

  /**
   * 幅を設定する。
   */
  public void setWidth(int value) {
    this.width = value;
  }

  /**
   * 表示位置を得る。デフォルトは左詰めだが、オーバライドすれば任意の表示が可能。
   */
  public Alignment getAlignment() {
    return Alignment.LEFT;
  }

  /**
   * セッションを得る。
   */
  protected Session getSession() {
    if (LOG.isTraceEnabled() && owner.session == null) {
      LOG.trace(owner + "");
    }
    // The column must be in an array, and that array must have a session.
    assert owner != null;
    assert owner.session != null;
    return owner.session;
  }

  /**
   * このColumn対象レコードのClassを得る。
   */
  protected abstract Class<R> getRecordClass();

  /**
   * データローダ。
   * 
   * @param ids 指定IDの群について、このカラムのデータをロードする
   * @return 指定IDに対するデータをマッピングしたMap
   */
  protected Map<Long, T> loadValues(ProgressInfo progRoot, Set<Long> ids) {
    if (progRoot == null) progRoot = new ProgressInfo();

    // Progress is split in two: one unit for fetching the records, then one unit per record while
    // extracting.
    var progArray = progRoot.addChild(null, 2);

    // レコード群を読み出す
    var map = new HashMap<Long, T>(ids.size());
    @SuppressWarnings("unchecked")
    var store = (Store<R>) getSession().getRelated(getRecordClass());
    var recs = store.getRecordsByIds(progArray.addChild(null, 1), ids);

    // レコード群からデータを抽出してマップに格納
    var progCounter = progArray.addChild(null, recs.length);
    for (var rec: recs) {
      progCounter.inc();
      // Values are keyed by the record's f_id, so ids with no record are absent from the map.
      map.put(rec.f_id, getValue(rec));
    }
    progRoot.done();
    return map;
  }

  /**
   * 値から文字列表現を得る。
   */
  protected String valueToString(T c) {
    if (c == null) return "";
    if (c instanceof String) return (String) c;
    return c.toString();
  }

  /**
   * 出力用の値に変換する。デフォルトではそのまま返す。
   */
  protected Object toExportValue(T c) {
    return c;
  }

  /**
   * レコードからデータを得る。
   */
  protected T getValue(R rec) {
    // Reached only when a subclass relies on the default loadValues without overriding this
    // method; with assertions enabled it fails at once.
    assert (false);
    return null;
  }

  /**
   * このデータcolumnに関連するレコードクラス配列を得る
   */
  protected abstract Set<Class<? extends Record>> getRecordClasses();

  /**
   * キャッシュをクリアする。
   */
  protected void clearCache() {

  }

  /**
   * IDを比較するコンパレータを得る。
   * 
   * @param progRoot 親進捗
   */
  public final Comparator<Long> comparatorFor(ProgressInfo progRoot, Long[] ids) {
    // Converts the array to a set, so duplicate ids are loaded once.
    return createComparator(progRoot, ArrayUtil.toSet(ids));
  }

  /**
   * idに対する値をロードして、それに基づいたComparatorを生成する。
   */
  public Comparator<Long> createComparator(ProgressInfo progRoot, Set<Long> ids) {

    // IDからデータへのマップ
    final var valueMap = loadValues(progRoot, ids);

    return new Comparator<Long>() {

      public int compare(Long a, Long b) {

        var aValue = valueMap.get(a);
        var bValue = valueMap.get(b);
        // Nulls sort first: comparing a null-valued id with one holding 5 returns -1. Non-null
        // values must be Comparable with each other.
        if (aValue == null && bValue == null) return 0;
        if (aValue == null) return -1;
        if (bValue == null) return 1;
        @SuppressWarnings("unchecked")
        var comparable = (Comparable<T>) aValue;
        return comparable.compareTo(bValue);

      }

    };
  }

  /**
   * 値を合計できる列であるか。デフォルトではできない。
   */
  public boolean isSummable() {
    return false;
  }

  /**
   * 降順ソートであるかどうかを得る。
   */
  public boolean isDescending() {
    // When true, VarColumnBase.sortIds negates this column's comparison results.
    return false;
  }

  /**
   * Lets one annotated class expand into several columns, named through ColumnInfo.generator.
   */
  public static abstract class ColumnGenerator<T extends VarColumn<?, ?>> {

    public abstract T[] generate(VarColContext ctx);

  }

  /**
   * VarColumn配列をTreeに変換する。
   */
  public static ColumnSet createColumnSet(VarColContext ctx, Object[] dataArray) {

    var root = new TreeNodeWrapper("ルート");

    TreeNodeWrapper subRoot = null;

    for (var data: dataArray) {
      // Entries are read in order. A String opens a group under the root, null ends the group so
      // that later columns go to the root, and a Class adds its columns. Example: {"A", X.class,
      // null, Y.class} puts X under A and Y under the root.
      if (data == null) {
        subRoot = null;
      } else if (data instanceof String) {
        // Column群用ルート
        subRoot = new TreeNodeWrapper((String) data);
        root.addChild(subRoot);
      } else {
        assert (data instanceof Class);

        try {
          // クラスを得る
          @SuppressWarnings("unchecked")
          var clazz = (Class<? extends VarColumn<?, ?>>) data;

          // その注釈を得る
          var typeInfo = clazz.getAnnotation(ColumnInfo.class);

          VarColumn<?, ?>[] columns;

          // もし生成器が指定されていないなら、インスタンスを作成して自分を返す
          if (typeInfo.generator() == ColumnGenerator.class) {
            columns = new VarColumn<?, ?>[] {clazz.newInstance()};
          } else {
            // 指定されているなら、それに作成させる
            @SuppressWarnings("unchecked")
            var generator = (ColumnGenerator<VarColumn<?, ?>>) typeInfo.generator().newInstance();
            columns = generator.generate(ctx);
          }

          // 　全て登録する
          for (var column: columns) {
            var etn = new TreeNodeWrapper(column);
            if (subRoot == null) {
              root.addChild(etn);
            } else {
              subRoot.addChild(etn);
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          throw new RuntimeException(ex);
        }
      }
    }
    return new ColumnSet(root) {

      // Only column nodes are selectable; group nodes serve as headings.
      public boolean accept(Object o) {
        return o instanceof VarColumn<?, ?>;
      }

      public String label(Object o) {
        if (o instanceof VarColumn<?, ?>) {
          var c = (VarColumn<?, ?>) o;
          return c.getAnnotatedName(ctx);
        }
        return o.toString();
      }

    };
  }

  /**
   * VarColumn型の配列を得る。 引数無しのコンストラクタがあることが前提。
   */
  public static VarColumn<?, ?>[] createColumns(Class<VarColumn<?, ?>>[] columnClasses) {
    @SuppressWarnings("unchecked")
    var elementClass = (Class<VarColumn<?, ?>>) (Class<?>) VarColumn.class;
    return new Converter<Class<VarColumn<?, ?>>, VarColumn<?, ?>>(elementClass) {

      @SuppressWarnings("unchecked")
      @Override
      public VarColumn<?, ?> convert(Class<VarColumn<?, ?>> columnClass) {
        try {
          return columnClass.newInstance();
        } catch (Exception ex) {
          // Each class needs an accessible no-arg constructor; any failure ends in InternalError.
          throw new InternalError();
        }
      }

    }.toTypedArray(columnClasses);
  }


}
