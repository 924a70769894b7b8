/*
 * The aligned containers under the name some screens use: Align.TopLeftAlign and the rest are the
 * classes of ItemContainer.
 */
package com.cm55.grid;

public final class Align extends ItemContainer {
  private Align() {
    super(null, null);
  }
}
