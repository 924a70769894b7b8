/*
 * Base of layout elements that have a width, a height and a position string, each set from string
 * attributes. Width and height are parsed to numbers when set. The position is kept raw because
 * its meaning depends on the container: FreeLayout reads two numbers, BorderLayout2 reads a
 * Position name.
 */
package com.cm55.gs.report;

import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.bean.ExternalName;

@BeanMarker
/**
 * ボックス。位置と大きさを持つ要素。
 */
public abstract class Box extends Element2 {

  private static final Logger log = LoggerFactory.getLogger(Box.class);

  protected Double width;
  protected Double height;
  protected String position;
  
  @ExternalName(externalName="width")
  public void setWidthStr(String value) {
    // A non-numeric value throws NumberFormatException here, when the attribute is set rather than
    // during check.
    width = Double.parseDouble(value);
  }
  
  @ExternalName(externalName="height")
  public void setHeightStr(String value) {
    this.height = Double.parseDouble(value);
  }
  
  @ExternalName
  public void setPosition(String value) {
    this.position = value;
  }
  
  public String getPosition() {
    return position;
  }
  
  public Double getWidth() {
    return width;
  }
  
  public Double getHeight() {
    return height;
  }

}
