/*
 * The keystroke check of the quantity and value fields: only text that still reads as a number
 * is let in, negatives only when allowed, decimals only in double mode.
 */
package com.cm55.gs.swt;

import static org.junit.Assert.*;

import com.cm55.gs.db.value.GsQuantity;

import org.junit.Test;

public class ValueTextFieldTest {

  @Test
  public void insertionMustStayANumber() {
    ValueTextField<GsQuantity> field = new ValueTextField<>();
    assertTrue(field.checkInsertion("12", 1, '5'));
    assertFalse(field.checkInsertion("12", 2, 'x'));
    assertFalse(field.checkInsertion("", 0, '-'));
    assertFalse(field.checkInsertion("1", 1, '.'));

    field.setAllowNegative(true);
    assertTrue(field.checkInsertion("", 0, '-'));
    assertTrue(field.checkInsertion("5", 0, '-'));

    field.setUseDouble(true);
    assertTrue(field.checkInsertion("1", 1, '.'));
  }
}
