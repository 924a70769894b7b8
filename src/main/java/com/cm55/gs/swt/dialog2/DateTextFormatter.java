/*
 * A DateSelector whose text shows dates in the Person.formatBirthDay format, and an empty string
 * when no date is set.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.gs.db.br.Person;
import com.cm55.util.EDate;

/**
 * 
 * 日付の表示形式を定義した日付選択クラスです。
 * 
 *
 */
public class DateTextFormatter  extends DateSelector {
    
  /**
   * テキスト欄に表示する日付の文字列を返す。
   * 日付が無い場合は空文字列。
   */
  @Override
  protected String formatDate(EDate date) {
    if (date == null) return "";
    return Person.formatBirthDay(date);
  }
  
  
}
