/*
 * Exposes system data to label templates under the model key "system": the date and time at which
 * the label is made, each read when the template asks for it.
 */
package com.cm55.gs.db.label;

import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.ETime;

@BeanMarker
public class SystemInfo {

  /** 本日の日付 */
  public String getDate() {
    return new EDate().toString();
  }

  /** 現在時刻 */
  public String getTime() {
    return new ETime().toString();
  }
}
