/*
 * Classifies a bug as internal or external. Records store the ordinal, desc is each kind's display
 * label, and descriptions lists the labels.
 */
package com.cm55.gs.db.bug;

import com.cm55.util.Converter;

public enum BugKind  {
  INTERNAL("内部"), 
  EXTERNAL("外部");

  public final String desc;
  BugKind(String desc) {
    this.desc =desc;
  }
  
  public static final String[] descriptions = new Converter<BugKind,String>(String.class) {
    @Override
    public String convert(BugKind item) {
     return item.desc;
    }
    
  }.toTypedArray(BugKind.values());

}
