/*
 * Serial-port parameter enums. Each constant holds a commValue, which RS232C.openPort passes to
 * setSerialPortParams, and a desc label. Each enum's descriptions array follows declaration order,
 * so index i matches ordinal i, the same index RS232C stores.
 */
package com.cm55.gs.dev;

import com.cm55.util.Converter;

public class SerialSettingTypes {

  public static enum Parity {
    NONE(0, "なし"), ODD(1, "奇数"), EVEN(2, "偶数");
    public final int commValue;
    public final String desc;
    /**
     * Built from values() after every constant has been constructed, so each desc field is already
     * set when this runs.
     */
    public static final String[] descriptions = new Converter<Parity, String>(String.class) {
      @Override
      public String convert(Parity value) {
        return value.desc;
      }
    }.toTypedArray(Parity.values());

    Parity(int commValue, String desc) {
      this.commValue = commValue;
      this.desc = desc;
    }
  }

  public static enum StopBits {
    /**
     * commValue is the number passed to the port and need not match the label. BITS1_5 passes 3
     * while showing "1.5".
     */
    BITS1(1, "1"), BITS2(2, "2"), BITS1_5(3, "1.5");
    public final int commValue;
    public final String desc;
    public static final String[] descriptions = new Converter<StopBits, String>(String.class) {
      @Override
      public String convert(StopBits value) {
        return value.desc;
      }
    }.toTypedArray(StopBits.values());

    StopBits(int commValue, String desc) {
      this.commValue = commValue;
      this.desc = desc;
    }
  }

  public static enum DataBits {
    BITS5(5, "5"), BITS6(6, "6"), BITS7(7, "7"), BITS8(8, "8");
    public final int commValue;
    public final String desc;
    public static final String[] descriptions = new Converter<DataBits, String>(String.class) {
      @Override
      public String convert(DataBits value) {
        return value.desc;
      }
    }.toTypedArray(DataBits.values());

    DataBits(int commValue, String desc) {
      this.commValue = commValue;
      this.desc = desc;
    }
  }
}
