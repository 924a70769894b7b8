/*
 * Holds the depot locations assigned to one goods record as a sorted list of slots, each wrapping
 * a GoodsLocation row. The constructor loads the existing rows through the goods record's session,
 * addLoc inserts a new row and re-sorts, and removeSlot deletes one. Both return null on success
 * or a user-facing message string on rejection. The list is kept ordered by depot number, then
 * location number, so row indexes match the display order.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 商品指定されたロケーションデータを格納する
 */
public class GoodsLocsModel
{

  
  public class GoodsLocSlot implements Comparable<GoodsLocSlot>
  {
    public final GoodsLocation goodsLoc;

    private GoodsLocSlot(GoodsLocation goodsLoc)
    {
      this.goodsLoc = goodsLoc;
    }
    
    private void delete()
    {
      goodsLoc.delete(null);
    }
    
    public String getDepotLocCode()
    {
      return goodsLoc.getDepotLocation().getFullNumber();
    }
    
    public String  getDepotLocName() {
      return goodsLoc.getDepotLocation().dpl_name;
    }
    
    @Override
    public int compareTo(GoodsLocSlot that)
    {
      com.cm55.gs.db.server.DepotLocation thisDepotLoc = goodsLoc.getDepotLocation();
      com.cm55.gs.db.server.DepotLocation thatDepotLoc = that.goodsLoc.getDepotLocation();
      com.cm55.gs.db.server.Depot thisDepot = thisDepotLoc.getDepot();
      com.cm55.gs.db.server.Depot thatDepot = thatDepotLoc.getDepot();
      
      int r=thisDepot.dpt_number - thatDepot.dpt_number;
      if (r!=0) return r;
      
      return thisDepotLoc.dpl_number - thatDepotLoc.dpl_number;
    }
    
  }

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(GoodsLocsModel.class);

  protected Session session;

  /** 商品 */
  protected Goods goods;

  /** ロケーション指定 */
  protected ArrayList<GoodsLocSlot> slotList;

  public GoodsLocsModel(Goods goods)
  {
    this.goods = goods;
    session = goods.getSession();

    GoodsLocation.GoodsLocationStore locStore = session.getRelated(GoodsLocation.class);

    slotList = new Converter<GoodsLocation, GoodsLocSlot>(GoodsLocSlot.class) {

      @Override
      public GoodsLocSlot convert(GoodsLocation goodsLoc)
      {
        return new GoodsLocSlot(goodsLoc);
      }
      
    }.toArrayList(locStore.findByGoodsSorted(goods.f_id));
    
    if (log.isTraceEnabled()) 
      log.trace("GoodsLocsModel "+goods.getFullName()+","+slotList.size());
  }

  public int size()
  {
    return slotList.size();
  }

  public GoodsLocSlot getSlot(int index)
  {
    return slotList.get(index);
  }

  /**
   * Compares locations by reference, so a slot is found only when the same DepotLocation object is
   * passed in; returns -1 when none matches.
   */
  public int indexOfDepotLoc(com.cm55.gs.db.server.DepotLocation depotLoc)
  {
    for (int i=0; i<slotList.size(); i++) {
      if (slotList.get(i).goodsLoc.getDepotLocation() == depotLoc) return i;
    }
    return -1;
  }

  public String addLoc(com.cm55.gs.db.server.DepotLocation depotLoc)
  {
    // 同じものがないかチェック
    for (GoodsLocSlot slot:slotList) {
      if (slot.goodsLoc.getDepotLocation() != depotLoc) continue;
      return "このロケは既に指定されています";
    }
    
    GoodsLocation.GoodsLocationStore locStore = session.getRelated(GoodsLocation.class);
    GoodsLocation newLoc = locStore.newRecord();
    newLoc.glc_depot_loc_id = depotLoc.f_id;
    newLoc.glc_goods_id = goods.f_id;
    // The row is written to the database before the slot is added, so if the insert throws, the
    // list gains no entry.
    newLoc.insert(null);
    
    slotList.add(new GoodsLocSlot(newLoc));
    
    // ソート
    GoodsLocSlot[] slots = slotList.toArray(new GoodsLocSlot[0]);
    Arrays.sort(slots);
    slotList = new ArrayList<>(Arrays.asList(slots));
    
    return null;
  }

  /** ロケーション指定を削除する */
  public String removeSlot(int index)
  {
    try {
      slotList.get(index).delete();
      slotList.remove(index);
      return null;
    } catch (DatabaseException e) {
      return "削除できません";
    }
  }


}
