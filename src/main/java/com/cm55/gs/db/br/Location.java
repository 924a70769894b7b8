/*
 * A record for one place: postal code, two address lines, a web URL, and nullable ids of one Mail
 * and two Phone records, one for the line and one for fax. The accessors turn missing values into
 * empty strings and resolve the referenced records through the session. LocationStore copies a
 * location together with its mail and phones, deletes it along with them, and answers two batch
 * lookups that join locations to households and persons or to groups: the reading used to sort
 * each place, and the customer ids behind it. LocationTable wires the schema stages for this
 * record.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.IdSource.SchemaEntry;
import com.cm55.util.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Table2(
  tableName="br_location",
  entityType=Location.LocationStore.class,
  schema="ある「場所」を表すデータ。郵便番号、住所、固定電話・ＦＡＸなど\n" +
      "場所データはグループあるいは世帯から参照される",
  sequence="loc"  
)
public class Location extends Record {
  
  private static final Log log = LogFactory.getLog(Location.class);
  
  @Column(size=20,description="郵便番号",nullable=true)
  public String loc_zip_code;
  
  @Column(size=50,description="住所１",nullable=true)
  public String loc_address1;
  
  @Column(size=50,description="住所２",nullable=true)
  public String loc_address2;
  
  @Column(references=Mail.class,nullableReference=true,nullable=true,description="この場所を代表するメールアドレス")
  public Long loc_mail_id;
  
  @Column(size=50,description="この場所を代表するウェブURL",nullable=true)
  public String loc_url;
  
  @Column(references=Phone.class,nullableReference=true,nullable=true)
  public Long loc_phone_id;  // 固定電話
  
  @Column(references=Phone.class,nullableReference=true,nullable=true)
  public Long loc_fax_id;    // ＦＡＸ

  
  /**
   * この場所の住所
   */
  public String getAddress() {
    // Lines are joined with no separator and nulls are skipped, so address1 "A" with a null
    // address2 gives "A", and two nulls give an empty string.
    StringBuilder builder = new StringBuilder();
    if (loc_address1 != null) builder.append(loc_address1);
    if (loc_address2 != null) builder.append(loc_address2);
    return builder.toString();
  }
  
  /**
   * この場所の電話番号
   * @return 電話番号
   */
  public Phone getPhone() {
    // The phone store is fetched from the session on every call. getPhoneNumber turns a null
    // result into an empty string.
    Phone.PhoneStore phoneStore = (Phone.PhoneStore)getSession().getRelated(Phone.class);
    return phoneStore.getRecord(loc_phone_id);
  }
  
  /**
   * この場所を、参照するメール・電話・ＦＡＸとともに削除する
   */
  public void cascadeDelete(Object sender) {
    
    // Locationが参照する、メール、電話あるいはＦＡＸを取得
    Session session = getSession();
    Transaction savept = session.setSavePoint();
    try {
      // The referenced records are fetched before the location is deleted, and each related delete
      // runs only when its record was found.
      Mail mail = (Mail)session.getById(loc_mail_id);
      Phone phone = (Phone)session.getById(loc_phone_id);
      Phone fax = (Phone)session.getById(loc_fax_id);
    
      // この場所を削除
      delete(sender);
    
      if (mail != null)   mail.delete(sender);
      if (phone != null)  phone.delete(sender);
      if (fax != null)    fax.delete(sender);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /**
   * この場所を代表するURLを取得
   */
  public String getUrl() {
    if (loc_url != null) return loc_url;
    return "";
  }
  
  /**
   * この場所を代表するメールアドレスを取得
   */
  public String getMailAddress() {
    // Without a mail id this returns an empty string; otherwise it returns mal_address from the
    // record loaded by that id.
    if (loc_mail_id == null) return "";
    Mail mail = (Mail)getSession().getById(loc_mail_id);
    return mail.mal_address;
  }

  /**
   * この場所を代表するＦＡＸ番号を取得
   */
  public Phone getFax() {
    Phone.PhoneStore phoneStore = (Phone.PhoneStore)getSession().getRelated(Phone.class);
    return phoneStore.getRecord(loc_fax_id);
  }

  /**
   * 郵便番号を取得
   */
  public String getZipCode() { return loc_zip_code == null ? "" : loc_zip_code; }
  public String getAddress1() { return loc_address1 == null ? "" : loc_address1; }
  public String getAddress2() { return loc_address2== null ? "" : loc_address2; }

  /**
   * 主な電話
   */
  public String getPhoneNumber()  {
    Phone phone = getPhone();
    if (phone == null) return "";
    return phone.phn_number;
  }

  /**
   * 主なＦＡＸ
   */
  public String getFaxNumber() {
    Phone phone = getFax();
    if (phone == null) return "";
    return phone.phn_number;
  }

  /**
   * 主な住所
   */
  public String getFullAddress() {
    // Example: zip "100", address1 "A" and a null address2 give "100A", since the parts are joined
    // with no spaces.
    return getZipCode() + getAddress1() + getAddress2();
  }
  
  // ============================================================================================
  
  /**
   * この場所を主とする世帯を取得
   */
  public Household getHousehold() {
    Household.HouseholdStore h = (Household.HouseholdStore)getSession().getRelated(Household.class);
    return h.findOne("hsh_location_id="+f_id);
  }
  
  /**
   * この場所を主とするグループを取得
   */
  public Group2 getGroup() {
    Group2.GroupStore g = (Group2.GroupStore)getSession().getRelated(Group2.class);
    return g.findOne("grp_location_id="+f_id);
  }

  
  // ============================================================================================
  
  /**
   * Location複製機能付加のためのストア
   */
  public static class LocationStore extends Store<Location> {
    
    public LocationStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    /**
     * Returns null when the source does not exist. Otherwise the new record is written at once and
     * its f_id is returned.
     */
    public Long copyLocation(Long location_id) {
      Location src = getRecord(location_id);
      if (src == null) return null;

      Location dst = newRecord();
      dst.loc_zip_code = src.loc_zip_code;
      dst.loc_address1 = src.loc_address1;
      dst.loc_address2 = src.loc_address2;
      
      Mail.MailStore mailStore = (Mail.MailStore)session.getRelated(Mail.class);
      // The mail, phone and fax ids are not copied directly. They go through duplicateMail and
      // copyPhone, and the copy stores the ids those calls return.
      dst.loc_mail_id = mailStore.duplicateMail(src.loc_mail_id);
      
      dst.loc_url = src.loc_url;
      
      
      Phone.PhoneStore phoneStore = (Phone.PhoneStore)session.getRelated(Phone.class);
      dst.loc_phone_id = phoneStore.copyPhone(src.loc_phone_id);
      
      dst.loc_fax_id = phoneStore.copyPhone(src.loc_fax_id);

      dst.write(null);
      return dst.f_id;
    }

    /**
     * 場所を、関連するメール・電話・ＦＡＸとともに削除する
     */
    public void deleteRelated(Long location_id) {
      if (log.isTraceEnabled()) log.trace("deleteWithAttr " + location_id);
      // An id with no record is ignored.
      Location loc = getRecord(location_id);
      if (loc == null) return;
      
      // このレコード自身の削除
      
      loc.delete(null);
      
      // このレコードが関連するその他のレコードの削除
      
      Mail.MailStore mailStore = (Mail.MailStore)session.getRelated(Mail.class);
      // The related rows are removed only after the location itself, using the ids held by the
      // loaded record.
      mailStore.removeMail(loc.loc_mail_id);
      
      Phone.PhoneStore phoneStore = (Phone.PhoneStore)session.getRelated(Phone.class);
      phoneStore.deleteWithAttributes(loc.loc_phone_id);
      phoneStore.deleteWithAttributes(loc.loc_fax_id);
      
    }
    
    /**
     * 各場所に対応する「読み」を取得する
     */
    public Map<Long,String> findYomiByIds(Set<Long> _idSet) {
      // finder holds the ids that still have no reading and shrinks as each one is resolved; the
      // caller's set is copied so that it is not changed.
      final Set<Long> finder = new HashSet<Long>(_idSet);
      final Map<Long,String> result = new HashMap<Long,String>();
      
      // 世帯に結びつく人を検索
      session.queryAsync(null, 
        "select L.f_id,H.f_id,P.psn_yomi from "
          + "br_location L "
          + "left outer join br_household H on L.f_id=H.hsh_location_id "
          + " left outer join br_person P on P.psn_household_id=H.f_id "
          + "where L.f_id in ([) order by P.psn_order",
        new Object[]{finder.toArray(new Long[0])}, new QueryResult.RowCallback() {
          @Override
          public void onRow(QueryResult row) {
            // Rows come ordered by psn_order and only the first row per location is kept, so the
            // reading comes from the lowest-ordered person. A location with no household stays in
            // finder for the group query, and a household with no persons gives an empty reading.
            Long locationId = (Long)row.getObject(0);
            Long householdId = (Long)row.getObject(1);
            String yomi = row.getString(2);
            
            // すでに登録済みならば処理しない
            if (result.containsKey(locationId)) return;
            
            // 世帯がない場合は処理しない
            if (householdId == null) return;
          
            // まず「よみ」を設定。
            if (yomi == null) yomi = "";
            result.put(locationId, yomi);
            finder.remove(locationId);
          }
        });
      
      // 残りはグループに結びつくものを検索
      if (finder.size() > 0) {
        // Only ids not matched to a household are queried here. A group whose grp_yomi is null
        // also gives an empty string.
        session.queryAsync(null, 
        "select L.f_id,G.f_id, G.grp_yomi from br_location L left outer join "
        + "br_group G on L.f_id=G.grp_location_id where L.f_id in ([)", 
        new Object[]{finder.toArray(new Long[0])}, new QueryResult.RowCallback() {
          @Override
          public void onRow(QueryResult row) {
            Long locationId = (Long)row.getObject(0);
            Long groupId = (Long)row.getObject(1);
            String yomi = row.getString(2);
            
            // すでに登録済みならば処理しない
            if (result.containsKey(locationId)) return;
            
            // グループがない場合は処理しない
            if (groupId == null) return;
            
            if (yomi == null) yomi = "";
            result.put(locationId, yomi);
            finder.remove(locationId);
          }
        });
      }
      
      // 世帯にもグループにも結びつかない場所は、空の「読み」とする
      // finderはすでに検索されたものが削除されている
      if (finder.size() > 0) {
        // Example: take ids {1, 2, 3}. Id 1 has a household whose persons read "A" at order 1 and
        // "B" at order 2, id 2 is the place of a group read "G", and id 3 has neither. The result
        // is {1="A", 2="G", 3=""}.
        for (Long id: finder) {
          assert(! result.containsKey(id));
          result.put(id, "");
        }
      }
      
      return result;
      
    }
    
    /**
     * 指定する場所IDを参照するCustomer IDを取得
     */
    public Long [] findCustomerIds(Long [] locIds) {
      if (log.isTraceEnabled()) log.trace("getCustomerIdsFrom " + locIds.length);

      // Maps each location id to every customer id found for it, with rows from the person side
      // added before rows from the group side.
      final MultiMap<Long,Long> map = new MultiMap<Long,Long>(Long.class);
      
      // 世帯を介して個人から該当する顧客を取得
      session.queryAsync(null, 
        "select L.f_id,C.f_id from br_location L" +
            " left outer join br_household H on H.hsh_location_id=L.f_id" +
            " left outer join br_person P on P.psn_household_id=H.f_id" +
            " left outer join gs_customer C on C.cst_person_id=P.f_id" +
            " where L.f_id in ([) and C.f_id is not null order by P.psn_order",
        new Object[]{locIds}, new QueryResult.RowCallback() {
        @Override
        public void onRow(QueryResult row) {
          // The query's not-null test drops rows whose joins reach no customer, so custId is
          // non-null here. Person-side rows arrive in psn_order.
          Long locId = (Long)row.getObject(0);
          Long custId = (Long)row.getObject(1);
          if (log.isTraceEnabled()) log.trace("locToPersonCust " + locId + "," + custId);
          map.put(locId, custId);
        }
      });

      // グループを介して該当する顧客を取得
      session.queryAsync(null, 
        "select L.f_id,C.f_id from br_location L" +
            " left outer join br_group G on G.grp_location_id=L.f_id" +
            " left outer join gs_customer C on C.cst_group_id=G.f_id" +
            " where L.f_id in ([) and C.f_id is not null",
        new Object[]{locIds}, new QueryResult.RowCallback() {
        @Override
        public void onRow(QueryResult row) {
          Long locId = (Long)row.getObject(0);
          Long custId = (Long)row.getObject(1);
          if (log.isTraceEnabled()) log.trace("locToGroupCust " + locId + "," + custId);
          map.put(locId, custId);
        }
      });
      
      // 場所IDの順にcustomerIdを集める
      ArrayList<Long> result = new ArrayList<Long>();
      // Output follows the order of locIds, with each location's customers in the order map.getAll
      // gives them. A location id listed twice repeats its customers.
      for (Long locId: locIds){
        for (Long custId: map.get(locId)) {
          result.add(custId);
        }
      }
      
      if (log.isTraceEnabled()) {
        log.trace("result ... ");
        for (Long id: result) {
          log.trace("  "+id);
        }
      }
      
      return result.toArray(new Long[0]);
    }
    
  }

  public static class LocationTable extends SchemaBase<Location> {
    
    public LocationUserCache subStore;
    
    public LocationTable(Session session) {
      super(session, Location.class);
      // query and subStore are assigned inside the array expression, so the LocationUserCache is
      // built on the same SchemaEntry that becomes query, and the two stages are listed in that
      // order.
      list = new SchemaSet(session, new Stage [] {
        query = new SchemaEntry<>(Location.class),
        subStore = new LocationUserCache(query)
      });
    }
  }
  
  
}
