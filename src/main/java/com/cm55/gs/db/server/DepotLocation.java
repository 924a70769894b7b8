/*
 * Defines a storage location inside a depot: each record links to a depot and carries a name, a
 * number from 1 to 999 and a flag marking it as the unspecified location. The nested store looks
 * up or creates a location by depot and number, and checks the number range before updates when
 * assertions are on. It also offers two raw SQL lookups that read location IDs straight from
 * gs_depot_loc without building records.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * デポ内部での区画。
 */
@Table2(table = "gs_depot_loc", store = DepotLocation.DepotLocationStore.class, 
  indexes = "0:dpl_depot_id,dpl_number", prefix = "dpl")
public class DepotLocation extends Record {
  
  private static final Log log = LogFactory.getLog(DepotLocation.class);
  
  public static final int MIN_NUMBER = 1;
  public static final int MAX_NUMBER = 999;
  
  /**
   * このロケーションが属するデポ
   */
  @Column(references=Depot.class)
  public Long dpl_depot_id;
  
  /**
   * ロケーション名称。
   */
  @Column(size = 30, comment="ロケーションの名称")
  public String dpl_name = "";

  /**
   * ロケーション番号。GsDepotLocの中でユニーク。
   */
  @Column(comment="ロケーション番号。GsDepotLocの中でユニーク")
  public int dpl_number;
  
  /**
   * 未指定ロケーションか。
   */
  @Column(comment="未指定ロケーション")
  public boolean dpl_unspecified;

  /**
   * デポを取得する
   */
  public Depot getDepot() {
    Depot.DepotStore depotStore = getSession().getStore(Depot.class);
    // Looks the depot up through the session's depot store on each call; nothing is cached on this
    // record.
    return depotStore.findById(dpl_depot_id);
  }
  
  /**
   * デポ番号とロケーション番号を「デポ番号-ロケーション番号」の形で取得。
   */
  public String getFullNumber() {
    // For example, depot number 3 and location number 12 give "3-12".
    return getDepot().dpt_number+"-"+dpl_number;
  }
  
  public String toString() {
    String s = getFullNumber()+" "+dpl_name;
    // For example, an unspecified location named Shelf in depot 3 with number 12 prints as "3-12
    // Shelf [未]".
    if (dpl_unspecified) s += " [未]";
    return s;
  }

  /**
   * DepotLocationのStore
   */
  public static class DepotLocationStore extends Store<DepotLocation> {

    public DepotLocationStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    /**
     * あるロケーションを取得し、無ければ作成する。
     */
    public DepotLocation getOrCreate(Long depot_id, int number, String name) {
      // The range check runs only when assertions are enabled; otherwise an out-of-range number is
      // searched and stored as given.
      assert (MIN_NUMBER <= number && number <= MAX_NUMBER);
      DepotLocation loc = findOne("dpl_depot_id="+depot_id+" and dpl_number="+number);
      if (loc != null) return loc;
      
      // A newly created location keeps dpl_unspecified false. write(null) persists it, but no
      // commit happens here, so the caller's session must commit.
      loc = create();
      loc.dpl_depot_id = depot_id;
      loc.dpl_number = number;
      loc.dpl_name = name;
      loc.write(null);
      return loc;
    }

    /**
     * 更新にあたってのロケーション番号に対するアサーティング
     */
    @Override
    public int update(Object sender, DepotLocation rec) {
      assert (MIN_NUMBER <= rec.dpl_number && rec.dpl_number <= MAX_NUMBER);
      return super.update(sender, rec);
    }

    /**
     * あるデポに属するロケーションIDを取得
     */
    public Set<Long> findIdsByDepot(Long depot_id) {
      QueryResult qr = session.queryResult("select f_id from gs_depot_loc where dpl_depot_id="+depot_id);
      Set<Long> result = new HashSet<>();
      try {
        // The result is always closed in finally, and a depot with no locations yields an empty
        // set.
        while(qr.next()) {
          Long id = (Long)qr.getObject(0);
          result.add(id);
        }
        return result;
      }
      finally {qr.close();}
    }

    /**
     * ロケーションIDから、デポIDを検索出来るようにする。
     */
    public Map<Long,Long> getDepotByLocation() {
      // Reads every row of the table, so the map holds one entry per location, keyed by location
      // ID.
      QueryResult qr = session.queryResult("select f_id,dpl_depot_id from gs_depot_loc");
      Map<Long,Long> map = new HashMap<>();
      try {
        while(qr.next()) {
          Long loc_id = (Long)qr.getObject(0);
          Long depot_id = (Long)qr.getObject(1);
          map.put(loc_id,depot_id);
        }
        return map;
      }
      finally {qr.close();}
    }

  }

}
