/*
 * A font created on a printer or display device, with the cell width and height in dots that the
 * receipt layout counts for one half-width character.
 */
package com.cm55.gs.dev.rp;

import org.eclipse.swt.graphics.Font;

public class DeviceFont {

  public final Font font;

  /** 半角一文字の幅ドット数 */
  public final int width;

  /** 文字の高さドット数 */
  public final int height;

  public DeviceFont(Font font, int width, int height) {
    this.font = font;
    this.width = width;
    this.height = height;
  }

  @Override
  public String toString() {
    return "DeviceFont:" + width + "x" + height;
  }
}
