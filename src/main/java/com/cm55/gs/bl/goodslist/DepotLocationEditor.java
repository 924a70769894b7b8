package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.server.DepotLocation.DepotLocationStore;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品とロケーションとその関係
 *
 */
public class DepotLocationEditor {

  private static final Logger log = LoggerFactory.getLogger(DepotLocationEditor.class);

  Session session;
  
  Long [] goodsIds;
  
  Depot depot;

  Map<Long, DepotLocation> locationsById;

  /**
   * Keyed by depot f_id. Each array runs parallel to goodsIds, so index i holds the slot for
   * goodsIds[i].
   */
  Map<Long, GoodsLocationSlot []> slotsByDepot;
  
  /**
   * Slots of the currently selected depot. The array is empty while no depot is selected, which
   * makes size return 0.
   */
  GoodsLocationSlot [] slots;

  public DepotLocationEditor(Session s, Long [] goodsIds) {
    this.session = s;
    this.goodsIds = goodsIds;
    slots = new GoodsLocationSlot[0];
    locationsById = new HashMap<>();
    DepotLocationStore locStore = (DepotLocationStore) s.getRelated(DepotLocation.class);
    for (DepotLocation loc: locStore.getAll(null)) {
      locationsById.put(loc.f_id, loc);
    }
    slotsByDepot = new HashMap<>();
  }
  
  public Depot getDepot() {
    return depot;
  }
  
  public void setDepot(Depot d) {
    this.depot = d;
    // A null depot only empties the current view. slotsByDepot keeps any earlier edits, so write
    // still saves them.
    if (d == null) {
      slots = new GoodsLocationSlot[0];
      return;
    }
    
    GoodsLocationSlot [] dataArray = slotsByDepot.get(d.f_id);
    // Reusing the cached array keeps unsaved edits for this depot when the user switches between
    // depots.
    if (dataArray != null) {
      slots = dataArray;
      return;
    }
    
    dataArray = new GoodsLocationSlot[goodsIds.length];
    // The array is registered before it is filled, and the loop below fills it in place.
    slotsByDepot.put(d.f_id, dataArray);
        
    // goodsIds, depotでselectされた商品,ロケーションIDペアのシーケンスを取得する。順序はdpl_number順である
    Map<Long, List<Long>> goodsLocs = new HashMap<>();
    
    // 商品〜在庫に紐づくDepotLocationを取得
    session.queryAsync(null, 
      "select GL.glc_goods_id, GL.glc_depot_loc_id from gs_goods_loc GL"
      + " left outer join gs_depot_loc DL on DL.f_id=GL.glc_depot_loc_id"
      + " where DL.dpl_depot_id="+d.f_id           // 対象のdepotのみ
      + " and GL.glc_goods_id in ([)"
      + " order by DL.dpl_number",                 // dpl_number順。これにより各商品に対するロケーションIDリストの順序が決まる
      new Object[] { goodsIds },
      new QueryResult.RowCallback() {
        @Override
        public void onRow(QueryResult qr) {
          Long goodsId = (Long) qr.getObject(0);
          Long locId = (Long) qr.getObject(1);
          // Groups the rows by goods id. The first row for a goods id creates its list, and later
          // rows append to it.
          List<Long> locList = goodsLocs.get(goodsId);
          if (locList == null) {
            locList = new ArrayList<>();
            goodsLocs.put(goodsId, locList);
          }
          locList.add(locId);
        }
      }
    );
    for (int i = 0; i < goodsIds.length; ++i) {
      Long goodsId = goodsIds[i];
      List<Long> goodsLocIds = goodsLocs.get(goodsId);
      // A goods with no location in this depot gets an empty slot, so every goods id has a slot at
      // its own index.
      if (goodsLocIds == null) {
        dataArray[i] = new GoodsLocationSlot(goodsId);
      } else {
        dataArray[i] = new GoodsLocationSlot(goodsId, goodsLocIds);
      }
    }
    slots = dataArray;
  }
  
  public int size() {
    return slots.length;
  }
  
  public GoodsLocationSlot get(int row) {
    return slots[row];
  }
  
  public boolean isModified() {
    // Only the current depot's slots are checked. Edits kept for other depots do not count here.
    for (GoodsLocationSlot slot:slots) {
      if (slot.isModified()) return true;
    }
    return false;
  }
  
  public void clearAll() {
    for (GoodsLocationSlot slot:slots) slot.clear();
  }
  
  public void addLocationToAll(Long locId) {
    for (GoodsLocationSlot slot:slots) slot.addLocation(locId);
  }

