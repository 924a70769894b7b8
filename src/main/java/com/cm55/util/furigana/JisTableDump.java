/*
 * Prints each two-byte code in rows 1 to 16 that decodes under ISO-2022-JP, with its row, column,
 * char and Unicode block.
 */
package com.cm55.util.furigana;

public class JisTableDump {
  public static void main(String[] args) throws Exception {
    byte[] bytes = new byte[8];
    bytes[0] = 0x1b;
    bytes[1] = 0x24;
    bytes[2] = 0x42;
    bytes[5] = 0x1b;
    bytes[6] = 0x28;
    bytes[7] = 0x42;

    for (int i = 1; i < 17; i++) {
      for (int j = 0; j < 128; j++) {
        bytes[3] = (byte) (i + 0x20);
        // Only bytes 3 and 4 change, holding row and column offset by 0x20, between fixed escape
        // bytes.
        bytes[4] = (byte) (j + 0x20);
        try {
          decodeAndPrint(bytes);
        } catch (Exception ex) {
          ex.printStackTrace();
          System.exit(1);
        }
      }
    }
  }

  protected static void decodeAndPrint(byte[] bytes) throws Exception {
    String s = new String(bytes, "ISO2022JP");
    char c = s.charAt(0);
    // Codes that decode to U+FFFD are skipped.
    if (c == 0xfffd) return;
    System.out.print((bytes[3] - 0x20) + ":" + (bytes[4] - 0x20) + " ... ");
    System.out.println(s + " " + Character.UnicodeBlock.of(c));
  }

}
