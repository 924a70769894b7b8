/*
 * Persistent settings of a Star TSP100 receipt printer. The printer takes no device commands, so
 * receipts go through its OS printer driver with OSPrinter; the paper choice is kept as the index
 * of PaperSize in paper.
 */
package com.cm55.gs.dev.rp.tsp100;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.rp.os.OSPrinter;
import com.cm55.util.Converter;
import com.cm55.util.Persistent;

@Persistent
public class TSP100Config extends DeviceConfig.PrintSetting {

  private static final long serialVersionUID = 1L;

  public enum PaperSize {
    Paper80("80mm"),
    Paper58("58mm");

    PaperSize(String desc) {
      this.desc = desc;
    }

    public final String desc;

    // 選択肢文字列
    public static final String[] descriptions = new Converter<PaperSize, String>(String.class) {
      @Override
      public String convert(PaperSize value) { return value.desc; }
    }.toTypedArray(values());
  }

  /** 用紙サイズ。PaperSizeのインデックス */
  public int paper = PaperSize.Paper80.ordinal();

  public PaperSize getPaper() {
    return PaperSize.values()[paper];
  }

  @Override
  public Class<OSPrinter> getRealizerType() {
    return OSPrinter.class;
  }

  @Override
  public String getName() {
    return "Star TSP100シリーズ";
  }
}
