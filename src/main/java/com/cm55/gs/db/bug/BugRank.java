/*
 * Ranks a bug as low, middle or high. Records store the ordinal, so constant order matters, and
 * descriptions lists each rank's label.
 */
package com.cm55.gs.db.bug;

import com.cm55.util.Converter;

public enum BugRank {

  LOW("低"),
  MID("中"),
  HIGH("高");
  
  public final String desc;
  BugRank(String desc) {
    this.desc =desc;
  }
  
  public static final String[] descriptions = new Converter<BugRank,String>(String.class) {
    @Override
    public String convert(BugRank item) {
     return item.desc;
    }
    
  }.toTypedArray(BugRank.values());
}
