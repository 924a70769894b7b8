/*
 * Label definition: a plain SWT Label showing a text or an image, stored into the controller field
 * of the given name. With an empty text it serves as a spacer.
 */
package com.cm55.grid;

import org.eclipse.swt.graphics.Image;

public class SpacerItem extends NamedItem {
  public String text;
  public Image image;

  public SpacerItem(String varName, String text) {
    super(varName);
    this.text = text;
  }

  public SpacerItem(String varName, Image image) {
    super(varName);
    this.image = image;
  }

  /** 右寄せラベル */
  public static class RightAlignedLabelDef extends SpacerItem {
    public RightAlignedLabelDef(String varName, String text) {
      super(varName, text);
    }
  }

  @Override public String toString() {
    return "UDLabel:" + text;
  }
}
