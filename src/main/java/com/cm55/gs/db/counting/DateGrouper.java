/*
 * Groups a set of dates into a year, month and day tree and walks it in ascending order. buildDay
 * is called for each date, buildMonth with that month's day results, and buildYear with that
 * year's month results. Subclasses supply these three callbacks: D is the type of a day result and
 * M the type of a month result. Progress is sized by countItems, which counts one unit per year,
 * per month and per day.
 */
package com.cm55.gs.db.counting;

import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 指定された日付を年、月、日の階層集合とし、渡されたハンドラによって
 * 年・月・日の処理を行う。
 * 
 *
 */
public abstract class DateGrouper<M, D> {


  private static final Logger log = LoggerFactory.getLogger(DateGrouper.class);

  /**
   * Filled only by the constructor and then read by countItems and build.
   */
  private Map<Integer, YearGroup> yearGroups = new HashMap<>();

  /**
   * コンストラクタ
   * @param dateSet 対象となる日付集合。
   */
  public DateGrouper(Set<EDate> dateSet) {
    // 各日付について
    for (EDate date: dateSet) {
      // 年のグループを探す
      int year = date.getYear();
      // Groups are created lazily, so a year appears only if at least one date falls in it.
      YearGroup yearStock = yearGroups.get(year);
      // 無ければ作成
      if (yearStock == null) {
        yearStock = new YearGroup(year);
        yearGroups.put(year, yearStock);
      }
      // 年のグループに日付を記録
      yearStock.add(date);
    }
  }

  /**
   * 日付集合の持つアイテム数を取得する。
   * アイテムは年、月、日のそれぞれ1つをカウントし、その合計となる。
   * @return　アイテム数
   */
  public int countItems() {
    // 各年ごとのアイテム数を集計
    int count = 0;
    // Example: one year with three dates in one month and one date in another counts 1 + (1+3) +
    // (1+1) = 7.
    for (YearGroup yearStock: yearGroups.values()) {
      count += yearStock.countItems();
    }
    return count;
  }

  /**
   * 日付集合の年、月、日を処理する。
   * 日が選択されていれば、その日付について。
   * 日が選択されていれば、月について。
   * 日が選択されていれば、年について。
   * 
   * @param progRoot 進行状況表示用。
   */
  public void build(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();

    // 年のグループをリストとする
    List<YearGroup> yearList = new ArrayList<>(yearGroups.values());
    // ソートする
    Collections.sort(yearList);

    // 各年について処理する。
    ProgressInfo counter = progRoot.addChild(null, countItems());
    // All years share one counter sized by countItems, and each day, month and year callback
    // receives a child of weight 1 under it.
    for (YearGroup yearStock : yearList) yearStock.build(counter);

    progRoot.done();
  }

  private class YearGroup implements Comparable<YearGroup> {

    private int year;
    private Map<YearMonth, MonthGroup> monthGroups = new HashMap<>();

    private YearGroup(int year) {
      this.year = year;
    }
    
    // 指定日付の月グループに指定日付を追加する。
    private void add(EDate date) {
      assert year==date.getYear();
      YearMonth month = new YearMonth(date);
      MonthGroup monthStock = monthGroups.get(month);
      if (monthStock == null) {
        monthStock = new MonthGroup(month);
        monthGroups.put(month, monthStock);
      }
      monthStock.add(date);
    }

    @Override
    public int compareTo(YearGroup that) { return year-that.year;  }
        
    // この年グループのアイテム数を数える
    public int countItems() {
      // Starts at 1 for the year's own buildYear step.
      int count = 1;
      for (MonthGroup monthStock: monthGroups.values()) count += monthStock.countItems();
      return count;
    }
    
    // この年グループを再集計する。
    // まず、月グループを再集計する。
    // その結果を得て、年グループを再集計する。
    public void build(ProgressInfo progRoot) {
      // Months are sorted and each month finishes its days before its own step runs. buildYear
      // runs last, so it sees every month's result.
      List<MonthGroup> monthList = new ArrayList<>(monthGroups.values());
      Collections.sort(monthList);
      List<M> monthData = new ArrayList<>();
      for (MonthGroup monthStock: monthList) {
        monthData.add(monthStock.build(progRoot));
      }
      buildYear(progRoot.addChild(Integer.toString(year), 1), year, monthData);
    }
  
  }

  private class MonthGroup implements Comparable<MonthGroup> {
    private YearMonth month;
    private Set<EDate> dates = new HashSet<>();

    private MonthGroup(YearMonth month) {
      this.month = month;
    }

    // 指定日付を登録する。
    private void add(EDate date) {
      assert new YearMonth(date).equals(this.month);
      // The dates come from a Set, so no date arrives twice; the assert guards that rule.
      assert !dates.contains(date);
      dates.add(date);
    }

    // 指定MonthGroupと比較する。
    @Override
    public int compareTo(MonthGroup that) {
      return month.compareTo(that.month);
    }

    // このグループのアイテム数を数える
    private int countItems() {
      // One for the month's buildMonth step plus one for each day.
      return 1+dates.size();
    }

    // この月の集計処理を行う
    private M build(ProgressInfo progArray) {
      // 配下の日付配列を取得して、昇順にソートする
      EDate[] days = dates.toArray(new EDate[0]);
      // Days are processed in ascending order, so the dayData list passed to buildMonth is in date
      // order.
      Arrays.sort(days);
      // 各日付について処理を行う
      List<D> dayData = new ArrayList<>();
      for (EDate day: days) {
        // Each day gets its own child of weight 1, labelled with the date.
        dayData.add(buildDay(progArray.addChild(day+"", 1), day));
      }
      // この月の処理を行う
      return buildMonth(progArray.addChild(month+"", 1), month, dayData);
    }

  }

  /**
   * 与えられたリストを日付順に集計
   */

  // 年について再集計を行う
  protected abstract void buildYear(ProgressInfo progRoot, int year, List<M> monthData);
  // 月について再集計を行う
  protected abstract M buildMonth(ProgressInfo progRoot, YearMonth month, List<D> dayData);
  // 日について再集計を行う
  protected abstract D buildDay(ProgressInfo progRoot, EDate date);
}
