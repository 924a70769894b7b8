/*
 * Text element of a layout, holding the string to draw, an optional line limit and a horizontal
 * alignment. The alignment reuses Position but accepts only left, center and right. check requires
 * only the string, since the other values may stay null.
 */
package com.cm55.gs.report;

import com.cm55.third.digester.XmlElement;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.bean.ExternalName;

/**
 * テキスト。
 */
@BeanMarker
@XmlElement(tagName="text")
public class Text2 extends Box {
  
  private static final Logger log = LoggerFactory.getLogger(Text2.class);

  protected String string;
  protected Integer maxLines;
  protected Position align;
  
  public Text2() {
    if (log.isTraceEnabled()) log.trace("Text");    
  }
  
  @ExternalName
  public void setString(String s) {
    if (log.isTraceEnabled()) log.trace("Text.setString "+s);    
    this.string = s;
  }
    
  public String getString() {
    return string;
  }
  
  @ExternalName
  public void setMaxLines(Integer value) {
    this.maxLines = value;
  }
  
  public Integer getMaxLines() {
    return maxLines;
  }
  
  @ExternalName(externalName="align")
  public void setAlignStr(String value) {
    align = Position.fromName(value);
    // 未知の名称は位置がnullになる
    if (align == null) throw new LayoutException("No align named "+value);
    // Top and bottom are valid Position names but not alignments, so they fail here just like
    // unknown names.
    switch (align) {
    case LEFT:
    case CENTER:
    case RIGHT:
      break;
    default:
      throw new LayoutException("No align named "+value);     
    }    
  }
  
  public Position getAlign() {
    return align;
  }
  
  /** 文字列をチェックする */
  public void check() {
    // maxLines and align are optional, so only a missing string is an error.
    if (string == null) throw new LayoutException("No String");
  }
  
}
