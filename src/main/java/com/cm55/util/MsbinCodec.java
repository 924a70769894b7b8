/*
 * Converts between IEEE floats and the Microsoft Binary (MSBIN) layout, which puts the exponent in
 * the last byte, biased two higher than IEEE, with the sign just below it. For example, MSBIN
 * bytes {0,0,0,0x81} give expo 127, ieee2 0x80 and ieee3 0x3F, which is 1.0f.
 */
package com.cm55.util;

public class MsbinCodec {

  /**
   * @param msbinBytes Microsoft Quick Basic形式の4バイトデータ
   * @return これを標準単精度浮動小数点数に変換したもの
   */
  public static float msbinToFloat(byte[] msbinBytes) {
    int msbin[] = new int[4];
    for (int i=0;i<4;i++) {
      msbin[i] = msbinBytes[i] & 0xff;
    }

    int expo = msbin[3] - 2;

    // An MSBIN exponent byte of 0 or 1 has no IEEE counterpart and decodes as zero.
    if (expo < 0) return 0;

    int sign = msbin[2] & 0x80;

    int ieee0 = msbin[0];
    int ieee1 = msbin[1];
    int ieee2 = (expo & 1) * 128 |(msbin[2] & 0x7f);
    int ieee3 = sign | (expo / 2);

    return Float.intBitsToFloat((ieee3<<24) + (ieee2<<16) + (ieee1<<8) + ieee0);
  }

  /**
   * 標準単精度浮動小数点形式の数値をMSBINへ
   */
  public static byte[] floatToMsbin(float value) {
    int intBits = Float.floatToIntBits(value);

    int ieee0 = (intBits >>  0) & 0x000000ff;
    int ieee1 = (intBits >>  8) & 0x000000ff;
    int ieee2 = (intBits >> 16) & 0x000000ff;
    int ieee3 = (intBits >> 24) & 0x000000ff;

    int sign = ieee3 & 0x80;
    // Rebuilds the 8-bit IEEE exponent from ieee3's low 7 bits and ieee2's top bit: 1.0f gives
    // 127, then 129 (0x81) after the bias shift.
    int expo = (ieee3 & 0x7f) * 2 | ieee2 / 128;

    if (expo > 0) expo += 2;

    // Exponents that don't fit one byte saturate to the largest MSBIN magnitude, keeping the sign.
    if (expo > 255) {
      return new byte[] {
        (byte) 0xff, (byte) 0xff, (byte) (0x7f | sign), (byte)0xff
      };
    } else {
      return new byte[] {
        (byte) ieee0, (byte) ieee1, (byte) ((ieee2 & 0x7f) | sign), (byte) expo
      };
    }
  }

  /**
   * 標準倍精度浮動小数点形式の数値を8バイトのMSBINへ
   */
  public static byte[] doubleToMsbin(double value) {

    long longBits = Double.doubleToLongBits(value);

    int ieee[] = new int[8];
    ieee[0] = (int) ((longBits >>  0) & 0xFFL);
    ieee[1] = (int) ((longBits >>  8) & 0xFFL);
    ieee[2] = (int) ((longBits >> 16) & 0xFFL);
    ieee[3] = (int) ((longBits >> 24) & 0xFFL);
    ieee[4] = (int) ((longBits >> 32) & 0xFFL);
    ieee[5] = (int) ((longBits >> 40) & 0xFFL);
    ieee[6] = (int) ((longBits >> 48) & 0xFFL);
    ieee[7] = (int) ((longBits >> 56) & 0xFFL);

    // Biased exponents below 0x380 are too small for MSBIN's one-byte exponent and become eight
    // zero bytes.
    if ((ieee[7] & 0x40) == 0 && (ieee[7] & 0x38) != 0x38) {
      return new byte[8];
    }

    int sign = ieee[7] & 0x80;
    // For 1.0 the 11-bit exponent is 0x3FF, which becomes 0x401 and then 0x81 in bytes[7].
    int expo = (ieee[7] & 0x7f) * 16 | ieee[6] / 16;

    if (expo > 0) expo += 2;

    if (expo > 0x47f) {
      return new byte[] {
        (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
        (byte) 0xff, (byte) 0xff, (byte) (0x7f | sign), (byte)0xff
      };
    }

    byte bytes[] = new byte[8];
// 仮数部を3ビット左へずらしてコピーする。
// 各バイトの上位3ビットは次のバイトの下位へ繰り越す
    int lower3bits = 0;
    for (int i=0;i<=6;i++) {
      int m = ieee[i];
      bytes[i]   = (byte) (lower3bits | (m & 0x1f) * 8);
      lower3bits = (m & 0xe0) / 32;
    }

    // After the shift, bit 7 of bytes[6] holds the exponent's lowest bit, so it is replaced by the
    // sign.
    bytes[6] = (byte) ((bytes[6] & 0x7f) | sign);
    bytes[7] = (byte) ((expo &  0x7f) | ((expo & 0x400) / 8));

    return bytes;
  }
}
