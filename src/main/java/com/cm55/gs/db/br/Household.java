/*
 * Represents a br_household row, which points to one br_location row and owns the persons whose
 * psn_household_id references it. HouseholdStore creates a household together with a new empty
 * location, finds households by location or by member persons, and deletes a household along with
 * its location. Instance methods read members directly from br_person by f_id, ordering by
 * psn_order where order matters, and reach the location through the related Location store.
 * HouseholdTableSet chains data stages so that a household query feeds both a member cache and a
 * location reference.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.IdSource.SchemaEntry;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * データの世帯。
 */
@Table2(tableName="br_household", entityType=Household.HouseholdStore.class, schema="世帯を表すデータ。個人は、たとえ一人住まいの場合でも必ず世帯に属する", sequence="hsh")
public class Household extends Record {
  
  public static class HouseholdStore extends Store<Household> {
    public HouseholdStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * 新しい場所とともに新しい世帯を作成します。
     */
    public Household createWithLocation() {
      // The location is written first so that its generated f_id exists before it goes into
      // hsh_location_id.
      Location.LocationStore locationStore = (Location.LocationStore)session.getRelated(Location.class);
      Location location = locationStore.newRecord();
      location.write(null);
      
      Household household = newRecord();
      household.hsh_location_id = location.f_id;
      household.write(null);
      return household;
    }
    
    public Household findByLocationId(Long locId) {
      return findOne("hsh_location_id="+locId);
    }

    public Set<Long> findHouseholdIdsByPersonIds(Set<Long> personIds) {
      Set<Long> result = new HashSet<>();
      // Collects the non-null household ids of the given persons. Duplicates collapse because
      // several persons can share one household.
      session.queryAsync(null, "select psn_household_id from br_person  where f_id in ([)", 
        new Object[] {personIds.toArray(new Long[0])},
        new QueryResult.RowCallback() {
          public void onRow(QueryResult qr) {
            Long id = qr.getLong(0);
            if (id != null) result.add(id);
          }
        });
      return result;
    }

    
    /**
     * 指定したIDの世帯と、その場所を削除します。
     * 
     * @param household_id
     */
    public void deleteHousehold(Long household_id) {
      if (log.isTraceEnabled()) log.trace("deleteWithAttr "+household_id);
      
      // hsh_location_id is read from the loaded object after the household row is deleted, so the
      // location id stays available.
      Household household = findById(household_id);
      household.delete(null);
      
      Location.LocationStore locStore = 
        (Location.LocationStore)session.getRelated(Location.class);
      locStore.deleteRelated(household.hsh_location_id);
    }

    
  }
  
  private static final Logger log = LoggerFactory.getLogger(Household.class);
  
  /**
   * 居住地。
   */
  @Column(referenceType=Location.class, foreignKey=true, description="場所テーブルのID")
  public Long hsh_location_id;
  
  /**
   * 備考（自由テキスト）。
   */
  @Column(size=0, description="備考", nullable=true)
  public String hsh_remarks;

