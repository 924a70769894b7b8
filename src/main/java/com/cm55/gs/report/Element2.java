/*
 * Base of all report elements. It holds optional font settings, where null means "use the
 * parent's", and resolves them by walking up the parent chain to the nearest element that sets a
 * value. Report sets all four, so lookups under a report end there at the latest. It also writes
 * an element as an indented tag, with attributes supplied by subclasses through attributes().
 */
package com.cm55.gs.report;

import com.cm55.third.digester.BaseElement;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.io.PrintStream;

@BeanMarker
/**
 * 要素。
 */
public abstract class Element2 extends BaseElement {

  private static final Logger log = LoggerFactory.getLogger(Element2.class);

  /**
   * Null means unset, which is why boxed types are used instead of primitives.
   */
  protected String fontName;
  protected Double fontSize;
  protected Boolean fontBold;
  protected Boolean fontItalic;

  public void setFontName(String value) {
    if (log.isTraceEnabled()) log.trace(getClass()+".setFontName "+value);
    this.fontName = value;
  }
  
  public String getFontName() {
    return fontName;
  }
    
  public void setFontSize(Double value) {
    if (log.isTraceEnabled()) log.trace(getClass()+".setFontSize "+value);
    this.fontSize = value;
  }
  
  public Double getFontSize() {
    return fontSize;    
  }
  
  public void setFontBold(Boolean value) {
    this.fontBold = value;
  }
  
  public Boolean getFontBold() {
    return fontBold;
  }
  
  public void setFontItalic(Boolean value) {
    this.fontItalic = value;
  }
  
  public Boolean getFontItalic() {
    return fontItalic;
  }
  
  public String getInheritedFontName() {
    // Recurses up the parent chain until an element with a non-null fontName is found.
    if (fontName != null) return fontName;
    return ((Element2)parent).getInheritedFontName();    
  }
  
  public double getInheritedFontSize() {
    if (fontSize != null) return fontSize;
    return ((Element2)parent).getInheritedFontSize();    
  }
    
  public boolean getInheritedFontBold() {
    if (fontBold != null) return fontBold;
    return ((Element2)parent).getInheritedFontBold();
  }
  
  public boolean getInheritedFontItalic()  {
    if (fontItalic != null) return fontItalic;
    return ((Element2)parent).getInheritedFontItalic();
  }
  
  public void output(PrintStream out, int level) {
    String tagName = getTagName();
    String indent = indentation(level);
    // A leaf element is written as a single self-closing tag.
    out.println(indent+"<"+tagName+attributes()+"/>");
  }
  
  protected String attributes() {
    // Empty by default, so the tag has no attributes unless a subclass overrides this.
    return "";
  }
  
  static String indentation(int level) {
    // Two spaces per level, so level 3 gives six spaces.
    return StringUtil.repeat(' ', level * 2);
  }
}
