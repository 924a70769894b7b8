/*
 * Maps one part of a set product: the parent definition, the part's goods id and its quantity. Its
 * store lists parts by parent or by goods, and getters resolve both ids to records through the
 * session.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * primaryKey names scd_parent_id and scd_goods_id together, and SetParent.checkCycle rejects
 * adding the same pair twice.
 */
@Table2(
tableName="gs_set_child", 
entityType=SetChild.SetChildStore.class,
primaryKey="0:scd_parent_id,scd_goods_id",
sequence="scd"
)
public class SetChild extends Record { 

  public static class SetChildStore extends Store<SetChild> {
    
    public SetChildStore(Session gm, TableMapping ti) {
      super(gm, ti);
    }

    public SetChild[] findByParentId(Long parentId) {
      return getWhere(null, "scd_parent_id="+parentId);
    }
        
    public SetChild[] findByChildGoodsId(Long goodsId) {
      return getWhere(null, "scd_goods_id="+goodsId);
    }
  }
  
  @Column(references=SetParent.class, comment="セット親定義ＩＤ")
  public Long scd_parent_id;
  
  @Column(references=Goods.class, comment="セット子商品ID")
  public Long scd_goods_id;
  
  @Column(type=Integer.class, comment="子商品数量（同じ商品が複数存在することも考えられる）")
  public GsQuantity scd_quantity;
  
  /**
   * 親を取得する。
   */
  public SetParent getParent() {
    SetParent.SetParentStore sp = (SetParent.SetParentStore)getSession().getRelated(SetParent.class);
    return sp.getRecord(scd_parent_id);
  }
  
  /**
   * Goodsを取得する。
   */
  public Goods getGoods() {
    Goods.GoodsStore gs = (Goods.GoodsStore)getSession().getRelated(Goods.class);
    return gs.getRecord(scd_goods_id);
  }
}
