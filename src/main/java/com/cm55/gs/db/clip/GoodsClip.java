/*
 * Clip slot for one goods record that carries a code, a name, a maker and JAN text, and renders
 * them as a display row.
 */
package com.cm55.gs.db.clip;

import com.cm55.util.Persistent;

/**
 * 商品クリップ
 *
 */
@Persistent
public class GoodsClip extends RecordClip {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * スロット
   */
  @Persistent
  public static class Slot extends RecordClip.Slot {

    private static final long serialVersionUID = 1L;

    public int code;
    
    public String name;
    
    public String maker;
    
    public String jan;
    
    public Slot(Long id) {
      super(id);
    }
    
    @Override
    public String[] toRowValues() {
      // Columns are time, code, name, maker and jan, with the int code turned into text by string
      // concatenation.
      return new String[] {time.toString(), code+"", name, maker, jan};
    }
  }
}
