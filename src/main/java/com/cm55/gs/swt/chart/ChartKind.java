/*
 * Lists the chart styles offered, each with a display label. DESCRIPTIONS turns values() into an
 * array of those labels for selection lists.
 */
package com.cm55.gs.swt.chart;

import com.cm55.util.Converter;

public enum ChartKind {
  LINE("折線ｸﾞﾗﾌ"),
  STACKED_AREA("積層ｴﾘｱ"),
  STACKED_BAR("積層棒ｸﾞﾗﾌ")
  ;
  public final String desc;
  ChartKind(String desc) {
    this.desc = desc;
  }

  public static final String[] DESCRIPTIONS =
      new Converter<ChartKind, String>(String.class) {
        @Override
        public String convert(ChartKind kind) {
          return kind.desc;
        }
      }.toTypedArray(values());
}
