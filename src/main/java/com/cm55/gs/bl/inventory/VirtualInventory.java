/*
 * Computes a virtual stock figure per goods id as on-hand inventory plus pending supplier-order
 * quantities minus ordered quantities still owed. All three sources are loaded once in the
 * constructor from the session and summed by goods id, limited to the given id set. The result map
 * is fixed after construction, and getVirtualQuantity only reads it.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.ETime;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 仮想在庫。
 * 
 * 在庫と、それに加算・減算される数量から算定される仮想在庫を商品IDごとに保持する。
 * 
 * 算定対象の商品はNULL(すべてが対象となる)または集合で指定する。
 * 
 */
public class VirtualInventory
{
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(VirtualInventory.class);
  
  /** 算定対象商品。NULLのときはすべての商品 */
  protected Set<Long> specGoods;

  /** 在庫マップ。商品IDごとの在庫数 */
  protected Map<Long, GsQuantity> inventoryMap;
  
  /** 商品IDごとの数量。仮想在庫に加算される */
  protected Map<Long, GsQuantity> reservedMap;

  /** 商品IDごとの数量。仮想在庫から減算される */
  protected Map<Long, GsQuantity> undeliveredMap;

  /** 仮想在庫マップ。商品IDごとの仮想在庫 */
  protected Map<Long, GsQuantity> virtualMap;

  /**
   * コンストラクタ。算定対象商品を受け取り、各数量マップをデータベースから取得して仮想在庫を算出する。
   */
  public VirtualInventory(Session session, Set<Long> _specGoods)
  {
    this.specGoods = _specGoods;
    
    if (log.isTraceEnabled()) log.trace("inventoryMap "+new ETime());
    GoodsInventory.GoodsInventoryStore invStore = session.getRelated(GoodsInventory.class);
    inventoryMap = invStore.loadQuantityMap(null, specGoods);
    
    if (log.isTraceEnabled()) log.trace("undeliveredMap "+new ETime());
    SuppOrderGoods.Store ordStore = session.getRelated(SuppOrderGoods.class);
    reservedMap = ordStore.sumPendingByGoods(specGoods);
    
    if (log.isTraceEnabled()) log.trace("reservedMap "+new ETime());
    OrderChain.OrderChainFinder custStore = session.getRelated(OrderChain.class);
    undeliveredMap = custStore.sumOrderedQuantities(specGoods);

    if (log.isTraceEnabled()) log.trace("getting goods ids" + new ETime());
    
    // Taking the union of ids from all three maps means a goods id that has, say, only an
    // outstanding order and no inventory row still gets an entry.
    Set<Long> valueGoods = new HashSet<>();
    valueGoods.addAll(inventoryMap.keySet());
    valueGoods.addAll(reservedMap.keySet());
    valueGoods.addAll(undeliveredMap.keySet());
    
    if (log.isTraceEnabled()) log.trace("getting virtual inventory");
    
    // 仮想在庫を算出する
    virtualMap = new HashMap<>();
    // Missing values count as zero. For example, inventory 10, pending 3 and ordered 5 give 10 + 3
    // − 5 = 8, while ordered 5 alone gives −5.
    for (Long goodsId : valueGoods) {
      GsQuantity virtualQuantity = GsQuantity.ZERO;
      GsQuantity value;
      
      value = inventoryMap.get(goodsId);
      if (value != null) virtualQuantity = virtualQuantity.add(value);
      value = reservedMap.get(goodsId);
      if (value != null) virtualQuantity = virtualQuantity.add(value);
      value = undeliveredMap.get(goodsId);
      if (value != null) virtualQuantity = virtualQuantity.subtract(value);
      
      virtualMap.put(goodsId, virtualQuantity);
    }
    if (log.isTraceEnabled()) log.trace("end of constructor "+new ETime());
  }

  /**
   * 商品の仮想在庫数を取得する
   */
  public GsQuantity getVirtualQuantity(Long goodsId)
  {
    // An id absent from every source map has no entry; it is reported as zero when it lies within
    // the computed scope.
    GsQuantity value = virtualMap.get(goodsId);
    if (value != null) return value;
    
    if (specGoods == null) return GsQuantity.ZERO;
    if (specGoods.contains(goodsId)) return GsQuantity.ZERO;
    
    // Reaching here means the id was outside the requested set. With assertions enabled this
    // fails; otherwise zero is returned.
    assert(false);
    return GsQuantity.ZERO;
  }
  
}
