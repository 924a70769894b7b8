/*
 * Loads goods by id into one slot each, holding a copy of the goods' limit type and window time.
 * The editor's setters apply one value to every slot, and each slot can also be edited on its own.
 * write saves, under one transaction, only the slots whose values differ from their goods record.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.Goods.LimitType;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ProgressInfo;

public class GoodsWindowEditor {

  protected Session session;
  
  protected GoodsWindowSlot [] slots;
  
  public GoodsWindowEditor(Session s, Long [] goodsIds) {
    this.session = s;
    GoodsStore goodsStore = (GoodsStore) s.getRelated(Goods.class);
    slots = new GoodsWindowSlot[goodsIds.length];
    // goodsArray is read by index up to goodsIds.length, so getRecords must return a record for
    // every id, in the same order.
    Goods [] goodsArray = goodsStore.getRecords((ProgressInfo) null, goodsIds);
    for (int i = 0; i < slots.length; ++i) {
      slots[i] = new GoodsWindowSlot(goodsArray[i]);
    }
  }
  
  public int size() {
    return slots.length;
  }
  
  public GoodsWindowSlot get(int row) {
    return slots[row];
  }
  
  public void setType(LimitType type) {
    for (GoodsWindowSlot slot:slots) slot.setType(type);
  }
  
  public void setWindowTime(int hours) {
    for (GoodsWindowSlot slot:slots) slot.setWindowTime(hours);
  }
  
  public void write() {
    // commit runs only if every slot's write returns normally, and rollback always runs in
    // finally.
    Transaction savept = session.setSavePoint();
    try {
      for (GoodsWindowSlot slot:slots) slot.write();
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
    
  public class GoodsWindowSlot {
    Goods goods;
    LimitType type;
    int windowTime;
    
    private GoodsWindowSlot(Goods g) {
      goods = g;
      type = g.getLimitType();
      windowTime = g.gds_window_time;
    }

    public Goods getGoods() {
      return goods;
    }
    
    public LimitType getType() {
      return type;
    }
    
    public void setType(LimitType type) {
      this.type = type;
    }
    
    public int getWindowTime() {
      return windowTime;
    }
    
    public void setWindowTime(int hours) {
      this.windowTime = hours;
    }
    
    public void write() {
      // An unchanged slot writes nothing. The limit type is compared by reference with ==.
      if (goods.getLimitType() == type && goods.gds_window_time == windowTime) return;
      goods.setLimitType(type);
      goods.gds_window_time = windowTime;
      try {
        goods.write(null);
      } catch (DbException ex) {
        // 書き込めなかった場合は例外を投げる
        throw new RuntimeException(ex);
      }
    }
  }
}
