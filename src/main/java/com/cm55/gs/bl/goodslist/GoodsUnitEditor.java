/*
 * Loads a set of goods and lets the caller set the unit and the two fraction flags, for all goods
 * at once or one slot at a time. Each GoodsSlot copies its goods' values when it is built.
 * checkAllWritable then saves every slot and returns a message if any goods could not be
 * synchronized.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

/**
 * 商品端数仕入れ、端数売り
 *
 */
public class GoodsUnitEditor {

  private static final Logger log = LoggerFactory.getLogger(GoodsUnitEditor.class);

  private Session session;
  
  private GoodsSlot [] slots;
  
  public GoodsUnitEditor(Session s, Long [] goodsIds) {
    this.session = s;
    GoodsStore goodsStore = (GoodsStore) s.getRelated(Goods.class);
    
    // Maps each loaded goods record to a slot, keeping the order that getRecords returns.
    slots = new Converter<Goods, GoodsSlot>(GoodsSlot.class) {
      @Override
      public GoodsSlot convert(Goods g) {
        return new GoodsSlot(g);
      }
    }.toTypedArray(goodsStore.getRecords((ProgressInfo) null, goodsIds));
    
    
  }
  
  public void setUnit(String value) {
    // The bulk setters overwrite the value in every slot and discard any per-slot edits.
    for (GoodsSlot s:slots) s.unit = value;
  }

  
  public void setFracSelling(boolean value) {
    for (GoodsSlot s:slots) s.fracSelling = value;
  }
  
  public void setFracQuantity(boolean value) {
    for (GoodsSlot s:slots) s.fracQuantity = value;
  }

  
  public int size() {
    ensureLoaded();
    return slots.length;
  }
  
  public GoodsSlot get(int row) {
    ensureLoaded();
    return slots[row];
  }
  
  private void ensureLoaded() {
    assert (slots != null);
  }
  
  /**
   * 全スロットを書き込み、他の端末のロックにより書き込めなかったものがあればメッセージを返す
   */
  public String checkAllWritable() {
    boolean result = true;
    for (GoodsSlot slot:slots) {
      // Every slot is tried even after one fails, so the goods that can be written are still
      // saved.
      if (!slot.trySave()) result = false;
    }
    if (!result) return "一部の商品について、他の端末がロックしているため書き込みができませんでした";
    return null;
  }
  
  public class GoodsSlot {
    public final Goods goods;
    public boolean fracSelling;
    public boolean fracQuantity;
    public String unit;
    
    private GoodsSlot(Goods gd) {
      this.goods = gd;
      this.fracSelling = gd.gds_frac_selling;
      this.fracQuantity = gd.gds_frac_quantity;
      this.unit = gd.gds_unit;
      // A null unit is shown as "". trySave turns a blank unit back into null, so an untouched
      // null unit does not count as a change: null becomes "", then blankToNull gives null, and
      // ObjectUtil.equals matches.
      if (this.unit == null) this.unit = "";
    }
    
    public boolean trySave() {
      // This also overwrites the slot's own unit field with the normalized value.
      this.unit = StringUtil.blankToNull(unit);
      
      // 変化がない場合はtrueを返す
      if (
        goods.gds_frac_selling == fracSelling &&
        goods.gds_frac_quantity == fracQuantity &&
        ObjectUtil.equals(goods.gds_unit, unit)
      ) return true;

      // 同期を取って書き込む
      Object ex = goods.synchronize(null);
      // A non-null result from synchronize is treated as a failed save, and no field of the goods
      // is changed.
      if (ex != null) return false;
      
      goods.gds_frac_selling = fracSelling;
      goods.gds_frac_quantity = fracQuantity;
      goods.gds_unit = unit;
      goods.write(null);
      return true;
    }
  }
}
