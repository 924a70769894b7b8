/*
 * The barcode-prefix map of makers: once every maker of a barcode type is removed, a barcode of
 * that type no longer names a maker, and the prefix can be given to another maker.
 */
package com.cm55.gs.db.maker;

import static org.junit.Assert.*;

import com.cm55.gs.db.misc.JanType;

import java.util.Collections;

import org.junit.Test;

public class GsMakerBarcodesTest {

  @Test
  public void aRemovedLastMakerIsGoneAndItsPrefixFree() {
    GsMakerBarcodes barcodes = new GsMakerBarcodes();
    assertTrue(barcodes.register(GsMakerBarcodes.codeOf("4901234"), 1L));
    assertEquals((Long)1L, barcodes.findMaker(JanType.JAN_13, "4901234567894"));

    assertEquals(Collections.singleton(1L), barcodes.removeMakers(Collections.singleton(1L)));

    assertNull(barcodes.findMaker(JanType.JAN_13, "4901234567894"));
    assertTrue(barcodes.register(GsMakerBarcodes.codeOf("4901234"), 2L));
    assertEquals((Long)2L, barcodes.findMaker(JanType.JAN_13, "4901234567894"));
  }
}
