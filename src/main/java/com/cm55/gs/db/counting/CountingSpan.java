/*
 * Parses a span definition such as D(6)-D(0), M(1) or Y(1)/M(0) into a year, month or date span
 * that must match the configured SumRange. It also keeps a list of numbered copies of the presets.
 * Setters that change the definition or range clear `displayString`. Every getter calls `parse`,
 * which works only while `displayString` is null, so the result is computed lazily and cached.
 * `interpretElement` turns each dash-separated side into an Integer year, a YearMonth or an EDate.
 * `AList` hands out copies of `PRESETS` and sequential numbers that identify spans.
 */
package com.cm55.gs.db.counting;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.Persistent;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.YearMonth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Persistent
public class CountingSpan implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  private static final Logger LOG = LoggerFactory.getLogger(CountingSpan.class);

  // ---------------------------------------------------------------------------
  // Instance
  // ---------------------------------------------------------------------------

  /**
   * 番号
   */
  public int number;

  /**
   * 集計範囲
   */
  private int sumRange = SumRange.DAY.ordinal();

  /**
   * このSpanのタイトル。
   */
  private String title = "";

  /**
   * 定義文字列
   */
  private String spanString = "";

  // ---------------------------------------------------------------------------
  // Transient
  // ---------------------------------------------------------------------------

  /**
   * 表示文字。
   */
  private transient String displayString;

  /**
   * パースした後のSpan
   */
  private transient Object parsedSpan;

  // ---------------------------------------------------------------------------
  // 構築
  // ---------------------------------------------------------------------------

  @Override
  public Object clone() {
    try {
      // The copy starts with the same cached parse result; a later setter on the copy clears only
      // the copy's own cache.
      CountingSpan cloned = (CountingSpan)super.clone();
      return cloned;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError();
    }
  }

  /**
   * コンストラクタ
   */
  CountingSpan() {

  }

  /**
   * コンストラクタ
   * @param title タイトル
   * @param sumRange 集計範囲
   * @param spanString 文字列による定義
   */
  CountingSpan(String title, SumRange sumRange, String spanString) {
    setTitle(title);
    setRange(sumRange);
    setSpanString(spanString);
  }

  // ---------------------------------------------------------------------------
  // プロパティ
  // ---------------------------------------------------------------------------

  public int getNumber() {
    return number;
  }

  /**
   * 集計範囲を得る。
   * @return 集計範囲
   */
  public SumRange getRange() {
    // sumRange stores the enum ordinal, so the order of SumRange constants defines what stored
    // values mean.
    return SumRange.values()[sumRange];
  }

  /**
   * 集計範囲を設定
   */
  public CountingSpan setRange(SumRange value) {
    sumRange = value.ordinal();
    reset();
    return this;
  }

  /**
   * タイトルを得る
   * @return タイトル
   */
  public String getTitle() {
    return title;
  }

  /**
   * タイトルを設定する
   * @param value タイトル
   */
  public CountingSpan setTitle(String value) {
    title = value;
    return this;
  }

  /**
   * 定義文字列を得る
   */
  public String getSpanString() {
    return spanString;
  }

  /**
   * 定義文字列を設定する
   */
  public CountingSpan setSpanString(String value) {
    spanString = value;
    reset();
    return this;
  }

  /**
   * エラーかどうか
   */
  public boolean isError() {
    // parse sets parsedSpan to null before trying and assigns it only on success, so null is the
    // error signal. An empty definition fails this way, because the element "" has no second
    // character.
    parse();
    if (parsedSpan == null) return true;
    return false;
  }

  /**
   * 表示用文字列。
   */
  public String getDisplayString() {
    parse();
    return displayString;
  }

  /**
   * Returns null when the range is not YEAR or the definition failed to parse; the month and day
   * getters below follow the same rule.
   */
  public IntSpan getYearSpan() {
    parse();
    if (getRange() != SumRange.YEAR) return null;
    return parsedSpan instanceof IntSpan ? (IntSpan)parsedSpan : null;
  }

  /**
   * MonthSpanを得る。
   */
  public MonthSpan getMonthSpan() {
    parse();
    if (getRange() != SumRange.MONTH) return null;
    return parsedSpan instanceof MonthSpan ? (MonthSpan)parsedSpan : null;
  }

  public DateSpan getDaySpan() {
    parse();
    if (getRange() != SumRange.DAY) return null;
    return parsedSpan instanceof DateSpan ? (DateSpan)parsedSpan : null;
  }

  /**
   * Expects a definition that parses without error, since the MONTH and YEAR branches call methods
   * on the span they get. Example: Y(2)-Y(0) in year N yields January 1 of N-2 through December 31
   * of N.
   */
  public DateSpan toDateSpan() {

    switch (getRange()) {
      case DAY: return getDaySpan();
      case MONTH: {
        MonthSpan monthSpan = getMonthSpan();
        return new DateSpan(monthSpan.getStart().getFirstDay(), monthSpan.getEnd().getLastDay());
      }
      case YEAR: {
        IntSpan yearSpan = getYearSpan();
        return new DateSpan(new EDate(yearSpan.getStart(), 1, 1), new EDate(yearSpan.getEnd(), 12, 31));
      }
    }
    assert false;
    return null;
  }

  // ---------------------------------------------------------------------------
  // 設定直後に呼ばれる用
  // ---------------------------------------------------------------------------

  /**
   * parseし直すためにリセットする
   */
  private void reset() {
    // Only displayString is cleared; parse treats a null displayString as not yet parsed and
    // rebuilds parsedSpan. Transient fields are also null after deserialization, which forces the
    // same re-parse.
    displayString = null;
  }

  /**
   * 解釈を行う。結果を各プロパティに設定する。
   * 1つの式を構成するのは
   * D=日、M=月、Y=年
   */
  private void parse() {
    if (displayString != null) return;
    parsedSpan = null;
    try {

      // The -1 limit keeps empty trailing parts, so D(1)- yields two parts and fails on the empty
      // one instead of becoming a one-sided span. More than two parts is a syntax error.
      String[] spanDivided = spanString.toUpperCase().split(DASH, -1);
      switch (spanDivided.length) {
        case 1: case 2: {
          Object[] result = new Object[2];
          for (int index = 0; index < spanDivided.length; index++) result[index] = interpretElement(spanDivided[index]);
          // With a single part the end equals the start, so M(1) means a span of one month.
          if (result[1] == null) result[1] = result[0];

          // interpretElement checks every part against getRange, so both results always have the
          // same type and the casts cannot mix types.
          if (result[0] instanceof Integer) {
            parsedSpan = new IntSpan((Integer)result[0], (Integer)result[1]);
          } else if (result[0] instanceof YearMonth) {
            parsedSpan = new MonthSpan((YearMonth)result[0], (YearMonth)result[1]);
          } else if (result[0] instanceof EDate) {
            parsedSpan = new DateSpan((EDate)result[0], (EDate)result[1]);
          }

          displayString = "" + parsedSpan;
          break;
        }
        default: {
          displayString = "エラー：構文エラーです";
          return;
        }
      }
    } catch (IllegalArgumentException ex) {
      // Any IllegalArgumentException escaping the block is reported as a reversed range. Other
      // exceptions, SpanException included, show their own message. Every path sets displayString,
      // so a failed result is cached as well.
      displayString = "エラー：開始・終了範囲が逆です";
    } catch (Exception ex) {
      displayString = "エラー：" + ex.getMessage();
    }
  }

  private static class SpanException extends RuntimeException {
    private SpanException(String message) {
      super(message);
    }
  }

  private static final char DASH_CHAR = '-';
  private static final String DASH = "-";

  private static final char SLASH_CHAR = '/';
  private static final String SLASH = "/";

  /**
   * 要素を解釈する。D(6)-D(0)のような文字が
   * ハイフンで分解された要素が渡される。要素の値は「日付」「月」「年」のいずれかに
   * しかなりえない。常に、渡された要素はいずれも同じ実装クラスにならねばならない。
   * @param element 各要素
   */
  private Object interpretElement(String element) {
    if (LOG.isTraceEnabled()) LOG.trace("interpretElement["+element+"]");

    // Each slash-separated piece is a letter followed either by (n), meaning n units before today,
    // or by bare digits, meaning an absolute value. The date starts as today, and Y, M and D
    // overwrite its fields in that order.
    String[] elementDivided = element.split(SLASH, -1);
    EDate date = new EDate();
    SumRange proceed = null;
    for (String s: elementDivided) {
      char chars[] = s.toCharArray();
      boolean absolute = false;
      int number;
      try {
        // スラッシュの場合のDのように()が無いものもある。()が無ければ絶対指定
        if (chars[1] == '(') {
          // For D(6) the digits lie between index 2 and the last character, which is dropped. A
          // piece shorter than two characters, or one whose digits do not parse, becomes a syntax
          // error.
          number = Integer.parseInt(new String(chars, 2, chars.length-2-1));
        } else {
          number = Integer.parseInt(new String(chars, 1, chars.length-1));
          absolute=true;
        }
      } catch (Exception ex) {
        throw new SpanException("構文エラーです");
      }
      if (LOG.isTraceEnabled()) LOG.trace(chars[0]+", "+absolute+", "+number);

      // A leading letter other than Y, M or D leaves proceed unchanged, so an element with no Y, M
      // or D piece fails the range check below.
      switch (chars[0]) {
        case 'Y': {
          // 年指定。これが最初でなければだめ
          if (proceed != null) throw new SpanException("項目の順序が違います");
          date = new EDate(resolveYear(absolute, number), date.getMonth(), date.getDay());
          proceed = SumRange.YEAR;
          break;
        }
        case 'M': {
          // 月指定。最初か年指定のあとでなければだめ
          if (proceed != null && proceed != SumRange.YEAR) throw new SpanException("項目の順序が違います");
          date = date.withMonth(resolveMonth(absolute, number));
          proceed = SumRange.MONTH;
          break;
        }
        case 'D': {
          // 日指定。最初か月指定のあとでなければだめ
          if (proceed != null && proceed != SumRange.MONTH) throw new SpanException("項目の順序が違います");
          date = date.withDay(resolveDay(absolute, number));
          proceed = SumRange.DAY;
          break;
        }
      }
    }

    if (LOG.isTraceEnabled()) LOG.trace("date:" +date);
    // proceed is the last unit given, so Y(1)/M(0) is a MONTH element and is accepted only for a
    // MONTH range.
    if (proceed != getRange()) {
      throw new SpanException("範囲種類と設定が一致していません");
    }

    switch (proceed) {
      case DAY: return date;
      case MONTH: return new YearMonth(date);
      case YEAR: return date.getYear();
    }
    assert false;
    return null;

  }

  /**
   * Relative values subtract n from the matching field of today's date with no carry into the
   * larger unit: in month 3, M(1) gives 2.
   */
  private int resolveYear(boolean absolute, int number) {
    if (absolute) return number;
    return new EDate().getYear()-number;
  }

  private int resolveMonth(boolean absolute, int number) {
    if (absolute) return number;
    return new EDate().getMonth()-number;
  }
  private int resolveDay(boolean absolute, int number) {
    if (absolute) return number;
    return new EDate().getDay()-number;
  }

  // ---------------------------------------------------------------------------
  // プリセット定義類
  // ---------------------------------------------------------------------------

  public static CountingSpan[] PRESETS = new CountingSpan[] {
      new CountingSpan("本日までの７日間", SumRange.DAY, "D(6)-D(0)"),
      new CountingSpan("昨日までの７日間", SumRange.DAY, "D(7)-D(1)"),
      new CountingSpan("先月", SumRange.MONTH, "M(1)"),
      new CountingSpan("今月までの六ヶ月", SumRange.MONTH, "M(5)-M(0)"),
      new CountingSpan("先月までの六ヶ月", SumRange.MONTH, "M(6)-M(1)"),
      new CountingSpan("去年の同月", SumRange.MONTH, "Y(1)/M(0)"),
      new CountingSpan("今年", SumRange.YEAR, "Y(0)"),
      new CountingSpan("昨年", SumRange.YEAR, "Y(1)"),
      new CountingSpan("今年までの三年間", SumRange.YEAR, "Y(2)-Y(0)"),
      new CountingSpan("昨年までの三年間", SumRange.YEAR, "Y(3)-Y(1)")
  };



  // ---------------------------------------------------------------------------
  // プリセットを一覧として保持するクラス
  // ---------------------------------------------------------------------------

  @Persistent
  public static class AList implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The next number to hand out. It keeps counting across reload and newSpan: construction
     * numbers the ten presets 1 to 10, and a later reload numbers them 11 to 20.
     */
    private int number = 1;
    private List<CountingSpan> list = new ArrayList<>();

    public AList() {
      reload();
    }

    public void reload() {
      list = new ArrayList<CountingSpan>();
      // Presets are cloned, so setters called on listed spans change only the copies and not the
      // shared PRESETS entries.
      for (CountingSpan preset: PRESETS) list.add((CountingSpan)preset.clone());
      for (CountingSpan span: list) span.number = number++;
    }

    public int count() {
      return list.size();
    }

    public CountingSpan getSpan(int row) {
      return list.get(row);
    }

    /**
     * 現在設定されているすべてのスパンを得る。
     */
    public CountingSpan[] getAllSpans() {
      return list.toArray(new CountingSpan[]{});
    }

    /**
     * 新しく作られたCountingSpanを得る
     */
    public CountingSpan newSpan() {
      // Reserves the next number but does not put the span in the list; that is done by add.
      CountingSpan countingSpan = new CountingSpan();
      countingSpan.number = number++;
      return countingSpan;
    }

    /**
     * CountingSpanを加える。
     * @param span
     */
    public void add(CountingSpan span) {
      // The assert checks that span numbers stay unique in the list, since findByNumber returns
      // the first match.
      assert findByNumber(span.number) == null;
      list.add(span);
    }

    /**
     * CountingSpanを変更する
     * @param row
     * @param span
     */
    public void set(int row, CountingSpan span) {
      CountingSpan prev = list.get(row);
      // A replacement must keep the number of the span it replaces.
      assert prev.number == span.number;
      list.set(row, span);
    }

    public void delete(int row) {
      list.remove(row);
    }

    public CountingSpan findByNumber(int number) {
      int index = indexOfNumber(number);
      if (index < 0) return null;
      return list.get(index);
    }

    /**
     * Linear search by number; returns -1 when absent, which findByNumber maps to null.
     */
    public int indexOfNumber(int number) {
      for (int i = 0; i < list.size(); i++) {
        if (list.get(i).number == number) return i;
      }
      return -1;
    }
  };


}
