/*
 * Serializable value types for daily inventory. DayData maps goods ids to GoodsInv entries holding
 * a quantity plus body, tax and carfare prices, and sums each price across its goods. The
 * deprecated Data and GoodsSlot types keep the same layout with int and double fields, and
 * toDayData converts them entry by entry into the GsQuantity and GsPrice form. InventoryStore is
 * the store type for InventoryData records.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 各種在庫データ。
 */
public class InventoryData extends Record {

  @Persistent
  public static class DayData implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public Map<Long, GoodsInv> goodsMap = new HashMap<>();
    
    public GsPrice getBodyPriceTotal() {
      // Each total starts at GsPrice.ZERO and adds the matching price of every entry, so an empty
      // map gives ZERO.
      GsPrice total =  GsPrice.ZERO;
      for (GoodsInv goodsInv : goodsMap.values()) {
        total = total.add(goodsInv.getBodyPriceOrZero());
      }
      return total;
    }
    
    public GsPrice getTaxPriceTotal() {
      GsPrice total =  GsPrice.ZERO;
      for (GoodsInv goodsInv : goodsMap.values()) {
        total = total.add(goodsInv.getTaxPriceOrZero());
      }
      return total;
    }
    

    public GsPrice getCarfareTotal() {
      GsPrice total =  GsPrice.ZERO;
      for (GoodsInv goodsInv : goodsMap.values()) {
        total = total.add(goodsInv.getCarfareOrZero());
      }
      return total;
    }


  }
  
  @Persistent
  public static class GoodsInv implements Serializable {
    private static final long serialVersionUID = 1L;
    public GoodsInv(Long goodsId, GsQuantity quantity, GsPrice bodyPrice, GsPrice taxPrice, GsPrice carfare) {
      this.goodsId = goodsId;
      this.quantity = quantity;
      this.bodyPrice = bodyPrice;
      this.taxPrice = taxPrice;
      this.carfare = carfare;
    }
    
    public GsPrice getBodyPriceOrZero() {
      // Null price parts read as ZERO here, so getTotalPrice works on partly filled entries: body
      // 100, tax null and carfare 20 give 120.
      return bodyPrice == null?GsPrice.ZERO:bodyPrice;
    }
    
    public GsPrice getTaxPriceOrZero() {
      return taxPrice == null?GsPrice.ZERO:taxPrice;
    }
    
    public GsPrice getCarfareOrZero() {
      return carfare == null?GsPrice.ZERO:carfare;
    }
    
    public GsPrice getTotalPrice() {
      return getBodyPriceOrZero().add(getTaxPriceOrZero()).add(getCarfareOrZero());
    }
    
    public Long goodsId;
    @Override
    public String toString() {
      return "qty:" + quantity + ", body:" + bodyPrice + ", tax:" + taxPrice + ", car:" + carfare;
    }
    public GsQuantity quantity;
    public GsPrice bodyPrice;
    public GsPrice taxPrice;
    public GsPrice carfare;
    @Override
    public boolean equals(Object o) {
      // Equality needs all five fields to match through their equals methods; a non-GoodsInv
      // argument, null included, returns false.
      if (!(o instanceof GoodsInv)) return false;
      GoodsInv that = (GoodsInv)o;
      if (
        Objects.equals(this.goodsId, that.goodsId) && 
        Objects.equals(this.quantity, that.quantity) && 
        Objects.equals(this.bodyPrice, that.bodyPrice) && 
        Objects.equals(this.taxPrice, that.taxPrice) && 
        Objects.equals(this.carfare, that.carfare)) return true;
      return false;
    }
  }
  
  @Deprecated
  @Persistent
  public static class Data implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /** 
     * 在庫データ
     * 商品ごとマップ
     */
    public Map<Long, GoodsSlot> goodsMap = new HashMap<>();
    
    private DayData toDayData() {
      // Builds a new DayData with the same goods ids, converting each slot with toGoodsInv.
      DayData dayData = new DayData();
      for (Long goodsId : goodsMap.keySet()) {
        dayData.goodsMap.put(goodsId, goodsMap.get(goodsId).toGoodsInv());
      }
      return dayData;
    }
    
  }

  @Deprecated
  @Persistent
  public static class GoodsSlot implements Serializable {
    private static final long serialVersionUID = 1L;
    public GoodsSlot(Long goodsId, int quantity, double bodyPrice, double taxPrice, double carfare) {
      this.goodsId = goodsId;
      this.quantity = quantity;
      this.bodyPrice = bodyPrice;
      this.taxPrice = taxPrice;
      this.carfare = carfare;
    }
    public Long goodsId;
    public int quantity;
    public double bodyPrice;
    public double taxPrice;
    public double carfare;
    
    private GoodsInv toGoodsInv() {
      // The int quantity and double prices are wrapped in new GsQuantity and GsPrice values;
      // goodsId is passed on as is.
      return new GoodsInv(goodsId, new GsQuantity(quantity), new GsPrice(bodyPrice), new GsPrice(taxPrice), new GsPrice(carfare));
    }
  }
  
  public static class InventoryStore extends Store<InventoryData> {
    public InventoryStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }


  

}
