/*
 * Enumerates the fixed spans, each counted either in days or in months, with a display label. The
 * labels are built once in enum order, so an index into getLabels matches ordinal().
 */
package com.cm55.gs.db.period;

/**
 * 期間を表す
 */
public enum Period {
  // 月以外の期間
  DAYS_7(false, 7),
  DAYS_14(false, 14),
  DAYS_30(false, 30),
  DAYS_60(false, 60),

  // 月単位の期間
  MONTHS_3(true, 3),
  MONTHS_6(true, 6),
  MONTHS_12(true, 12),
  MONTHS_24(true, 24),
  MONTHS_36(true, 36);

  /** 月単位かどうか */
  private boolean monthBased;
  
  /** 月単位、または日単位で数える */
  private int count;

  Period(boolean monthBased, int count) {
    this.monthBased = monthBased;
    this.count = count;
  }

  /** 月単位の期間かどうか */
  public boolean isMonthBased() {
    return monthBased;
  }
  
  /** カウント */
  public int count() {
    return count;
  }

  /** 表示文字列 */
  public String toString() {
    if (monthBased) return count + "ヶ月間";
    return count + "日間";
  }

  /** ラベル文字列の集合 */
  private static final String[] LABELS;
  static {
    // Runs after all constants exist, so values() is complete.
    Period[] spans = values();
    LABELS = new String[spans.length];
    for (int i = 0; i < LABELS.length; i++) LABELS[i] = spans[i].toString();
  }

  /** ラベル文字列の集合を取得 */
  public static String[] getLabels() {
    // Returns the shared array itself, so a change made by a caller is seen by every later caller.
    return LABELS;
  }

}
