/*
 * Loads every goods group from the session's store, pairs each with its rate from the given map,
 * and keeps the pairs in an array sorted by the current sort type. setSortType re-sorts that array
 * in place, so an index passed to get(int) refers to the current order and points at a different
 * entry after the sort type changes. Entries are edited through setRate, and getMap collects the
 * edited rates back into a map keyed by group ID.
 */
package com.cm55.gs.bl.report;

import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 商品グループと手数料率のリスト。<br/>
 * ソートタイプに従って商品グループを並べ替え、対応する手数料率を保持する。
 */
public class GroupRateList {
  
  private static final Logger LOG = LoggerFactory.getLogger(GroupRateList.class);
  
  public static enum SortType {
    CODE("コード"), 
    NAME("名前"), 
    YOMI("よみ"), 
    RATE("手数料率");
    
    /**
     * Built from values() in declaration order, so DESCRIPTIONS[i] is the label of the constant
     * whose ordinal is i.
     */
    public static final String[] DESCRIPTIONS = new Converter<SortType, String>(String.class) {
      public String convert(SortType input) { return input.desc; }
    }.toTypedArray(values());
    
    public final String desc;
    
    SortType(String desc) {
      this.desc = desc;
    }
  }
  
  
  /**
   * CODE matches the initial sort the constructor performs.
   */
  private SortType sortType = SortType.CODE;
  
  /**
   * Assigned once in the constructor; sort() only reorders this same array.
   */
  private GroupRateEntry[] rows;
  
  /** 
   * 全ての商品グループと手数料設定マップから商品グループリストを作成する。<br/> 
   */
  public GroupRateList(  
      Session session,
      Map<Long, Integer> rateMap /** 商品グループIDをキーとする手数料設定マップ */
  ) {
    // 全ての商品グループを取得する
    GoodsGroup.GoodsGroupStore goodsGroupStore = (GoodsGroup.GoodsGroupStore)session.getRelated(GoodsGroup.class);
    GoodsGroup[] groups = goodsGroupStore.getAll(null);
        
    // 全ての商品グループから、GroupRateEntryを作成
    rows = new Converter<GoodsGroup,GroupRateEntry>(GroupRateEntry.class) {
      public GroupRateEntry convert(GoodsGroup group) {
        // A group with no key in rateMap gets a null rate, so the entry starts out with no rate.
        return new GroupRateEntry(group, rateMap.get(group.f_id));
      }
    }.toTypedArray(groups);
    
    // 初期ソート。コードにより
    sort();
  }
  
  /**
   * ソートタイプをセットする
   */
  public void setSortType(SortType sortType) {
    this.sortType = sortType;
    sort();
  }
  
  /**
   * ソートタイプを取得する
   */
  public SortType getSortType() {
    return sortType;
  }

  /**
   * ソートする。ソートタイプに従う。
   * 手数料率が同一の場合、よみの昇順とする
   */
  private void sort() {
    // Shared by two cases: YOMI uses it alone, and RATE uses it to break ties.
    final Comparator<GroupRateEntry> yomiComp = new Comparator<GroupRateEntry>() {
      public int compare(GroupRateEntry o1, GroupRateEntry o2) {
        return o1.group.ggr_yomi.compareTo(o2.group.ggr_yomi);
      }
    };
    
    Comparator<GroupRateEntry> comp = null;
    switch(sortType) {
    case CODE:
      comp = new Comparator<GroupRateEntry>() {
        public int compare(GroupRateEntry o1, GroupRateEntry o2) {
          // Orders by ascending group code.
          return o1.group.ggr_code - o2.group.ggr_code;
        }
      }; break;
    case NAME:
      comp = new Comparator<GroupRateEntry>() {
        public int compare(GroupRateEntry o1, GroupRateEntry o2) {
          return o1.group.ggr_name.compareTo(o2.group.ggr_name);
        }
      };
      break;
    case RATE: 
      comp = new Comparator<GroupRateEntry>() {
        public int compare(GroupRateEntry o1, GroupRateEntry o2) {
          int cmp;
          // A null rate sorts before any set rate, so rates null, 10, 5 come out as null, 5, 10.
          // Equal rates fall through to the yomi order, so two entries at rate 5 with yomi "か" and
          // "あ" end up with "あ" first.
          Integer v1 = o1.rate;
          Integer v2 = o2.rate;
          if (v1 == null && v2 == null) cmp = 0;
          else if (v1 == null) cmp = -1;
          else if (v2 == null) cmp = 1;
          else cmp = v1-v2;
          if (cmp != 0) return cmp;
          return yomiComp.compare(o1,  o2);
        }
      };
      break;
    case YOMI:
      comp = yomiComp;
      break;
    default:
      assert false;
    }
    // Arrays.sort on objects is stable, so entries that compare equal keep the order they had from
    // the previous sort.
    Arrays.sort(rows, comp);
  }
  
  /**
   * リストのサイズを取得する
   */
  public int size() {
    return rows.length;
  }
  
  /**
   * エントリを取得する
   */
  public GroupRateEntry get(int row) {
    // The index follows the current sort order; a value outside 0..size()-1 throws
    // ArrayIndexOutOfBoundsException.
    return rows[row];
  }
  
  /**
   * 商品グループIDをキーとするマップに変換する
   */
  public Map<Long, Integer> getMap() {
    Map<Long, Integer> map = new HashMap<Long, Integer>();
    for (GroupRateEntry slot: rows) {
      // Entries without a rate are left out. For example, groups 1, 2 and 3 with rates 5, null and
      // 8 give the map {1=5, 3=8}.
      if (slot.rate == null) continue;
      map.put(slot.group.f_id, slot.rate);
    }
    return map;
  }
  
  /**
   * 商品グループ設定
   */
  public class GroupRateEntry {
    
    /**
     * Private, so only the enclosing list creates entries. Being an inner class, each entry is
     * tied to its GroupRateList instance.
     */
    private GroupRateEntry(GoodsGroup group, Integer rate) {
      this.group = group;
      this.rate = rate;
    }
    
    GoodsGroup group;
    
    Integer rate;

    public GoodsGroup getGroup() {
      return group;
    }
    
    public Integer getRate() {
      return rate;
    }
    
    public void setRate(Integer rate) {
      this.rate = rate;
    }
    
  }
  
}
