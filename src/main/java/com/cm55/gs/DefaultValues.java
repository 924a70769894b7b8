/*
 * Constants for the smallest and largest dates the system handles.
 */
package com.cm55.gs;

import com.cm55.util.EDate;

public interface DefaultValues {

  /** システムがハンドルする最小の日付 */
  EDate MIN_DATE = new EDate(1900, 1, 1);
  
  /** システムがハンドルする最大の日付 */
  EDate MAX_DATE = new EDate(2199, 12, 31);
  

}