  /**
   * Deletes the move-tracking rows for this household first, then the household itself, then its
   * location through cascadeDelete when one was found. The location is loaded before any delete,
   * while the household still references it. commit is reached only when every step returns
   * normally.
   */
  public void deleteCascade(Object sender) {
    Transaction savept = getSession().setSavePoint();
    try {
      Location location = (Location)getSession().getById(this.hsh_location_id);
      
      HouseTrackTable.MoveTracker trackStore = (HouseTrackTable.MoveTracker)getSession().getRelated(HouseTrackTable.class);
      trackStore.deleteForHousehold(this.f_id);
      
      delete(sender);
      if (location != null) location.cascadeDelete(sender);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * Returns the location's phone number; getAddress2 and getAddress3 follow the same pattern for
   * fax number and full address. Each returns "" when there is no location.
   */
  public String getAddress1() {
    Location loc = getLocation();
    if (loc == null) return "";
    return loc.getPhoneNumber();
  }
  
  public String getAddress2() {
    Location loc = getLocation();
    if (loc == null) return "";
    return loc.getFaxNumber();
  }

  public String getAddress3() {
    Location loc = getLocation();
    if (loc == null) return "";
    return loc.getFullAddress();
  }
  
  
  /**
   * 居住地を得る。
   * @return 居住地。
   */
  public Location getLocation() {
    // Looks the location up through the store on every call; nothing is cached on the household.
    Location.LocationStore store = (Location.LocationStore)getSession().getRelated(Location.class);
    return store.findById(this.hsh_location_id);
  }
  
  /**
   * 世帯の人数。削除された人も含まれる。
   * @return 人数
   */
  public int countMembers() {
    QueryResult qr = getSession().queryResult("select count(*) from br_person where psn_household_id="+f_id);
    try {
      qr.next();
      // A null count maps to 0 instead of failing on the cast.
      Object o = qr.getObject(0);
      if (o == null) return 0;
      return ((Number)o).intValue();
    } finally {
      qr.close();
    }
  }

  /**
   * 世帯の人IDをpsn_orderの順に取得する。
   */
  public Long[] getMemberIds() {
    // No psn_deleted_date filter applies here, so deleted persons are included.
    return getSession().queryArray(Long.class, "select f_id from br_person where psn_household_id="+f_id+" order by psn_order");
  }

  /**
   * 世帯メンバーそれぞれの顧客IDを、getMemberIds()と同じ順に得る。顧客でないメンバーはnull。
   */
  public Long[] getMemberCustomerIds() {
    Long[] memberIds = getMemberIds();
    Map<Long,Long> map = new HashMap<>();
    // The left outer join keeps persons without a customer row and gives them a null customer id.
    // If a person matched several customers, the last row read would win in the map.
    QueryResult qr = getSession().queryResult(
      "select PSN.f_id, CST.f_id from br_person PSN left outer join gs_customer CST on cst_person_id=PSN.f_id where PSN.f_id in ([)",
      new Object[] {memberIds});
    try {
      while (qr.next()) map.put((Long)qr.getObject(0), (Long)qr.getObject(1));
    } finally {
      qr.close();
    }
    Long[] result = new Long[memberIds.length];
    // Rebuilding from memberIds restores the psn_order that the map lost. Example: members [7, 3]
    // where only 3 has customer 50 give [null, 50].
    for (int i = 0; i < memberIds.length; i++) result[i] = map.get(memberIds[i]);
    return result;
  }
  
  /**
   * 世帯に属する個人のうち、削除されていないメンバーの数を得る。
   * @return メンバー数
   */
  public int countActiveMembers() { 
    // Unlike countMembers, this excludes persons with psn_deleted_date set and casts the count
    // straight to Integer.
    return ((Number)getSession().queryOne("select count(*) from br_person where psn_household_id="+f_id+" and psn_deleted_date is null")).intValue();
  }

  public Person[] getMembers() {
    Person.PersonStore store = (Person.PersonStore)getSession().getRelated(Person.class);
    // Records are fetched for the ids from getMemberIds, so deleted members are included.
    return store.getRecords((ProgressInfo)null, getMemberIds());
  }

  
  /**
   * 世帯メンバーの名前を得る。
   * @return psn_orderの順に「、」で連結した氏名
   */
  public String getMemberNames() {
    StringBuilder buf = new StringBuilder();
    
    QueryResult qr = getSession().queryResult("select psn_name from br_person where psn_household_id="+f_id+" order by psn_order");
    try {
      while (qr.next()) {
        String name = qr.getString(0);
        // The separator goes only before the second and later names. Names A and B give "A、B", one
        // member gives just the name, and no members give "".
        if (buf.length() == 0) buf.append(name);
        else buf.append("、"+name);
      }
    } finally {
      qr.close();
    }
    return buf.toString();
  }

  /**
   * 世帯メンバーの読みをpsn_orderの順に「、」で連結して返します。
   */
  public String getMemberYomiNames() {
    StringBuilder buf = new StringBuilder();
    
    QueryResult qr = getSession().queryResult("select psn_yomi from br_person where psn_household_id="+f_id+" order by psn_order");
    try {
      while (qr.next()) {
        String name = qr.getString(0);
        if (buf.length() == 0) buf.append(name);
        else buf.append("、"+name);
      }
    } finally {
      qr.close();
    }
    return buf.toString();
  }

  
  /** 世帯関連テーブル */
  public static class HouseholdTableSet extends SchemaBase<Household> {
    public SchemaRef<Location> locationTable;
    public HouseholdMemberCache memberTable;
    public HouseholdTableSet(Session session) {
      super(session, Household.class);
      // Stage order matters: query fetches the household ids first, and the member cache and the
      // location reference both take query as their source.
      list = new SchemaSet(session, new Stage[] {
        query = new SchemaEntry<>(Household.class), // 世帯IDの取得
        memberTable = new HouseholdMemberCache(query), // 世帯メンバーの取得
        locationTable = new SchemaRef<>(Location.class, query), // 世帯位置情報
      });
    }    
  }

}
