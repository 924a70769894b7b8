/*
 * Loads every stock allocation row in one joined query and gives access to them by index, as beans
 * with display helpers. Each row names the goods and the depot, and leads to a customer through
 * the customer trade tables or to a supplier through the supplier order tables. Because the joins
 * are left outer, the unmatched side is null, which isForSale and getTarget rely on. The session
 * is set on each row after loading so that getStockAlloc can fetch the full record later.
 */
package com.cm55.gs.bl.stock;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 配分リストを取得する。
 */
public class StockAllocList {

  private static final Logger log = LoggerFactory.getLogger(StockAllocList.class);

  private Session session;
  
  private Slot[] rows;
  
  public StockAllocList(Session session) {
    
    // Each ":name=column" item binds a result column to the Slot field of that name. The
    // two br_group joins are aliased CGRP and SGRP so that customer and supplier group names can
    // be told apart.
    rows = session.createQuery(Slot.class,
        "select  " +
        ":allocId=SAL.f_id," +
        ":goodsName=gds_name," +
        ":goodsSpec=gds_spec," +
        ":goodsExtra=goe_name," +
        ":quantity=sal_quantity," + 
        ":depotName=dpt_name," +
        ":customerPersonName=psn_name," + 
        ":customerGroupName=CGRP.grp_name," +
        ":supplierGroupName=SGRP.grp_name," +
        ":customerCode=cst_code," +        
        ":customerId=CST.f_id " +
        "from gs_stock_alloc SAL " +
        "left outer join gs_goods GDS on GDS.f_id=sal_goods_id " +
        "left outer join gs_depot DPT on DPT.f_id=sal_depot_id " +
        "left outer join gs_cust_trade_goods CTG on CTG.f_id=sal_cust_trade_goods_id " +
        "left outer join gs_cust_trade CTD on CTD.f_id=ctg_cust_trade_id " +
        "left outer join gs_customer CST on CST.f_id=ctd_customer_id " + 
        "left outer join br_person PSN on PSN.f_id=cst_person_id " +
        "left outer join br_group CGRP on CGRP.f_id=cst_group_id " +
        "left outer join gs_supp_order_goods SOG on SOG.f_id=sal_supp_order_goods_id " +
        "left outer join gs_supp_order SOR on SOR.f_id=sog_supp_order_id " + 
        "left outer join gs_supplier SUP on SUP.f_id=sor_supplier_id " +
        "left outer join br_group SGRP on SGRP.f_id=sup_group_id " + 
        "left outer join gs_goods_extra GOE on GOE.f_id=ctg_goods_extra_id").toArray();
    
    for (Slot slot: rows) {
      slot.session = session;
    }
  }

  public int size() {
    return rows.length;
  }
  
  public Slot get(int row) {
    return rows[row];
  }
  
  @BeanMarker
  public static class Slot {    
    private Session session;
    
    public Long allocId;
    public String goodsName;
    public String goodsSpec;
    public String goodsExtra;
    public GsQuantity quantity;
    public String depotName;
    public Long customerId;
    public Integer customerCode;
    public String customerPersonName;
    public String customerGroupName;
    public String supplierGroupName;
    
    /**
     * Wraps the raw numeric quantity column in a GsQuantity.
     */
    public void setQuantity(Number number) {
      this.quantity = new GsQuantity(number);
    }
    
    public com.cm55.gs.db.inventory.InventoryAllocation getStockAlloc() {
      return session.getById(allocId);
    }
    
    /**
     * True when the row leads to a customer, either a person or a group.
     */
    public boolean isForSale() {
      return (customerPersonName != null || customerGroupName != null);
    }
    
    public String getGoodsName() {
      return Goods.appendExtraName(goodsName + " " + goodsSpec, goodsExtra);
    }
    
    /**
     * Customer person comes first, then customer group, then supplier group. For example, code 12
     * with person name X gives "12：X 様" even when a supplier group is also present.
     */
    public String getTarget() {
      if (customerPersonName != null) return customerCode + "：" + customerPersonName + " 様";
      if (customerGroupName != null) return customerCode + "：" + customerGroupName + " 様"; 
      if (supplierGroupName != null) return supplierGroupName;
      return "？？？";
    }
  }
}
