/*
 * Persistent settings for an ESC/POS receipt printer: the model and paper choices are kept as enum
 * ordinals in int fields, getPaper maps the stored paper index back to its enum, and
 * getRealizerType points the device framework at EscPosPrinter.
 */
package com.cm55.gs.dev.rp.escpos;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Converter;
import com.cm55.util.Persistent;

@Persistent
public class EscPosConfig extends DeviceConfig.PrinterName {
  
  private static final long serialVersionUID = 1L;
  
  public enum Model {
    TMT88("TM-T88");
    
    Model(String desc) {
      this.desc = desc;
    }
    
    public final String desc;
    
    public static final String[] descriptions = new Converter<Model,String>(String.class) {
      @Override
      public String convert(Model value) { return value.desc; }
    }.toTypedArray(values());
    
  }
  
  public enum PaperSize {
    Paper80("80mm", 576),
    Paper58("58mm", 408);
    
    PaperSize(String desc, int pixels) {
      this.desc = desc;
      this.dots = pixels;
    }
    
    public final String desc;
    public final int dots;
    
    // 選択肢文字列
    public static final String[] descriptions = new Converter<PaperSize, String>(String.class) {
      @Override
      public String convert(PaperSize value) { return value.desc; }
    }.toTypedArray(values());
    
  }
  
  public int model = 0;
  
  /**
   * Stored as an ordinal and read back by getPaper, so an index outside values() makes getPaper
   * throw ArrayIndexOutOfBoundsException.
   */
  public int paper = PaperSize.Paper80.ordinal();
  
  public int leftMargin;
  
  public PaperSize getPaper() {
    return PaperSize.values()[paper];
  }

  @Override
  public Class<EscPosPrinter> getRealizerType() {
    return EscPosPrinter.class;
  }

  @Override
  public String getName() {
    return "EPSON ESC/POSプリンタ";
  }
}
