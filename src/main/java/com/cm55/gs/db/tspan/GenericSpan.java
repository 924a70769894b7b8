/*
 * Models a range between two comparable values; subclasses turn the values into readable start and
 * end objects on demand and cache them until translated is cleared. The nested array type holds
 * spans sorted by start with touching spans joined, and its merge, comparison and segment code all
 * rely on that order, while its constructors reject overlapping input. The segment type gathers
 * every boundary of several arrays, cuts the range into the pieces between consecutive boundaries,
 * and records for each array which pieces it covers. Subclasses need a public no-argument
 * constructor, because intersection and the segment builder create spans by reflection and then
 * set both values directly.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.Persistent;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * スパンの総称的表現
 * <p>
 * スパンは開始点・終了点の情報をもつ．
 * <ul>
 * <li>閉じた区間:点Aから点Bまで
 * <li>点Aから無限大まで
 * <li>マイナス無限大から点Aまで
 * <li>マイナス無限大から無限大まで
 * </ul>
 * <p>
 * ただしV型の大小関係があればどこまでも分類可能なので、上の4パターンはとりあえずである。
 * <p>
 * また、空の区間も持ちうる。
 * <p>
 * <T> 始点・終点を表現する型、<V> スパンを表現する値の型
 */
@Persistent
public abstract class GenericSpan<T, V extends Comparable<V>> implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;
  
  /**
   * GenericSpanの配列
   */
  @Persistent
  protected static abstract class Array<S extends GenericSpan> implements Serializable, Comparable<Array<S>> {
    
    private static final long serialVersionUID = 1L;

    /**
     * Once sortAndCombine has run, the spans are sorted by start with none overlapping or
     * touching.
     */
    protected S[] spans;

    protected Array() {
      spans = newArray(0);
    }

    /**
     * ひとつだけ含む
     */
    protected Array(S span) {
      spans = newArray(1);
      spans[0] = span;
    }

    /**
     * 複数のSpanが含まれているColleciton
     */
    protected Array(Collection<S> spans) {
      // The array filled by toArray is sorted in place, and the collection itself is not
      // reordered.
      S[] newSpans = spans.toArray(newArray(spans.size()));
      sortAndCombine(newSpans);
    }

    /**
     * 複数のSpanが含まれている
     */
    protected Array(S[] spansSrc) {
      int length = spansSrc.length;
      S[] newSpans = newArray(length);
      // Copied first so that sorting does not reorder the caller's array.
      System.arraycopy(spansSrc, 0, newSpans, 0, length);
      sortAndCombine(newSpans);
    }
    
    protected Array(Array<S>[] arrays) {
      
      // 各配列から配列にSpanをコピー
      int length = 0;
      // All spans of all arrays are pooled, so an overlap between spans of different arrays makes
      // combine throw.
      for (Array<S> array: arrays) {
        length += array.size();
      }
      S[] newSpans = newArray(length);
      int index = 0;
      for (Array<S> array: arrays) {
        System.arraycopy(array.spans, 0, newSpans, index, array.size());
        index += array.size();
      }
      sortAndCombine(newSpans);
    }
    
    @SuppressWarnings("unchecked")
    protected S[] newArray(int size) {
      // Reflection is needed because a generic array of S cannot be created directly; elementClass
      // supplies the runtime type.
      return (S[])java.lang.reflect.Array.newInstance(elementClass(), size);
    }
    
    /**
     * 新たなspans配列を結合して設定する．
     * <ul>
     * <li>ソートする
     * <li>連続するものは結合する
     * </ul>
     */
    private void sortAndCombine(S[] newSpans) {

      // ソートする
      Arrays.sort(newSpans, new Comparator<S>() {
        public int compare(S o1, S o2) {
          // Only starts are compared, and two spans with the same start always overlap, so combine
          // then throws.
          return o1.startValue.compareTo(o2.startValue);
        }
      });

      // 連続するものを結合する
      spans = combine(newSpans);
    }

    /**
     * サブクラスでspansの実型を返す
     */
    protected abstract Class<S> elementClass();

    /**
     * 要素を持たないか
     * 
     * @return 要素を持たない場合にtrue
     */
    public boolean isEmpty() {
      if (size() != 0)
        return false;
      return true;
    }

    /**
     * この配列が含むスパン数
     * 
     * @return スパン数
     */
    public int size() {
      return spans.length;
    }

    /** 指定インデクスのものを返す */
    public S get(int index) {
      return spans[index];
    }

    /**
     * 内蔵spans配列にあるもの全てのコピーを得る
     * 
     * @return スパン配列
     */
    @SuppressWarnings("unchecked")
    public S[] toArray() {
      int length = spans.length;
      S[] newSpans = (S[])java.lang.reflect.Array.newInstance(elementClass(), length);
      System.arraycopy(spans, 0, newSpans, 0, length);
      return newSpans;
    }

    /** spanのArrayListを返す */
    public ArrayList<S> getArrayList() {
      return new ArrayList<S>(Arrays.asList(spans));
    }
    
    /**
     * 他のspansと自らを合成する．そのために連続する要素を結合したり、要素の並びを整理する．
     */
    protected S[] mergeSpans(Array<S> that) {


      if (logger.isTraceEnabled()) {
        logger.trace("merge this ... ");
        for (S s: spans) logger.trace("  " + s);
        logger.trace("      that ... ");
        for (S s: that.spans) logger.trace("  " + s);
      }
      
      // 高速化
      if (this.size() == 0) return that.spans;
      if (that.size() == 0) return this.spans;
      
      /*
       * dateSpansを合成しようとしている
       * this:
       *   A,B,C,D
       * that: 
       *   a, b, c, d
       */
      // マージするスパンを配列として管理
      ArrayList<S> list = new ArrayList<S>();

      S temp = null;
      /*
       * 2つの配列をマージして要素をstartの順に取り出し、連続しているものを合成する。
       */
      int thisIndex = 0;
      int thatIndex = 0;
      while (true) {
        if (logger.isTraceEnabled()) logger.trace("thisIndex:" + thisIndex + ", thatIndex:" + thatIndex);
        boolean extractFromThis = false;
        if (thisIndex < this.spans.length && thatIndex < that.spans.length) {
          // On equal starts the span from that is taken first.
          int c = this.spans[thisIndex].compareStart(that.spans[thatIndex]);
          if (c < 0) extractFromThis = true;
        } else if (thisIndex < this.spans.length) {
          extractFromThis = true;
        } else if (thatIndex < that.spans.length) {
        } else {
          break;
        }
        S next;
        if ( extractFromThis) next = this.spans[thisIndex++];
        else next = that.spans[thatIndex++];
        if (logger.isTraceEnabled()) logger.trace("next:" + next);

        // The first span, and each span starting after the current end, is cloned so that the
        // input spans are never altered.
        if (temp == null) {
          if (logger.isTraceEnabled()) logger.trace("make current");
          temp = (S)next.clone();
          list.add(temp);
          continue;
        } else if (temp.endValue.compareTo(next.startValue) < 0) {
          if (logger.isTraceEnabled()) logger.trace("discontinuous");
          temp = (S)next.clone();
          list.add(temp);
          continue;
        }
        if (logger.isTraceEnabled()) logger.trace("continuous");
        // Example: current 0 to 10 with next 5 to 20 becomes 0 to 20, while next 3 to 8 leaves it
        // at 0 to 10. Clearing translated makes the cached end be rebuilt.
        if (temp.endValue.compareTo(next.endValue) < 0) { 
          temp.endValue = next.endValue;
          temp.translated = false;
        }
      }

      @SuppressWarnings("unchecked") S[] result = list.toArray(newArray(list.size()));
      if (logger.isTraceEnabled()) {
        logger.trace("merged result ...");
        for (S s: result) logger.trace("  " + s);
      }
      checkOrder(result);
      return result;
    }

    /**
     * 開始順に並んだspansのうち連続するものを結合した配列を返す．重なりがあれば例外とする
     */
    @SuppressWarnings("unchecked")
    private S[] combine(S[] spans) {
      if (logger.isTraceEnabled()) {
        logger.trace("combine ... ");
        for (S s: spans) logger.trace("  combining " + s);
      }
      if (spans.length == 0)
        return (S[])java.lang.reflect.Array.newInstance(elementClass(), 0);

      ArrayList<S> list = new ArrayList<S>();
      // Spans are cloned before their end is widened, so the caller's spans stay unchanged.
      S prev = (S)spans[0].clone();
      list.add(prev);

      for (int i = 1; i < spans.length; i++) {
        S span = spans[i];

        // An overlap, where the previous end passes the next start, is rejected with
        // IllegalArgumentException.
        if (prev.endValue.compareTo(span.startValue) > 0) {
          throw new IllegalArgumentException();
        }

        // 連続する時
        if (prev.endValue.equals(span.startValue)) {
          prev.endValue = span.endValue;
          prev.translated = false;
          continue;
        }

        prev = (S)span.clone();
        list.add(prev);
      }
      S[] result = list.toArray(newArray(list.size()));
      if (logger.isTraceEnabled()) {
        for (S s: result) logger.trace("combined " + s);
      }
      checkOrder(result);
      return result;
    }
    
    private void checkOrder(S[] temp) {
      // The checks run only when assertions are enabled; on failure every span is printed to
      // standard error before the error is rethrown.
      if (temp.length <= 1) return;
      try {
        for (int i = 0 ; i < temp.length - 1; i++) {
          assert !temp[0+i].isEmpty();
          assert !temp[1+i].isEmpty();
          assert temp[0+i].endValue.compareTo(temp[1+i].startValue) <= 0;
        }
      } catch (AssertionError e) {
        for (S span: temp) {
          System.err.println("ERR:" + span);
        }
        throw e;
      }
    }
    
    public int hashCode() {
      int c = 0;
      // Summing makes the hash independent of order, and arrays that are equal span by span still
      // get equal hashes.
      for (S span: spans) c += span.hashCode();
      return c;
    }

    @SuppressWarnings("unchecked")
    public boolean equals(Object that0) {
      // Any array subtype matches here; spans are compared in order, and each pair must also share
      // a runtime class.
      if (!(that0 instanceof Array)) return false;
      Array that = (Array)that0;
      if (this.spans.length != that.spans.length) return false;
      for (int i = 0; i < this.spans.length; i++) {
        GenericSpan thisSpan = this.spans[i];
        GenericSpan thatSpan = that.spans[i];        
        if (!thisSpan.equals(thatSpan)) {
          return false;          
        }
      }
      return true;
    }

    /**
     * iterableを得る．for のin等で使える
     */
    public Iterable<S> iterable() {
      return new SpanArrayIterable(this);
    }

    /**
     * 先頭スパンの開始位置で比較する．空の配列が小さい
     */
    public int compareTo(Array<S> that) {
      // Empty arrays come first; otherwise only the starts of the first spans decide.
      if (this.spans.length == 0 && that.spans.length == 0) return 0;
      else if (this.spans.length == 0) return -1;
      else if (that.spans.length == 0) return 1;
      else {
        return this.spans[0].compareStart(that.spans[0]);
      }
    }

    /**
     * 文字列形式を得る
     * 
     * @return 全スパンの文字列形式
     */
    public String toString() {
      StringBuilder s = new StringBuilder();
      for (S eachSpan: spans) {
        s.append(eachSpan.toString() + " ");
      }
      return s.toString();
    }    
  }
  
  /**
   * このオブジェクトの始点
   */
  protected V startValue;

  /**
   * このオブジェクトの終点
   */
  protected V endValue;

  /**
   * トランスレートしたかどうか
   */
  protected transient boolean translated;

  /**
   * 始点
   */
  protected transient T startTime;

  /**
   * 終点
   */
  protected transient T endTime;

  /**
   * 日付・時刻などをトランスレートする
   */
  protected abstract void translate();
  
  /**
   * @param startValue 開始
   * @param endValue 終了
   */
  protected GenericSpan(V startValue, V endValue) {
    // The start must be strictly below the end, so a zero-length span cannot be built here; empty
    // spans arise only where values are set directly, as in intersection.
    if (startValue.compareTo(endValue) >= 0) {
      System.err.println(startValue + "," + endValue);
      throw new IllegalArgumentException();
    }
    this.startValue = startValue;
    this.endValue = endValue;
  }

  /**
   * 始点を取得
   */
  public T getStart() {
    // translate fills both cached ends at once, so getEnd after getStart reuses them; the fields
    // are transient, so after deserialization translated is false and they are rebuilt.
    if (!translated) {
      translate();
      translated = true;
    }
    return startTime;
  }

  /**
   * 終点を取得
   */
  public T getEnd() {
    if (!translated) {
      translate();
      translated = true;
    }
    return endTime;
  }

  /**
   * このオブジェクトが概念的に空の区間かどうか
   * 
   * @return スパン始点と終点が同等か始点>終点の場合にtrue
   */
  public boolean isEmpty() {
    if (startValue.compareTo(endValue) >= 0)
      return true;
    return false;
  }

  /**
   * オブジェクトがvalidか。すなわち、始点=<終点」か
   */
  public boolean isValid() {
    // A span with equal ends is valid yet empty.
    if (startValue.compareTo(endValue) <= 0)
      return true;
    return false;
  }

  /**
   * 閉じた区間かどうか
   * 
   * @return 閉じた区間。即ちスパンの始点も終点も与えられている場合にtrue
   */
  public boolean isClosed() {
    // Relies on translate leaving an unbounded side as null.
    if (getStart() != null && getEnd() != null)
      return true;
    return false;
  }

  /**
   * 開いた区間かどうか
   * 
   * @return 開いた区間
   */
  public boolean isOpen() {
    if (getStart() == null && getEnd() == null)
      return true;
    return false;
  }

  /**
   * この区間が引数で与えられた区間を包含しているかを判定する。
   * 境界もこれに含める。
   */
  public boolean contains(GenericSpan<T, V> that) {
    // Both bounds are inclusive: 0 to 10 contains both 0 to 10 and 2 to 10.
    boolean result =  (this.startValue.compareTo(that.startValue) <= 0) && (that.endValue.compareTo(this.endValue) <= 0);
    if (logger.isTraceEnabled()) logger.trace(this + " contains " + that + " " + result);
    return result;
  }

  /**
   * 与えられたスパン全部の始点・終点で区切った区間を作り、
   * その区間と一致しないスパンがひとつでもあるかを判定する。
   */
  public boolean hasGap(GenericSpan<T, V>[] spans) {

    // 与えられたスパンの配列の、すべての区間の始点と終点を集める
    Set<V> pointSet = new HashSet<V>();
    // Builds elementary intervals between consecutive distinct boundaries and reports a gap when
    // any span is not exactly one of them.
    for (GenericSpan<T, V> span: spans) {
      pointSet.add(span.startValue);
      pointSet.add(span.endValue);
    }
    
    // それを配列にしソートする
    Comparable[] points = pointSet.toArray(new Comparable[0]);
    Arrays.sort(points);
    
    // ソートされた順の一覧から、テーブルxを生成する
    // tableX:   始点-->終点
    Map<V, V> startEndPointMap = new HashMap<V, V>();
    for (int i = 0; i < points.length - 1; i++) {
      // Example: spans 0 to 10 and 5 to 15 give points 0, 5, 10 and 15, so 0 maps to 5; the first
      // span ends at 10, not 5, so the result is true.
      startEndPointMap.put((V)points[0 + i], (V)points[1 + i]);
    }

    // 各スパンが、テーブルに存在する区間と完全に一致する必要あり
    for (GenericSpan<T, V> span: spans) {

      // startによりendを得
      V end = startEndPointMap.get(span.startValue);
      if (end == null) {
        return true;
      }
      if (span.endValue.compareTo(end) != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * 指定された区間と重複部分があるかを返す。
   */
  public boolean intersects(GenericSpan<T, V> span) {
    return !intersection(span).isEmpty();
  }

  /**
   * 指定されたスパンとの共通部分を得る
   */
  public GenericSpan<T, V> intersection(GenericSpan<T, V> that) {
    try {
      // The values set by the no-argument constructor are overwritten at once, and any reflective
      // failure becomes InternalError.
      @SuppressWarnings("unchecked") GenericSpan<T, V> result = getClass().newInstance();
      result.startValue = max(this.startValue, that.startValue);
      // Nothing checks the order afterwards, so disjoint inputs give a span that isEmpty reports
      // as empty, e.g. 0 to 5 with 8 to 10 gives 8 to 5.
      result.endValue = min(this.endValue, that.endValue);
      return result;
    } catch (Exception e) {
      throw new InternalError();
    }
  }

  protected V min(V v1, V v2) {
    // On a tie the first argument is returned.
    if (v1.compareTo(v2) <= 0) return v1;
    return v2;
  }
  
  protected V max(V v1, V v2) {
    if (v1.compareTo(v2) >= 0) return v1;
    return v2;
  }

  /**
   * スパンがどのような形式かで、文字列表記が変わる。
   * 始点・終点が共にある時：A～B
   * Aのみ存在するとき：Aから
   * Bのみ存在するとき：Bまで
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    T start = getStart();
    T end = getEnd();
    String result;
    if (start != null && end != null) {
      // When the translated ends are equal, only one value is printed.
      if (start.equals(end)) {
        result = start + "";
      } else {
        result = start + "～" + end;
      }
    } else if (start != null) {
      result = start + "から";
    } else if (end != null) {
      result = end + "まで";
    } else {
      result = "";
    }
    return result;
  }

  public Object clone() {
    try {
      // The copy is shallow: values and cached ends are shared, and the translated flag is copied
      // with them.
      return super.clone();
    } catch (Exception e) {
      throw new InternalError();
    }
  }

  public int hashCode() {
    return startValue.hashCode() + endValue.hashCode();
  }

  public boolean equals(Object o) {
    // Spans of different subclasses are never equal, and the cached translated ends are ignored.
    if (o == null || this.getClass() != o.getClass()) return false;
    GenericSpan that = (GenericSpan)o;
    if (!this.startValue.equals(that.startValue) || !this.endValue.equals(that.endValue)) return false;
    return true;
  }
  
  /**
   * 単純に、自らの開始位置とその他の開始位置との大小のみを比較する
   */
  public int compareStart(GenericSpan<T, V> that) {
    return this.startValue.compareTo(that.startValue);
  }
  
  /**
   * 複数のArrayのすべてのスパンの始点・終点で区切ったセグメントを生成し、
   * 各Arrayがどのセグメントを含むかをBitSetで保持する
   * 
   * <pre>
   * 入力の例
   * array1 c---------d            
   * array2   a---------b         
   * array3         e-----------f  
   * </pre>
   */
  public static abstract class SpanSegments<S extends Array<R>, R extends GenericSpan<T, V>, T, V extends Comparable<V>> {

    protected S[] sourceArrays;
    /**
     * The elementary pieces in increasing order, each running from one boundary to the next.
     */
    protected R[] segments;
    /**
     * One bit set for each input array, in input order; bit j is set when that array covers
     * segment j.
     */
    protected BitSet[] segmentBits;

    protected SpanSegments(Class<R> spanClass, Class<V> vClass, S[] arrays) {

      // 空の入力
      if (arrays.length == 0) {
        segments = (R[])java.lang.reflect.Array.newInstance(spanClass, 0);
        segmentBits = new BitSet[0];
        return;
      }

      // 各配列の、すべてのスパンの始点と終点を集める
      HashSet<V> pointSet = new HashSet<V>();
      for (GenericSpan.Array<R> array: arrays) {
        for (R span: array.spans) {
          pointSet.add(span.startValue);
          pointSet.add(span.endValue);
        }
      }

      // vClass supplies the runtime array type, so the points can be sorted as V.
      V[] points = pointSet.toArray((V[])java.lang.reflect.Array.newInstance(vClass, pointSet.size()));
      pointSet = null;
      Arrays.sort(points);
      // Fewer than two distinct points give no segments.
      segments = (R[])java.lang.reflect.Array.newInstance(spanClass, Math.max(points.length - 1, 0));
      for (int i = 0; i < segments.length; i++) {
        R segment;
        try {
          segment = spanClass.newInstance();
        } catch (Exception e) {
          throw new InternalError();
        }
        segment.startValue = points[0 + i];
        segment.endValue = points[1 + i];
        segments[i] = segment;
      }
      
      segmentBits = new BitSet[arrays.length];
      // すべての項目の持つスパンに対して、
      for (int i = 0; i < arrays.length; i++) {
        S array = arrays[i];

        // すべてのセグメントをcheckする
        // すべての連続部分データは小さい順であるぞい
        BitSet result = new BitSet(segments.length);
        int targetIndex = 0;
        if (array.spans.length == 0) {
          segmentBits[i] = result;
          continue;
        }
        // Walks the array's sorted spans and the sorted segments together, moving to the next span
        // only when the current one ends at or before the segment start, so each list is passed
        // through once.
        R target = array.spans[targetIndex++];
        SEG:
        for (int j = 0; j < segments.length; j++) {
          R segment = segments[j];
          do {
            int c = target.endValue.compareTo(segment.startValue);
            if (c <= 0) {
              // Once the array has no spans left, no later segment can be covered, so the segment
              // loop stops.
              if (targetIndex >= array.spans.length) break SEG;
              target = array.spans[targetIndex++];
              continue;
            }
            
            // target.end > segment.start
            if (target.contains(segment)) {
              result.set(j);
            }
            break;
          } while (true);
        }
        segmentBits[i] = result;
      }
    }

    /**
     * このセグメントの中の一つの枠に着目した時、その値が所属するマージ時のインデックスを取得する
     * 
     * @return 見つからない場合は-1
     */
    public int indexOf(V value) {
      // Because segments share boundaries, a value below a start can only be caught at the first
      // segment; a value on a shared boundary returns the earlier segment since ends are
      // inclusive, e.g. 5 with 0 to 5 and 5 to 10 gives 0.
      for (int i = 0; i < segments.length; i++) {
        R span = segments[i];
        V start = span.startValue;
        V end = span.endValue;
        
        if (value.compareTo(start) < 0) return -1;
        if (value.compareTo(end) <= 0) return i;
      }
      return -1;
    }
    
    /** セグメントを取得 */
    public R getSegment(int index) {
      return segments[index];
    }
    
    /** セグメント数を取得 */
    public int size() {
      return segments.length;
    }

    /**
     * あるインデクスの配列が含むセグメントをビットで表したセットを返す．
     */
    public BitSet getSegmentBits(int segIndex) {
      // The index selects an input array by its position, not a segment.
      return segmentBits[segIndex];
    }   
  }
  
  private static final Logger logger = LoggerFactory.getLogger(GenericSpan.class);
}
