/*
 * The aligned containers under the name some screens use: Aligns.TopLeftAlign and the rest are the
 * classes of ItemContainer.
 */
package com.cm55.grid;

public final class Aligns extends ItemContainer {
  private Aligns() {
    super(null, null);
  }
}
