/*
 * Stores a time range as two second counts, each being a timestamp's day number times 86400 plus
 * its second of day, and turns them back into ETimestamp values only when translate is called.
 * Value 0 and Long.MAX_VALUE mark an unbounded start and end, so a null timestamp maps to them and
 * reads back as null. Constructors cover single days, date spans, and a date with times. Clamping
 * and intersection build new spans by cloning or through the generic intersection, while the
 * nested types keep spans sorted and joined and split several arrays at every boundary.
 */
package com.cm55.gs.db.tspan;

import com.cm55.util.Persistent;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日付・時刻を一括して表現したスパン．
 * 時分秒までの指定が可能．
 * マイナスの時刻は無いと仮定
 */
@Persistent
public class DateTimeSpan extends GenericSpan<ETimestamp, Long> {

  private static final long serialVersionUID = 6356512347285238685L;

  /** ロガー */
  private static final Log log = LogFactory.getLog(DateTimeSpan.class);

  /** 1日の秒数 */
  private static final long secondsPerDay = 86400;

  /** 最小開始 */
  private static final long minStart = 0;

  /** 最大終端 */
  private static final long maxEnd = Long.MAX_VALUE;

  /**
   * デフォルトコンストラクタ:開いた区間
   */
  public DateTimeSpan() {
    // Both bounds are the markers, so getStart and getEnd both return null and isOpen reports
    // true.
    super(minStart, maxEnd);
  }

  /**
   * 日付・時間のスパンを秒で指定して生成
   */
  public DateTimeSpan(long start, long end) {
    super(start, end);
  }

  /**
   * 日付・時間のスパンを指定して生成
   */
  public DateTimeSpan(DateTimeSpan span) {
    super(span.startValue, span.endValue);
  }

  /**
   * timestamp による構築
   */
  public DateTimeSpan(ETimestamp start, ETimestamp end) {
    // A null bound becomes the matching marker; the superclass still throws unless the start is
    // strictly before the end.
    super(
      (start==null ? minStart : toSeconds(start)), 
      (end==null ? maxEnd : toSeconds(end))
      );
  }

  /**
   * 時間を指定しない場合(その日の0:00:00 ～ 翌日0:00:00)
   */
  public DateTimeSpan(EDate date) {
    // The end is the next day's midnight, so one date covers exactly 86400 seconds.
    super(
      toSeconds(new ETimestamp(date)),
      toSeconds(new ETimestamp(date.plusDays(1))));
  }
  
  /**
   * 日付スパンを指定
   */
  public DateTimeSpan(DateSpan dateSpan) {
    // The end date is moved forward one day so the last date of the span is covered up to the
    // following midnight.
    super(        
        toSeconds(new ETimestamp(dateSpan.getStart())),
        toSeconds(new ETimestamp(dateSpan.getEnd().plusDays(1))));
  }

  /**
   * 日付と時刻スパンで指定
   */
  public DateTimeSpan(EDate date, TimeSpan timeSpan) {
    this(date, timeSpan.getStart(), timeSpan.getEnd());
  }

  /**
   * 時間を指定する場合．nullの時刻はその日の始まり・翌日の始まりとする
   */
  public DateTimeSpan(EDate date, ETime start, ETime end) {
    super(startSeconds(date, start), endSeconds(date, end));
  }

  private static long startSeconds(EDate date, ETime start) {
    // A null start time means midnight of the given date.
    if (start == null) return toSeconds(new ETimestamp(date));
    return toSeconds(new ETimestamp(date, start));
  }

  private static long endSeconds(EDate date, ETime end) {
    // A null end time means the next day's midnight, not midnight of the same date.
    if (end == null) return toSeconds(new ETimestamp(date.plusDays(1)));
    return toSeconds(new ETimestamp(date, end));
  }

  private static long toSeconds(ETimestamp timestamp) {
    // Example: day number 2 with 3600 seconds gives 2*86400+3600 = 176400; translate reverses this
    // by dividing by 86400 and taking the remainder.
    return timestamp.getDate().toEpochDay() * secondsPerDay + timestamp.getTime().getSeconds();
  }

  @Override
  protected void translate() {
    // Marker bounds are not converted, so on a new span an unbounded side stays null; a stored 0
    // counts as unbounded too.
    if (startValue != minStart) {
      startTime = new ETimestamp(new EDate((int)(startValue / secondsPerDay)), new ETime((int)(startValue % secondsPerDay)));
    }
    if (endValue != maxEnd) {
      endTime = new ETimestamp(new EDate((int)(endValue / secondsPerDay)), new ETime((int)(endValue % secondsPerDay)));
    }
  }
  
  /**
   * 始点較正版
   */
  public DateTimeSpan clampStart(ETimestamp limit) {
    // Works on a clone so this span is unchanged; the start only moves later, e.g. start 100 with
    // limit 150 gives 150, and nothing stops it passing the end, which leaves an empty span.
    long limitValue = toSeconds(limit);
    DateTimeSpan cloned = clone();
    cloned.startValue = Math.max(cloned.startValue, limitValue);
    return cloned;
  }
  
