/*
 * Price list kept serialized in a record column (a supplier's purchase prices of one goods): price
 * slots, each valid from its date until the next one. getSlot picks the slot in force on a date.
 */
package com.cm55.gs.db.price;

import com.cm55.util.EDate;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 日付別価格リスト
 */
@Persistent
public class PriceList implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 価格スロット */
  protected List<PriceSlot> slots = new ArrayList<>();

  /**
   * 指定日に有効なスロットを得る。有効開始日がその日以前で最も遅いもの。なければnull
   */
  public PriceSlot getSlot(EDate date) {
    PriceSlot found = null;
    for (PriceSlot slot : slots) {
      if (slot.date != null && slot.date.compareTo(date) > 0) continue;
      if (found == null || found.date == null || (slot.date != null && slot.date.compareTo(found.date) > 0)) found = slot;
    }
    return found;
  }
}
