/*
 * Clip slot for one customer that carries a code, a group flag, a name, a phone and an address,
 * and renders them as a display row.
 */
package com.cm55.gs.db.clip;

import com.cm55.util.Persistent;

/**
 * 顧客クリップ
 *
 */
@Persistent
public class CustomerClip extends RecordClip {
   
  private static final long serialVersionUID = 1L;

  /**
   * スロット
   */
  @Persistent
  public static class Slot extends RecordClip.Slot {
    
    private static final long serialVersionUID = 1L;

    public int code;
    
    public boolean isGroup = false;
    
    public String name;
    
    public String phone = "";
    
    public String address = "";
    
    public Slot(Long id) {
      super(id);
    }
    
    @Override
    public String[] toRowValues() {
      // Columns are time, code, a group-or-individual label, name, phone and address. Phone and
      // address default to empty strings, but name has no default.
      return new String[] {time.toString(), code+"", isGroup?"ｸﾞﾙｰﾌﾟ":"個人", name, phone, address};
    }
  }
}
