/*
 * JAN barcode element of a layout. The code string arrives through the code setter, and width and
 * height arrive through Box's setters. check rejects the element unless all three are present.
 */
package com.cm55.gs.report;

import com.cm55.third.digester.XmlElement;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.bean.ExternalName;

/**
 * JANバーコード
 */
@BeanMarker
@XmlElement(tagName="janCode")
public class JanCode extends Box {
  
  private static final Logger log = LoggerFactory.getLogger(JanCode.class);

  /** コード */
  protected String code;
  
  public JanCode() {
    if (log.isTraceEnabled()) log.trace("JanCode");    
  }
  
  @ExternalName
  public void setCode(String s) {
    if (log.isTraceEnabled()) log.trace("Text.setString "+s);    
    this.code = s;
  }
    
  /** コードをチェック */
  public void check() {
    // These fields stay null until their setters run, so a missing attribute shows up here as
    // null.
    if (width == null || height == null || code == null) {
      throw new LayoutException("No Code, Width, Height");
    }
  }
  
  public String getCode () {
    return code;
  }

}
