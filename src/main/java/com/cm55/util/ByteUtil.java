/*
 * The names the JR data reader uses for MsbinCodec: four-byte Microsoft Binary Format floats.
 */
package com.cm55.util;

public class ByteUtil extends MsbinCodec {

  /** MSBIN形式の４バイトをfloatにする */
  public static float toFloat(byte[] bytes) {
    return msbinToFloat(bytes);
  }

  /** floatをMSBIN形式の４バイトにする */
  public static byte[] toBytes(float value) {
    return floatToMsbin(value);
  }
}
