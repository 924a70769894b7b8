/*
 * Tracks a bug as open, completed or rejected. Records store the ordinal, so constant order
 * matters, and desc gives each status's label.
 */
package com.cm55.gs.db.bug;

import com.cm55.util.Converter;

public enum BugStatus  {

  OPEN("継続"), 
  COMPLETED("完了"), 
  REJECTED("却下");

  public final String desc;
  BugStatus(String desc) {
    this.desc =desc;
  }
  
  public static final String[] descriptions = new Converter<BugStatus,String>(String.class) {
    @Override
    public String convert(BugStatus item) {
     return item.desc;
    }
    
  }.toTypedArray(BugStatus.values());
}
