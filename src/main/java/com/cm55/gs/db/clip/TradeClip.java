/*
 * Clip slot for one trade that holds a timestamp, terminal, staff and customer names, and a money
 * amount, and renders them as a display row.
 */
package com.cm55.gs.db.clip;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.util.Persistent;
import com.cm55.util.ETimestamp;

/**
 * 取引クリップ
 *
 */
@Persistent
public class TradeClip extends RecordClip {
  
  private static final long serialVersionUID = 1L;

  /**
   * スロット
   */
  @Persistent
  public static class Slot extends RecordClip.Slot {

    private static final long serialVersionUID = 1L;

    public ETimestamp timestamp;

    public String terminalName;

    public String staffName;

    public String customerName;

    public GsMoney price;
    
    public Slot(Long id) {
      super(id);
    }

    @Override
    public String[] toRowValues() {  
      // Columns are the clip time, the trade timestamp, terminal, staff, customer and price. The
      // clip time is inherited from the base slot and is separate from the trade's own timestamp.
      return new String[] {time.toString(), timestamp.toString(), terminalName, staffName, customerName, price.toString()};
    }
  }
}
