/*
 * Maps the gs_goods_group table of goods groups, each with a name, a reading, a unique integer
 * code and flags, and its nested store adds the lookups built on that code. The store reads by raw
 * SQL through session and always closes each QueryResult in a finally block. It resolves ids to
 * records with session.getById. New codes come from the current maximum, and lookups go by code or
 * by a substring of name or reading. Bulk calls return ids, codes or an id-to-code map, while
 * getGoods goes the other way, from one group to the goods whose group id points at it.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * グループ
 */
@Table2(
  tableName="gs_goods_group", 
  entityType=GoodsGroup.GoodsGroupStore.class,
  sequence="ggr"
)
public class GoodsGroup extends Record {
  
  public static class GoodsGroupStore extends Store<GoodsGroup> {
    
    public GoodsGroupStore(Session gm, TableMapping ti) {
      super(gm, ti);
    }

    /**
     * 新しいコードを取得する。
     */
    public int getCode() {
      Integer num = null;
      QueryResult qr = session.queryResult("select max(ggr_code) from gs_goods_group");
      try {
        if (qr.next()) num = (Integer)qr.getObject(0);
      } finally {
        qr.close();
      }
      // An empty table gives a null maximum, so the first code issued is 1; otherwise a maximum of
      // 41 yields 42.
      if (num == null) num = 0;
      return num + 1;
    }
    
    public GoodsGroup findByCode(int code) {
      QueryResult qr = session.queryResult("select f_id from gs_goods_group where ggr_code="+code);
      try {
        if (qr.next()) {
          Long id = (Long)qr.getObject(0);
          // Only the first matching row is used; with no row the method falls through and returns
          // null.
          return (GoodsGroup)session.getById(id);
        }
      } finally {
        qr.close();
      }
      return null;
    }
    
    @Override
    public GoodsGroup[] getAll(ProgressInfo prog) {
      GoodsGroup[] recs = super.getAll(prog);
      // Sorts the records returned by the base store into ascending ggr_code order, so callers see
      // groups listed by code rather than by storage order.
      Arrays.sort(recs, new Comparator<GoodsGroup>() {
        public int compare(GoodsGroup rec1, GoodsGroup rec2) {
          return rec1.ggr_code - rec2.ggr_code;
        }
      });
      return recs;
    }
    
    /**
     * 指定文字列を名前もしくはヨミに含むグループを検索する
     */
    public Set<Long> searchIds(String name, String yomi) {
      name = StringUtil.blankToNull(name);
      yomi = StringUtil.blankToNull(yomi);
      // blankToNull treats blank and null input alike; when both terms are absent no query runs
      // and an empty set comes back.
      if (name == null && yomi == null) return Collections.EMPTY_SET;
      
      String conds = "";

      List<Object> params = new ArrayList<Object>();
      if (name != null) {
        conds += "ggr_name like ? or ggr_yomi like ?";
        // Each given term is matched as a substring of both name and reading. With name "ab" and
        // yomi "cd" the query gets four ORed LIKE conditions and the params %ab%, %ab%, %cd%,
        // %cd%, in the same order as the placeholders.
        params.add("%"+name+"%"); params.add("%"+name+"%");
      }
      if (yomi != null) {
        if (conds.length() > 0) conds += " or ";
        conds += "ggr_name like ? or ggr_yomi like ?";
        params.add("%"+yomi+"%"); params.add("%"+yomi+"%");
      }
      return session.querySet("select f_id from gs_goods_group where "+conds, params.toArray(new Object[0]));
    }
    
    public Map<Long, Integer> getIdCodeMap() {
      Map<Long, Integer> map = new HashMap<Long, Integer>();
      QueryResult qr = session.queryResult("select f_id, ggr_code from gs_goods_group");
      try {
        while (qr.next()) {
          Long groupId = (Long)qr.getObject(0);
          // The code is read with getInt, while the id comes back boxed as a Long and is used as
          // the map key.
          int code = qr.getInt(1);
          if (logger.isTraceEnabled()) logger.trace("groupId:"+groupId+", code:"+code);
          map.put(groupId, code);
        }
        return map;
      } finally {
        qr.close();
      }
    }
    
    public Set<Integer> getAllCodes() {
      return session.querySet("select ggr_code from gs_goods_group");
    }
  }

  
  /** Logger */
  private static final Logger logger = LoggerFactory.getLogger(GoodsGroup.class);

  /** グループ名称 */
  @Column(size=80)
  public String ggr_name;

  /** グループヨミ */
  @Column(size=80)
  public String ggr_yomi;

  /** グループコード */
  @Column(comment="グループコード", unique=true)
  public int ggr_code;

  @Column(comment="フラグ")
  public int ggr_flags;
  
  public Goods[] getGoods() {
    Goods.GoodsStore store = (Goods.GoodsStore)getSession().getRelated(Goods.class);
    // Selects goods whose gds_goods_group_id equals this group's f_id; the null ProgressInfo means
    // no progress is reported.
    return store.getRecordsBySql((ProgressInfo)null, "select f_id from gs_goods where gds_goods_group_id="+f_id); 
  }
  
}
