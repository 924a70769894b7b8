/*
 * Keeps an ordered list of goods ids for a list editor and loads it lazily from the database on
 * the first size or get. Items hold only the id, and getGoods fetches the record through the
 * session on every call. reset forces the next access to reload, and refreshRows replaces the list
 * outright. delete deletes the goods from the database before taking it out of the list.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品リストを作成するための編集を行うクラス
 *
 */
public class GoodsListLogic {

  private static final Logger log = LoggerFactory.getLogger(GoodsListLogic.class);
  
  private Session session;
  
  /**
   * Null means the list has not been loaded, either at first or after reset.
   */
  private List<GoodsListItem> items; 
    
  public GoodsListLogic(Session s) {
    this.session = s;
  }
  
  public int size() {
    ensureLoaded();
    return items.size();
  }
  
  public GoodsListItem getRow(int row) {
    ensureLoaded();
    return items.get(row);
  }
  
  /**
   * 指定された商品IDを持つアイテムのインデックスを取得する
   * @param personId 検索する商品ID
   * @return リスト内のインデックス、ないなら−１
   */
  public int indexOf(Long personId) {
    // This does not trigger loading, so items must already be loaded. It is a linear scan that
    // returns the first match.
    for (int i = 0; i < items.size(); ++i) {
      if (items.get(i).goodsId.equals(personId)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * 商品リストをロードしなおす。
   */
  public void reset() {
    items = null;
  }
  
  private void ensureLoaded() {
    if (items != null) return;
    
    
    // Goods with a non-null gds_system are left out. f_id breaks ties between equal reading and
    // name, so the order is fully determined.
    Long [] ids = session.queryArray(Long.class, "select f_id from gs_goods  where gds_system is null order by gds_yomi,gds_name,f_id");
    items = new Converter<Long, GoodsListItem>(GoodsListItem.class) {
      @Override
      public GoodsListItem convert(Long id) {
        return new GoodsListItem(id);
      }
    }.toArrayList(ids);
  }
  
  public int add(Long goodsId) {
    // The new item goes at the end, not into its sorted position, and its index is returned. The
    // list must already be loaded.
    items.add(new GoodsListItem(goodsId));
    return items.size() - 1;
  }
  
  /**
   * 指定された行の商品を削除する。
   * @param row 削除する商品
   * @return 削除できたならtrue、できなかったならfalse。
   */
  public boolean delete(int row) {
    Goods goods = getRow(row).getGoods();
    try {
      goods.deleteCascade(null);
      // The item is removed only after deleteCascade succeeds. If a DbException is thrown, the
      // list is unchanged and false is returned.
      items.remove(row);
      return true;
    } catch (DbException ex) {
      return false;
    }
  }
  
  public Long [] getIdArray() {
    // Returns the ids in the current list order, including any items added at the end.
    return new Converter<GoodsListItem, Long>(Long.class) {
      @Override
      public Long convert(GoodsListItem slot) {
        return slot.goodsId;
      }
    }.convertArray(items);
  }
  
  public void refreshRows(Long [] ids) {
    GoodsListItem [] converted = new Converter<Long, GoodsListItem>(GoodsListItem.class) {
      @Override
      public GoodsListItem convert(Long id) {
        return new GoodsListItem(id);
      }
    }.toTypedArray(ids);
    // An ArrayList is used so that add and delete still work. Since items is now
    // non-null, ensureLoaded will not replace it.
    this.items = new ArrayList<>(converted.length);
    for (int i = 0; i < converted.length; ++i) items.add(converted[i]);
  }
  
  public class GoodsListItem {
    
    public final Long goodsId;
    
    private GoodsListItem(Long goodsId) {
      this.goodsId = goodsId;
    }
    
    public Goods getGoods() {
      return (Goods) session.getById(goodsId);
    }
  }
}
