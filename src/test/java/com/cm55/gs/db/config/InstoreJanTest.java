/*
 * In-store JAN codes of goods: made from a goods code under the configured head, with the check
 * digit, and read back; codes that do not fit and foreign or damaged JANs are refused.
 */
package com.cm55.gs.db.config;

import static org.junit.Assert.*;

import org.junit.Test;

public class InstoreJanTest {

  private InstoreJan.HeadField goodsHead(String head) {
    InstoreJan jan = new InstoreJan();
    InstoreJan.HeadField field = jan.getGoodsHeadAccessor();
    field.setHead(head);
    return field;
  }

  @Test
  public void makesAndReadsBackGoodsJan() {
    InstoreJan.HeadField field = goodsHead("20");
    assertEquals("2000000001234", field.formatJan(123));
    assertEquals("2000000001234", field.formatJanOrNull(123));
    assertEquals(Integer.valueOf(123), field.parseCode("2000000001234"));
  }

  @Test
  public void refusesWhatDoesNotFit() {
    InstoreJan.HeadField field = goodsHead("20");
    // a 4-digit head leaves 8 digits, too few for a 9-digit code
    assertEquals(InstoreJan.INVALID_JAN, goodsHead("2000").formatJan(123456789));
    assertNull(goodsHead("2000").formatJanOrNull(123456789));
    assertNull(field.parseCode("2000000001235"));   // wrong check digit
    assertNull(field.parseCode("4900000001234"));   // other head
    assertNull(goodsHead("").formatJanOrNull(123));     // no head: range unused
  }

  @Test
  public void nonpluHeadLeavingNoCodeDigitsIsRefused() {
    InstoreJan.NonpluHead nonplu = new InstoreJan().getNonpluHeadAccessor();
    nonplu.setHead("21345");
    nonplu.setPriceNumber(8);   // 5 + 8 digits leave no room for a code
    assertNull(nonplu.parseCode("2134500001234"));
    assertNull(nonplu.parsePrice("2134500001234"));
    assertEquals(InstoreJan.MSG_NONPLU_PRICE_LENGTH, nonplu.getError());
  }
}
