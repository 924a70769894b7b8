/*
 * Holds the immutable result of one render: the design, an error message, the raw template output
 * and the parsed root element. The output and root element are null when rendering failed at the
 * matching step. A root element is set only when template processing, parsing and the check all
 * succeeded.
 */
package com.cm55.gs.db.label;

import com.cm55.third.digester.Element2;

public class LabelStatus {

  /** ラベルデザイン */
  private final LabelDesign labelDesign;

  /** エラー文字列 */
  private final String error;
  
  /** FreeMarker出力 */
  private final String fmOutput;
  
  /** ルート要素 */
  private final Element2 rootElement;
  
  LabelStatus(LabelDesign labelDesign, String error, String fmOutput, Element2 rootElement) {
    this.labelDesign = labelDesign;
    this.error = error;
    this.fmOutput = fmOutput;
    this.rootElement = rootElement;
  }
  
  public LabelDesign getLabelDesign() { return labelDesign; }
  
  public String getErrorString() { return error; }
  
  public String getFmOutput() { return fmOutput; }
  
  public Element2 getRootElement() { return rootElement; }
  
  public boolean hasRootElement() {
    if (rootElement != null) return true;
    return false;
  }
  
  @Override
  public String toString() {
    // This reports only whether each part is present, not its content.
    return "error:" + (error != null) + ", fmOutput:" + (fmOutput != null) + ", rootElement:" + (rootElement != null);
  }
}
