/*
 * Loads, once in the constructor, the valid stocktake data rows for one goods record and exposes
 * them as a fixed array of slots read by index. The query joins each row to its input record but
 * selects only the data ids, and the rows come back in whatever order the database yields.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * 棚卸データモデル。
 */
public class StocktakeDataModel
{
  private static final Logger log = LoggerFactory.getLogger(StocktakeDataModel.class);

  private Session session;
  
  /** 対象商品 */
  private Goods goods;
    
  /** 対象データ */
  private DataSlot[] dataSlots;
  
  public StocktakeDataModel(Goods goods) {
    this.goods = goods;
    this.session = goods.getSession();
    StocktakeData.StocktakeDataStore dataStore = session.getRelated(StocktakeData.class);
    StocktakeData[] data = dataStore.getRecordsBySql((ProgressInfo) null, 
        "select STD.f_id from gs_stocktake_data STD " +
        "left outer join gs_stocktake_input STI on STI.f_id=std_input_id where std_valid=1 and std_goods_id="+goods.f_id);
    // Each slot only wraps a record. The array is never reloaded, so a new model is needed to see
    // later changes.
    this.dataSlots = new Converter<StocktakeData, DataSlot>(DataSlot.class) {
      @Override
      protected DataSlot convert(StocktakeData data) {
        return new DataSlot(data);
      }
    }.toTypedArray(data);
  }
  
  public int size() {
    return dataSlots.length;
  }
  
  public DataSlot getSlot(int index) {
    return dataSlots[index];
  }
  
  public class DataSlot {
    
    public final StocktakeData data;
    
    private DataSlot(StocktakeData data) {
      this.data = data;
    }
    
  }
}
