/*
 * Text rules the jobs rest on: JAN check digits, price and number text, kana and width
 * conversion, CSV lines.
 */
package com.cm55.util;

import static org.junit.Assert.*;

import com.cm55.util.furigana.HalfwidthConverter;
import com.cm55.util.furigana.HankakuConverter;
import com.cm55.util.furigana.KanaNormalizer;
import com.cm55.util.furigana.ReadingConverter;
import com.cm55.util.furigana.TextConverter;
import org.junit.Test;

public class TextRulesTest {

  @Test
  public void janCheckDigit() {
    // The 13th digit is computed from the first 12. Eight-digit codes are checked too, and a wrong
    // last digit fails.
    assertEquals("4901234567894", JanCode.appendCheckDigit("490123456789"));
    assertTrue(JanCode.isValid("49123456"));
    assertFalse(JanCode.isValid("4901234567895"));
  }

  @Test
  public void priceAndNumberText() {
    assertEquals("1,234,567", PriceFormat.toString(1234567));
    assertEquals("\u25B21,000", PriceFormat.toString(-1000));
    assertEquals("", PriceFormat.toString(0));
    assertEquals("-1,000", Numbers.toString(-1000));
    assertEquals("0", Numbers.toString(0));
  }

  @Test
  public void widthAndKana() {
    // Full-width kana, the ideographic space, letters and digits become half-width; voiced kana
    // split into a base kana plus a separate voicing mark.
    assertEquals("ｶﾞｷﾞｮｰ ABC1", HankakuConverter.convert(HalfwidthConverter.convert("ガギョー　ＡＢＣ１")));
    assertEquals("ガパ　ＡＢ", TextConverter.convert("ｶﾞﾊﾟ AB"));
    assertEquals("がぱーやまだ", KanaNormalizer.convert(ReadingConverter.convert("ｶﾞﾊﾟｰヤマダ")));
    // PRE then POST turns the mixed ｶﾞｯ こう into the full-width katakana ガッコウ, with the space
    // removed.
    assertEquals("ガッコウ", CharConverters.POST.convert(CharConverters.PRE.convert("ｶﾞｯ こう")));
  }

  @Test
  public void csvLine() {
    // The quoted field keeps its comma, and the trailing comma gives a last empty field.
    assertArrayEquals(new String[] { "a", "b,c", "" }, CsvParser.splitCsvLine("a,\"b,c\","));
  }
}
