/*
 * Finds goods that share a JAN code and lets the user keep one goods per shared code while the
 * rest are deleted. The constructor queries every goods row whose positive JAN code occurs more
 * than once. It groups those rows by code into Entry objects sorted by code, each holding one
 * GoodsSlot per goods. GoodsSlot.select marks one slot per group as the keeper and flags the group
 * as fixing. getSummary and getTargetCount report on flagged groups, and repair deletes the
 * unselected goods of each flagged group when nothing else references them.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DuplicateJanList {

  /**
   * Groups sort by janCode as text, so codes compare character by character, not numerically.
   */
  public class Entry implements Comparable<Entry> {
    
    public final String janCode;
    protected ArrayList<GoodsSlot> goodsSlots = new ArrayList<GoodsSlot>();
    /**
     * Set by GoodsSlot.select and cleared by clearSelection; only groups with this flag are
     * counted, summarized or repaired.
     */
    protected boolean fixing;
    
    private Entry(String code) {
      this.janCode = code;
    }
    
    private void addGoods(Long goodsId) {
      goodsSlots.add(new GoodsSlot(this,goodsId));
    }
    
    public int compareTo(Entry that) {
      return janCode.compareTo(that.janCode);
    }
    
    public int size() {
      return goodsSlots.size();
    }
    
    public GoodsSlot get(int row) {
      return goodsSlots.get(row);
    }
    
    public boolean isRepairTarget() {
      return fixing;
    }
   
    public void clearSelection() {
      fixing = false;
      for (GoodsSlot goodsSlot: goodsSlots) goodsSlot.selection = false;
    }

    /** 修正対象を切り替える。対象にするときは先頭の商品を保持商品とする */
    public void toggleRepairTarget() {
      if (fixing) clearSelection();
      else goodsSlots.get(0).select();
    }
    

  }
  
  public class GoodsSlot {
    
    protected Entry group;
    public final Goods goods;
    protected boolean selection;
    
    private GoodsSlot(Entry janGroup, Long goodsId) {
      this.group = janGroup;
      // The Goods is fetched once when the slot is built and kept, so later reads see that
      // instance.
      this.goods = goodsStore.findById(goodsId);
    }
    
    public Goods getGoods() {
      return goods;      
    }
    
    public boolean getSelection() {
      return selection;
    }
    
    public void select() {
      // group内の他の選択を解除
      for (GoodsSlot goodsSlot: group.goodsSlots) goodsSlot.selection =false;
      // 自分はtrueにしておく
      selection = true;
      // groupは修正対象
      group.fixing = true;
      
    }

    /** 保持商品の選択を切り替える。選択を外すとグループは修正対象でなくなる */
    public void toggleSelection() {
      if (selection) group.clearSelection();
      else select();
    }
    
    public GsQuantity getQuantity() {
      GoodsInventory.GoodsInventoryStore store = session.getRelated(GoodsInventory.class);
      GoodsInventory inv = store.findByGoodsId(goods.f_id);
      // Goods with no inventory row report zero quantity.
      if (inv == null) return GsQuantity.ZERO;
      return inv.giv_quantity;
    }
  }
  
  private static final Logger logger = LoggerFactory.getLogger(DuplicateJanList.class);
  
  protected Session session;
  protected Goods.GoodsStore goodsStore;
  protected Entry[] groups;

  public DuplicateJanList(Session session) {
    this.session = session;
    goodsStore = session.getRelated(Goods.class);
    Map<String,Entry> codeMap = new HashMap();
    
    // JANコードが重複している商品を読み込み
    QueryResult qr = session.queryResult("select gds_jan_code, f_id from gs_goods A where"+
        "(select count(*) from gs_goods B "+
          " where A.gds_jan_code=B.gds_jan_code) > 1"+
          " and A.gds_jan_code > 0");
    try {
      while (qr.next()) {
        // The code is read as an object, turned into text, and its first character dropped. For
        // example, text 12345 becomes 2345, and rows whose full codes match join one group.
        String janCode = qr.getObject(0)+""; // 数字
        String codeKey = janCode;
        janCode = janCode.substring(1);  // 先頭の1文字を取り除いたもの
        Long goodsId = qr.getObject(1);
        
        // このjanCodeがマップに登録されていないか
        Entry janSlot = codeMap.get(codeKey);
        if (janSlot == null) {
          // 新設
          janSlot = new Entry(janCode);
          codeMap.put(codeKey, janSlot);
        }
        // このJanCodeと商品を追加
        janSlot.addGoods(goodsId);
      }
    } finally {
      qr.close();
    }
    
    // HashMap order is arbitrary, so sorting by janCode gives a stable display order.
    groups = codeMap.values().toArray(new Entry[0]);
    Arrays.sort(groups);
  }

  public int size() {
    return groups.length;
  }
  
  public Entry get(int row) {
    return groups[row];
  }
  
  public int getTargetCount() {
    int numFixing = 0;
    for (Entry janSlot: groups) {
      if (janSlot.fixing) numFixing++;
    }
    return numFixing;
  }
  
  public String getSummary() {
    int numFixing = 0;
    int numRemoving = 0;
    for (Entry janSlot: groups) {
      if (!janSlot.fixing) continue;
      numFixing++;
      // A fixing group always has exactly one selected slot, so a group of three goods adds two to
      // the deletion count.
      numRemoving += (janSlot.goodsSlots.size() -1); // 選択されていない商品を削除する
    }
    if (numFixing == 0) return "";
    return "修正対象JAN数："+numFixing+"　削除商品数："+numRemoving;
  }

  /**
   * 修正を実行する。
   */
  public String repair() {
    StringBuilder errorMessage = new StringBuilder();
    int errorCount = 0;
    
    if (logger.isTraceEnabled()) logger.trace("repair");
    
    TableMapping mapping = TableMapping.getMapping(Goods.class);
    if (logger.isTraceEnabled()) {
      // Lists the tables that refer to Goods, for tracing only.
      for (TableMapping m:mapping.getReferredFrom()) {
        logger.trace(" foreignFrom:"+m.getRecordClass().getSimpleName());
        
      }
    }

    int undeleted = 0;
    
    for (Entry janSlot: groups) {
      if (!janSlot.fixing) continue;
      for (GoodsSlot goodsSlot: janSlot.goodsSlots) {
        if (goodsSlot.selection) continue;
        Goods goods = goodsSlot.goods;
        
        // A non-null result from checkReferences blocks deletion and is reported; null lets
        // deleteCascade remove the goods.
        String check = goods.checkReferences();
        if(logger.isTraceEnabled()) logger.trace(goods.getFullName()+", "+check);
        if (check != null) {
          // At most ten lines go into the message, but undeleted counts every blocked goods. For
          // example, twelve blocked goods give ten lines and a total of 12.
          if (errorCount < 10) {
            errorMessage.append(goods.gds_code+"："+goods.getFullName()+"　"+check+"\n");
            errorCount++;
          }
          undeleted++;          
        } else {
          goods.deleteCascade(null);
        }
      }
    }
    if (errorMessage.length() > 0) {
      errorMessage.append("\n"+undeleted+" 件の商品を削除できませんでした");
      return errorMessage.toString();
    }
    // null means every unselected goods in the flagged groups was deleted.
    return null;
  }
}
