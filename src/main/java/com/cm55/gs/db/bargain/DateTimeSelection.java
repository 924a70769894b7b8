/*
 * Holds a persistent, serializable pair of a date selection array and a time span array, and tests
 * a timestamp against both. The date must be selected, and the time must fall in some span unless
 * no spans are given. The describe methods and toString render the same data as display text.
 */
package com.cm55.gs.db.bargain;

import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.TimeSpan;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 特定商品・バンドルにおける日時選択
 * <p>
 * 日付選択の配列と、時間帯の配列で表現される.
 * <p>
 * マッチングは,日付選択が日付を含むこと、および
 * 時間帯指定が空であるか、いずれかの時間帯が時刻を含むこと.
 */

@Persistent
public class DateTimeSelection implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(DateTimeSelection.class);

  /**
   * 日付選択
   */
  public DateSelection.Array dateSelectionArray = new DateSelection.Array();

  /**
   * 時間帯選択。
   */
  public TimeSpan.Array timeSpanArray = new TimeSpan.Array();

  /**
   * デフォルトコンストラクタ。
   */
  public DateTimeSelection() {
  }

  /**
   * Stores the given arrays by reference. Passing null leaves a field null, so describe, matches
   * and toString would then throw NullPointerException.
   */
  public DateTimeSelection(DateSelection.Array dateSelectionArray, TimeSpan.Array timeSpanArray) {
    this.dateSelectionArray = dateSelectionArray;
    this.timeSpanArray = timeSpanArray;
  }

  /**
   * Each selection is followed by a full-width space, so the text keeps a trailing separator. An
   * empty array yields a fixed no-dates label instead.
   */
  public String describeDates() {
    if (dateSelectionArray.size() == 0) return "日付指定なし";
    StringBuilder s = new StringBuilder();
    for (DateSelection date : dateSelectionArray.copySelections()) {
      s.append(date + "　");
    }
    return s.toString();
  }

  public String describeTimeSpans() {
    if (timeSpanArray.size() == 0) return "時間帯指定なし";
    StringBuilder s = new StringBuilder();
    for (TimeSpan span : timeSpanArray.toArray()) {
      s.append(span + "　");
    }
    return s.toString();
  }

  /**
   * タイムスタンプがこの、日時選択にマッチするかどうか。
   */
  public boolean matches(ETimestamp timestamp) {
    // 日付のチェック
    EDate date = timestamp.getDate();
    if (!dateSelectionArray.contains(date)) return false;

    // With no time spans, the whole day matches once the date check has passed.
    if (timeSpanArray.size() == 0) return true;

    // 時間帯のチェック
    ETime time = timestamp.getTime();
    for (TimeSpan timeSpan : timeSpanArray.iterable()) {
      if (timeSpan.containsTime(time)) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return describeDates() + "　" + describeTimeSpans();
  }

}
