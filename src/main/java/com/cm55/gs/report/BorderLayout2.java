/*
 * Container that places up to five children in the top, left, center, right and bottom slots named
 * by each child's position. check reads every child's position as a Position name and files the
 * child in that slot. The getters return what check filed, and null before check runs or for an
 * empty slot.
 */
package com.cm55.gs.report;

import com.cm55.third.digester.Element2;
import com.cm55.third.digester.XmlElement;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

@BeanMarker
@XmlElement(tagName="borderLayout")
public class BorderLayout2 extends Container2 {

  private static final Logger log = LoggerFactory.getLogger(BorderLayout2.class);
  
  /**
   * Indexed by Position ordinal, with one cell per constant.
   */
  private Box[] slots = new Box[Position.values().length];
  
  public BorderLayout2() {
    if (log.isTraceEnabled()) log.trace("BorderLayout");
  }
    
  
  /** 子要素の位置をチェックし重複をチェックする */
  public void check() {
    if (log.isTraceEnabled()) log.trace("check");        
    // 各要素の位置をチェック
    for (Element2 child: children) {
      Box box = (Box)child;
      // 位置があるかチェック
      Position position = Position.fromName(box.getPosition());
      if (position == null) throw new LayoutException("No position specified");      
      // 重複チェック
      if (slots[position.ordinal()] != null) throw new LayoutException(position +" already exists");      
      slots[position.ordinal()] = box;
    }
  }
  
  public Box getTop() {
    return slots[Position.TOP.ordinal()];
  }
  
  public Box getLeft() {
    return slots[Position.LEFT.ordinal()];
  }
      
  public Box getCenter() {
    return slots[Position.CENTER.ordinal()];
  }
  
  public Box getRight() {
    return slots[Position.RIGHT.ordinal()];
  }
  
  public Box getBottom() {
    return slots[Position.BOTTOM.ordinal()];
  }    
}
