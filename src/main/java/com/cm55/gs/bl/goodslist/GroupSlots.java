/*
 * Keeps an in-memory, sorted list of every goods group in the session, one slot per group, where
 * each slot exposes that group's goods and can attach or detach goods. The group list loads lazily
 * on the first size or getSlot call. It is dropped whenever the sort mode changes, so the next
 * read reloads and re-sorts it. Every change to a goods or group record is checked with
 * synchronize first, and a non-null result comes back as the error message with nothing changed.
 * Otherwise the record is written or deleted through the session, and then the in-memory list is
 * updated.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupSlots  {
  
  private Session session;
  private List<GroupSlot> groupSlots;
  /**
   * A null groupSlots means the list is not loaded. Ordering starts as code order.
   */
  private SortMode sortType = SortMode.CODE;
  


  /**
   * 商品リストでのソート種類
   *
   */
  public static enum SortMode {
    CODE("コード順"), NAME("名称順"), YOMI("よみ順");
    
    public final String desc;    
    SortMode(String desc) {
      this.desc = desc;
    }
    
    /**
     * Display labels built from each mode's desc, taken from values().
     */
    public static final String[] descriptions = new Converter<SortMode, String>(String.class) {
      public String convert(SortMode sortType) {
        return sortType.desc;
      }
    }.toTypedArray(values());
  }
    
  public GroupSlots(Session session) {
    this.session = session;
  }
  
  public SortMode getSortType() {
    return sortType;
  }
  
  /**
   * ソート種別をセットする。
   * @param type ソート種別
   */
  public void setSortType(SortMode type) {
    // Clearing the list makes ensureLoaded re-read it from the store and sort it with the new mode
    // on the next access, so row indexes that callers hold before this call no longer apply.
    sortType = type;
    groupSlots = null;
  }
  
  public int size() {
    ensureLoaded();
    return groupSlots.size();
  }
  
  public GroupSlot getSlot(int row) {
    ensureLoaded();
    return groupSlots.get(row);
  }
  
  public class GroupSlot {
    /**
     * Only GroupSlots creates slots, so every slot belongs to one list.
     */
    private GroupSlot(GoodsGroup group) {
      this.group = group;
    }
    private GoodsGroup group;
    /**
     * Filled from group.getGoods() into a mutable ArrayList so that addGoods and removeGoods can
     * edit it in place.
     */
    private List<Goods> goodsList;
    
    public GoodsGroup getGroup() {
      return group;
    }
    
    public int getGoodsCount() {
      ensureGoodsLoaded();
      return goodsList.size();
    }
    
    public Goods getGoods(int row) {
      ensureGoodsLoaded();
      return goodsList.get(row);
    }
    
    /**
     * Collects the goods ids into a set, so duplicates collapse into one entry.
     */
    public Set<Long> getGoodsIds() {
      ensureGoodsLoaded();
      Set<Long> result = new HashSet<>();
      for (Goods goods: goodsList) result.add(goods.f_id);
      return result;
    }
    
    /**
     * グループに商品を登録する。
     * @param goods 登録する商品
     * @return エラーメッセージ。登録できた場合はnull
     */
    public String addGoods(Goods goods) {
      // synchronize runs first. A non-null result is turned into a String by concatenation and
      // returned, and the goods is left unwritten.
      Object message = goods.synchronize(null);
      if (message != null) return ""+message;
      if (goodsList == null) ensureGoodsLoaded();
      goods.gds_goods_group_id = group.f_id;
      goods.write(null);
      goodsList.add(goods);
      return null;
    }
    
    /**
     * The index refers to goodsList as it was filled by the last read through this slot.
     */
    public String removeGoods(int index) {
      Goods goods = goodsList.get(index);
      Object message = goods.synchronize(null);
      if (message != null) return ""+message;
      goods.gds_goods_group_id = null;
      goods.write(null);
      goodsList.remove(index);
      return null;
    }
    
    private void ensureGoodsLoaded() {
      goodsList = new ArrayList<>(Arrays.asList(group.getGoods()));
    }
  }
  
  /**
   * Re-sorts the whole list after appending, then finds the new slot by identity (==) rather than
   * equals. Example: in code order, a group with code 5 added to codes [3, 7] returns 1. It does
   * not call ensureLoaded, so the list must already be loaded.
   */
  public int addGroup(GoodsGroup group) {
    groupSlots.add(new GroupSlot(group));
    sort();
    for (int i = 0; i < groupSlots.size(); i++) {
      if (groupSlots.get(i).group == group) return i;
    }
    assert false;
    return -1;
  }
  
  private void ensureLoaded() {
    if (groupSlots != null) return;
    
    GoodsGroup.GoodsGroupStore store = session.getRelated(GoodsGroup.class);
    groupSlots = new ArrayList<>();
    for (GoodsGroup group: store.getAll(null)) {
      groupSlots.add(new GroupSlot(group));
    }
    
    sort();
  }
  
  /**
   * Collections.sort is stable, so groups with equal keys keep their load order.
   */
  private void sort() {
    switch (sortType) {
      case CODE:
        Collections.sort(groupSlots, new Comparator<GroupSlot>() {
          public int compare(GroupSlot gs1, GroupSlot gs2) {
            // Ascending by the difference of ggr_code values.
            return gs1.group.ggr_code-gs2.group.ggr_code;
          }
        });
        break;
      case NAME:
        Collections.sort(groupSlots, new Comparator<GroupSlot>() {
          public int compare(GroupSlot gs1, GroupSlot gs2) {
            return gs1.group.ggr_name.compareTo(gs2.group.ggr_name);
          }
        });
        break;
      case YOMI:
        Collections.sort(groupSlots, new Comparator<GroupSlot>() {
          public int compare(GroupSlot gs1, GroupSlot gs2) {
            return gs1.group.ggr_yomi.compareTo(gs2.group.ggr_yomi);
          }
        });
        break;
      default:
        assert false;
    }
  }
  
  /**
   * The new record gets only its name before it is written. It is appended to the end without
   * sorting, so the returned index is the last row until the next reload.
   */
  public int createGroup(String name) {
    ensureLoaded();
    GoodsGroup.GoodsGroupStore store = session.getRelated(GoodsGroup.class);
    GoodsGroup group = store.newRecord();
    group.ggr_name = name;
    group.write(null);
    GroupSlot slot = new GroupSlot(group);
    groupSlots.add(slot);
    return groupSlots.size()-1;
  }
  
  /**
   * Every synchronize check, on the group and then on each of its goods, runs before any write. A
   * failure at any point therefore returns the message with nothing changed. Only after that are
   * the goods detached and the group deleted.
   */
  public String removeGroup(int row) {
    GroupSlot slot = getSlot(row);
    
    Object message;
    if ((message = slot.getGroup().synchronize(null)) != null) return ""+message;
    
    // Uses slot.goodsList as it was filled by the slot's last read, loading it if never read.
    if (slot.goodsList == null) slot.ensureGoodsLoaded();
    for (Goods goods: slot.goodsList) {
      if ((message = goods.synchronize(null)) != null) return ""+message;
    }

    for (Goods goods: slot.goodsList) {
      assert goods.gds_goods_group_id != null;
      goods.gds_goods_group_id = null;
      goods.write(null);
    }
    
    slot.getGroup().delete(null);
    
    groupSlots.remove(row);
    return null;
  }
}
