/*
 * Label definition that DialogBuilder builds as a Label2, the self-drawn label whose text and
 * colours the screens change while they run.
 */
package com.cm55.grid;

public class LabelItem extends SpacerItem {

  public LabelItem(String varName, String text) {
    super(varName, text);
  }

  /** 右寄せのLabel2 */
  public static class RightAlignedExtLabelDef extends LabelItem {
    public RightAlignedExtLabelDef(String varName, String text) {
      super(varName, text);
    }
  }
}
