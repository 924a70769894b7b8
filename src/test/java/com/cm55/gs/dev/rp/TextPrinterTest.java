/*
 * Checks TextPrinter's wrapping and alignment by collecting each output line, decoded from
 * Shift_JIS, instead of printing it; width 60 with char width 12 gives 5 columns.
 */
package com.cm55.gs.dev.rp;

import static org.junit.Assert.*;

import com.cm55.util.furigana.ShiftJis;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** レシート行の折り返しと、収まらない場合の左右・中央寄せ */
public class TextPrinterTest {

  private final List<String> lines = new ArrayList<>();
  private final TextPrinter printer = new TextPrinter() {
    @Override protected void prepare() {}
    @Override protected void outputLine(byte[] bytes) { lines.add(ShiftJis.decode(bytes)); }
  };

  @Test
  public void overflow() {
    printer.setLineWidth(60);
    printer.setCharWidth(12);  // 5桁
    // 全角文字は行をまたいで分割しない
    printer.println("ab漢字c");
    // "abc" plus "1234" needs 7 columns, more than 5, so the right part goes to its own line,
    // padded to " 1234".
    printer.printLeftRight("abc", "1234");
    printer.printCenter("abcdefg");
    assertEquals(List.of("ab漢", "字c", "abc", " 1234", "abcde", "fg"), lines);
  }

  @Test
  public void extensionKanji() {
    printer.setLineWidth(60);
    printer.setCharWidth(12);  // 5桁
    // 髙はWindows-31Jで0xFBFC。一バイト目が0xF0以上の文字も分割しない
    printer.println("abcd髙橋");
    assertEquals(List.of("abcd", "髙橋"), lines);
  }
}