  /**
   * 終点較正版
   */
  public DateTimeSpan clampEnd(ETimestamp limit) {
    // Mirror of clampStart: the end only moves earlier, taking the smaller of the two values.
    long limitValue = toSeconds(limit);
    DateTimeSpan cloned = clone();
    cloned.endValue = Math.min(cloned.endValue, limitValue);
    return cloned;
  }
  
  /**
   * 未実装．常にnullを返す
   */
  public DateTimeSpan[] toArray() {
    return null;
  }

  /**
   * @see java.lang.Object#clone()
   */
  public DateTimeSpan clone() {
    return (DateTimeSpan) super.clone();
  }

  /**
   * 文字列形式を取得
   */
  public String toString() {
    return String.valueOf(getStart()) + "～" + String.valueOf(getEnd());
  }

  /** 単日DateSpanにより共通部分を得る */
  public DateTimeSpan intersectDate(EDate limit) {
    return intersectDateSpan(new DateSpan(limit));
  }

  public DateTimeSpan intersectDateSpan(DateSpan limit) {
    return intersect(new DateTimeSpan(limit));
  }

  /** DateTimeSpanにより共通部分を得る */
  public DateTimeSpan intersect(DateTimeSpan limit) {
    // The superclass creates the result with getClass().newInstance, so it is a DateTimeSpan and
    // may be empty.
    return (DateTimeSpan) intersection(limit);
  }

  /**
   * 日付時刻スパンの配列
   */
  public static class DateTimeSpanArray extends Array<DateTimeSpan> {
    private static final long serialVersionUID = 1L;
    @Override
    protected Class<DateTimeSpan> elementClass() {
      return DateTimeSpan.class;
    }

    public DateTimeSpanArray() {}

    /** ひとつだけ含む */
    public DateTimeSpanArray(DateTimeSpan span) {
      super(span);
    }

    /** 複数含む */
    public DateTimeSpanArray(DateTimeSpan[] spans) {
      super(spans);
    }

    /**
     * コレクションを含む
     */
    public DateTimeSpanArray(Collection<DateTimeSpan> c) {
      super(c);
    }

    /**
     * 
     * @param date 何年何月何日
     * @param timeSpanArray 日付でいえば時刻のみ
     */
    public DateTimeSpanArray(final EDate date, final TimeSpan.Array timeSpanArray) {
      // An anonymous helper computes the spans inside the super call, which must come first in a
      // constructor; a null or empty time array yields the whole day as one span.
      super(new Object() {
        DateTimeSpan[] buildSpans() {
          if (timeSpanArray == null || timeSpanArray.size() == 0) return new DateTimeSpan[]{new DateTimeSpan(date)};
          else {
            DateTimeSpan[] spans = new DateTimeSpan[timeSpanArray.size()];
            for (int i = 0 ; i < timeSpanArray.size(); i++) {
              // Each time span is placed on the same date; the array constructor then sorts and
              // joins them and throws if any overlap.
              spans[i] = new DateTimeSpan(date, timeSpanArray.get(i));
            }
            return spans;
          }
        }
      }.buildSpans());
    }

    /**
     * スパンの配列を含む
     */
    public DateTimeSpanArray(DateTimeSpanArray[] arrays) {
      super(arrays);
    }

    /** この配列を単日DateSpanによる共通部分を得る */
    public DateTimeSpanArray intersectDate(EDate limit) {
      return intersectDateSpan(new DateSpan(limit));
    }

    /** この配列を単日or複数日DateSpanによる共通部分を得る */
    public DateTimeSpanArray intersectDateSpan(DateSpan limit) {
      return intersect(new DateTimeSpan(limit));
    }

    /** この配列をDateTimeSpanとの共通部分を得る */
    public DateTimeSpanArray intersect(DateTimeSpan limit) {
      List<DateTimeSpan> result = new ArrayList<DateTimeSpan>();
      // Empty intersections are dropped, and the collection constructor sorts and joins the rest.
      for (DateTimeSpan span: spans) {
        DateTimeSpan intersect = span.intersect(limit);
        if (!intersect.isEmpty()) result.add(intersect);
      }
      return new DateTimeSpanArray(result);
    };
    
    /**
     * 同じ型のArrayとマージする メソッドmergeSpansを呼び出したもの
     */
    public DateTimeSpanArray mergeArrays(DateTimeSpanArray that) {
      // The merged spans are already sorted with gaps between them, so the copying constructor's
      // sort and join keep them as they are.
      return new DateTimeSpanArray(super.mergeSpans(that));
    }
  }

  /**
   * DateTimeSpanを複数のArrayから合成し、セグメントを生成する
   */
  public static class DateTimeSpanSegments extends SpanSegments<DateTimeSpanArray, DateTimeSpan, ETimestamp, Long> {
    public DateTimeSpanSegments(DateTimeSpanArray[] arrays) {
      // The class objects are passed because generic types are erased, and the segment builder
      // needs them to create arrays and new spans by reflection.
      super(DateTimeSpan.class, Long.class, arrays);
    }
  }
}