  /**
   * 自分が保有する編集された全てのスロットを書き込む
   */
  public void write() {
    if (log.isTraceEnabled()) log.trace("write "+slotsByDepot.size());
    // All slot writes run under one transaction taken from setSavePoint. commit is called after
    // every slot has been written, and rollback always runs in finally.
    Transaction savept = session.setSavePoint();
    try {
      // Loops over every depot selected so far, not only the current one.
      for (GoodsLocationSlot[] slots: slotsByDepot.values()) {
        if (log.isTraceEnabled()) log.trace("writing for a Depot");
        for (GoodsLocationSlot slot: slots) {
          slot.write();
        }
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  public class GoodsLocationSlot {
        
    Goods goods;
    
    /**
     * 書き込み時に照合されるロケーションID
     */
    Set<Long> savedLocIds = new HashSet<>();
    
    /**
     * 書き込み前の、編集された段階のロケーションID
     */
    Set<Long> currentLocIds = new HashSet<>();

    private GoodsLocationSlot(Long goodsId) {
      // The goods record is fetched by id through the session and cast to Goods.
      this.goods = (Goods) session.getById(goodsId);
    }
    
    private GoodsLocationSlot(Long goodsId, Collection<Long> locIds) {
      this(goodsId);
      // Both sets start equal, so a freshly loaded slot is not modified. currentLocIds is a
      // separate copy, so edits never change savedLocIds.
      this.savedLocIds = new HashSet<>(locIds);
      this.currentLocIds = new HashSet<>(savedLocIds);
    }
    
    public Goods getGoods() {
      return goods;
    }
    
    /**
     * このスロットは編集されているか？
     */
    public boolean isModified() {
      // This is set equality, so order does not matter. For example, saved {3,7} and current {7,3}
      // are not modified, while current {3} is.
      return !currentLocIds.equals(savedLocIds);
    }
    
    /**
     * 各ロケーションを「、」で区切って連結して返す
     */
    public String getLocationString() {
      if (currentLocIds.size() == 0) return "";
      StringBuilder buf = new StringBuilder();
      for (Long goodsLocId: currentLocIds) {
        if (buf.length() > 0) buf.append("、");
        DepotLocation depotLoc = locationsById.get(goodsLocId);
        // Each part reads as depot number, "-", location number, a space, then the location name.
        // The order follows HashSet iteration, not dpl_number. A depot must be set, and every id
        // must be present in the location cache built by the constructor.
        buf.append(depot.dpt_number+"-"+depotLoc.dpl_number+" "+depotLoc.dpl_name);
      }
      return buf.toString();
    }
    
    /**
     * このスロットに登録されている全てのロケーションIDをクリアする。
     */
    public void clear() {
      // After a clear, the slot counts as modified only if it had saved locations.
      currentLocIds = new HashSet<>();
    }
    
    /**
     * 指定されたロケーションIDをこの商品の関連に追加する。すでにあれば何もしない
     * @param locId
     */
    public void addLocation(Long locId) {
      // Adding an id that is already present changes nothing, so isModified stays as it was.
      currentLocIds.add(locId);
    }
    
    /**
     * このスロットを書き込む
     */
    private void write() {
      if (log.isTraceEnabled()) log.trace("DataSlot.write "+goods.getFullName()+","+isModified());
      // An unmodified slot does no database work at all.
      if (!isModified()) return;
      
      // Each slot takes its own transaction from setSavePoint. A DbException in either loop
      // skips commit and is passed on to the caller.
      Transaction savept = session.setSavePoint();      
      try {
        GoodsLocationStore goodsLocStore = 
          (GoodsLocationStore) session.getRelated(GoodsLocation.class);
        
        // まず、読み込み時のロケーションIDに対応する関連を全て削除する
        for (Long goodsLocId: savedLocIds) {
          // Every saved link is deleted before the new ones are created, so even links that did
          // not change are deleted and then created again.
          GoodsLocation goodsLoc = goodsLocStore.findByLocAndGoods(goodsLocId, goods.f_id);
          goodsLoc.delete(null);
        }
        // 次に、編集後のロケーションIDそれぞれについて関連を作成する
        for (Long goodsLocId: currentLocIds) {
          GoodsLocation goodsLoc = goodsLocStore.newRecord();
          goodsLoc.glc_depot_loc_id = goodsLocId;
          goodsLoc.glc_goods_id = goods.f_id;
          goodsLoc.write(null);
        }
        savept.commit();
      } catch (DbException ex) {
        // 書き込めなかった場合はロールバックし、例外を呼び出し側へ伝える
        throw ex;
      } finally {
        savept.rollback();
      }
    }
  }
}
