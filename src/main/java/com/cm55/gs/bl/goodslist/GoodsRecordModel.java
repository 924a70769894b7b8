/*
 * Assigns a Staple record to a batch of goods. Each RecordSlot holds one goods id and an optional
 * pending Staple. applyRecord sets the same pending Staple on every slot, and write saves only the
 * slots that have one.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;

public class GoodsRecordModel {

  protected Session session;
  protected RecordSlot[] slots;
  
  public GoodsRecordModel(Session session, Long[] goodsIds) {
    this.session = session;
    this.slots = new Converter<Long, RecordSlot>(RecordSlot.class) {
      @Override
      public RecordSlot convert(Long goodsId) {
        return new RecordSlot(goodsId);
      }
    }.toTypedArray(goodsIds);
  }
  
  public int size() {
    return slots.length;
  }
  
  public RecordSlot getSlot(int row) {
    return slots[row];
  }
  
  public void applyRecord(Staple rec) {
    for (RecordSlot slot: slots) {
      slot.setRecord(rec);
    }
  }
  
  public void write() {
    for (RecordSlot slot: slots) {
      if (!slot.save()) throw new RuntimeException("Failed to save goods " + slot.goodsId);
    }
  }
  
  public class RecordSlot {
    public final Long goodsId;
    private Staple record;
    private boolean modified;
    
    private RecordSlot(Long goodsId) {
      this.goodsId = goodsId;
    }
    
    public Goods getGoods() {
      return session.getById(goodsId);
    }
    
    public Staple getRecord() {
      // Before any setRecord this shows the goods' current staple; after it, the pending value,
      // even when that is null.
      if (modified) return record;
      return getGoods().getStaple();
    }
    
    public void setRecord(Staple value) {
      record = value;
      modified = true;
    }
    
    public String getStockName() {
      Staple rec = getRecord();
      // A null staple shows as not set.
      if (rec == null) return "（未設定）";
      return rec.stk_name;
    }
    
    public boolean save() {
      if (!modified) return true;
      try {
        Goods goods = getGoods();
        goods.setStaple(record);
        goods.write(null);
        return true;
      } catch (DatabaseException ex) {
        return false;
      }
    }
  }

}
