/*
 * Lets one session edit the remarks of a list of goods ids. Each GoodsRemark reads gds_remarks
 * lazily from the goods fetched by id. setRemarks only marks the item dirty. write() walks every
 * item and saves just those whose dirty value differs from what the goods currently holds.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;
import com.cm55.util.StringUtil;

public class GoodsRemarksModel {
  
  private static final Logger log = LoggerFactory.getLogger(GoodsRemarksModel.class);
  
  private Session session;
  
  public class GoodsRemark {
    
    public final Long goodsId;
    
    private GoodsRemark(Long goodsId) {
      this.goodsId = goodsId;
    }
    
    public Goods getGoods() {
      return (Goods) session.getById(goodsId);
    }
    
    private String remarks;
    
    public String getRemarks() {
      // A non-null value is cached after the first read. A null remark is read from the goods
      // again on every call.
      if (remarks != null) return remarks;
      Goods goods = getGoods();
      return remarks = goods.gds_remarks;
    }
    
    private boolean dirty;
    
    public void setRemarks(String value) {
      // Blank input is stored as null.
      remarks = StringUtil.blankToNull(value);
      dirty = true;
    }
    
    private void write() {
      if (!dirty) return;
      Goods goods = getGoods();
      // Items never set, or set to the value already stored, cause no write.
      if (ObjectUtil.equals(goods.gds_remarks, remarks)) return;
      goods.gds_remarks = remarks;
      goods.write(null);
    }
  }

  private GoodsRemark[] items;
  
  public GoodsRemarksModel(Session session, Long[] goodsIds) {
    this.session = session;
    // Keeps the order of goodsIds, one item per id, duplicates included.
    items = new Converter<Long, GoodsRemark>(GoodsRemark.class) {

      @Override
      public GoodsRemark convert(Long goodsId) {
        return new GoodsRemark(goodsId);
      }
      
    }.toTypedArray(goodsIds);
  }
  
  public int size() {
    return items.length;
  }
  
  public GoodsRemark getItem(int i) {
    return items[i];
  }
  
 
  public void write() {
    
    for (GoodsRemark item: items) {
      item.write();
    }
  }
}
