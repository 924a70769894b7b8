/*
 * Loads the ids of every stocktake, in id order, into a list of slots that callers read, count and
 * delete by row index. Each slot holds only an id and fetches its Stocktake from the shared
 * session on every access, so records are read fresh.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 棚卸の一覧を保持するモデル。
 */
public class StocktakeRowModel
{
  private static final Logger log = LoggerFactory.getLogger(StocktakeRowModel.class);
  
  private Session session; 
  public StocktakeRowModel(Session session) {
   this.session = session;
   reset();
  }
  
  /**
   * Rebuilds the slot list from the database and discards any previous rows. The constructor calls
   * it, so the list is never null.
   */
  public void reset() {
    // すべての棚卸を読み込む
    Long[] ids = session.queryArray(Long.class, "select f_id from gs_stocktake order by f_id");
    StocktakeSlot[] slots = new Converter<Long, StocktakeSlot>(StocktakeSlot.class) {
      @Override
      public StocktakeSlot convert(Long id) {
        return new StocktakeSlot(id);
      }
    }.toTypedArray(ids);
    this.slots = new ArrayList<>(Arrays.asList(slots));
  }
  
  public int size() {
    return slots.size();
  }
  
  public StocktakeSlot slotAt(int row) {
    return slots.get(row);
  }
  
  /**
   * Deletes the record and its dependent data first, then drops the row, so every row index above
   * it shifts down by one.
   */
  public void delete(int row) {
    Stocktake stocktake = slotAt(row).getStocktake();
    Stocktake.StocktakeStore store = session.getRelated(Stocktake.class);
    store.deleteCascade(stocktake);
    slots.remove(row);
  }
  
  public class StocktakeSlot {
    
    private StocktakeSlot(Long id) {
      this.stocktakeId = id;
    }
    
    public Stocktake getStocktake() {
      return(Stocktake)session.getById(stocktakeId);
    }
    
    private Long stocktakeId;
  }
  
  private List<StocktakeSlot> slots;

}
