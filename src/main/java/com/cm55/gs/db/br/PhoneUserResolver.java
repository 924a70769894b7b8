/*
 * Data stage that turns a chunk of Phone records from originTable into Contact objects naming who
 * uses each number. For each phone it first looks for a person whose psn_phone_id is that phone.
 * Otherwise it takes the location using that phone or fax and prefers a group at that location,
 * then a household with its members in psn_order. init fetches the related stores from the session
 * and must run before loadChunk, which stores the resulting array in the DataCache under this
 * stage; UserColumn then reads that array row by row.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.DataCache;
import com.cm55.gs.orm.data.Table2;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhoneUserResolver extends Stage {

  private static final Log log = LogFactory.getLog(PhoneUserResolver.class);

  protected Location.LocationStore locationStore;
  protected Household.HouseholdStore householdStore;
  protected Person.PersonStore memberStore;
  protected Group2.GroupStore groupStore;
  protected Table2 originTable;
  
  public PhoneUserResolver(Table2 originTable) {
    this.originTable = originTable;
  }
  
  protected void init(SchemaSet dataList, Stage[] formers) {
    super.init(dataList, formers);
    locationStore = (Location.LocationStore)session.getRelated(Location.class);
    householdStore = (Household.HouseholdStore)session.getRelated(Household.class);
    memberStore = (Person.PersonStore)session.getRelated(Person.class);
    groupStore = (Group2.GroupStore)session.getRelated(Group2.class);
  }
  
  
  /**
   * Lookups are batched: each step collects ids into sets and issues one in-list query per table
   * rather than one per phone.
   */
  protected void loadChunk( DataCache dataCache) {
    Phone[] phones = (Phone[])dataCache.getData((Stage)originTable);
    // A chunk without phone data leaves this stage's data unset.
    if (phones == null) return;
    Set<Long> phoneIdSet = new HashSet<>(phones.length);
    for (Phone rec: phones) {
      phoneIdSet.add(rec.f_id);
    }
    
    // 電話IDに該当する位置情報IDを取得する。
    QueryResult qr = session.queryResult("select L.f_id from br_phone P left outer join br_location L on L.loc_phone_id=P.f_id or L.loc_fax_id=P.f_id  where P.f_id in ([) and L.f_id is not null", new Object[] {phoneIdSet.toArray()});
    HashMap<Long,Location> phoneToLocation = new HashMap<>(); // PhoneId -> Location
    HashSet<Long> locationIdSet = new HashSet<>();
    try {
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        Location location = locationStore.findById(id);
        // A location is registered under both its phone id and its fax id, so either id finds it.
        // If two locations share an id, the later row overwrites the earlier one.
        if (location.loc_phone_id != null) phoneToLocation.put(location.loc_phone_id, location);
        if (location.loc_fax_id != null) phoneToLocation.put(location.loc_fax_id, location);
        locationIdSet.add(location.f_id);
      }
    } finally {
      qr.close();
    }
    
    
    // 位置情報IDに対応した世帯を得る。
    HashMap<Long,Household> locationToHousehold = new HashMap<>(); // LocationId->Household
    final HashSet<Long> householdIdSet = new HashSet<>();
    // Skips the in-list query when no locations were found.
    if (locationIdSet.size() > 0) {
      for (final Household rec: householdStore.queryRecords(null, "hsh_location_id in ([)", new Object[] {locationIdSet.toArray()})) {
        locationToHousehold.put(rec.hsh_location_id, rec);
        householdIdSet.add(rec.f_id);
      }
    }
    
    // 世帯IDに対応したメンバーを得る。順序に並べておく
    HashMap<Long,ArrayList<Person>> memberMap = new HashMap<>();
    if (householdIdSet.size() > 0) {
      // sortBy runs before grouping, so each household's list ends up in psn_order.
      for (final Person rec: 
        memberStore.sortBy("psn_order", 
          memberStore.queryRecords(null, "psn_household_id in ([)", new Object[] {householdIdSet.toArray()}))) {
        ArrayList<Person> list = memberMap.get(rec.psn_household_id);
        if (list == null) {
          list = new ArrayList<>();
          memberMap.put(rec.psn_household_id, list);
        }
        list.add(rec);
      }
    }
    
    // 位置情報に対応したグループを得る。
    HashMap<Long, Group2> locationToGroup = new HashMap<>();
    if (locationIdSet.size() > 0) {
      for (final Group2 rec: groupStore.queryRecords(null, "grp_location_id in ([)", new Object[] {locationIdSet.toArray()})) {
        locationToGroup.put(rec.grp_location_id, rec);
      }
    }

    HashMap<Long, Person> phoneToIndividual = new HashMap<>(); // PhoneId -> Individual
    // A direct person match takes priority over locations. With several persons on one phone, the
    // last one queried wins.
    for (final Person rec: memberStore.queryRecords(null, "psn_phone_id in ([)", new Object[] {phoneIdSet.toArray()})) {
      phoneToIndividual.put(rec.psn_phone_id, rec);
    }

    // ログに出力
    if (log.isTraceEnabled()) {
      for (final Phone phone: phones) {
        log.trace("----");
        log.trace("phone: "+phone.phn_number);
        Person individual = phoneToIndividual.get(phone.f_id);
        if (individual != null) { 
          log.trace("individual:"+individual.psn_name);
          continue;
        }
        Location location = phoneToLocation.get(phone.f_id);
        if (location == null) {
          log.trace("... no location");
          continue;
        }
        log.trace("location:"+location.loc_address1);
        Household household = locationToHousehold.get(location.f_id);
        if (household != null) {
          log.trace("household:"+household);
          continue;
        }
        Group2 group = locationToGroup.get(location.f_id);
        if (group != null) {
          log.trace("group:"+group.grp_name);
          continue;
        }
        log.trace("... no household or group");
      }
    }
    
    // ユーザーリストを構築
    final ArrayList<Contact> userList = new ArrayList<>(phones.length);
    
    for (final Phone phone: phones) {
      Person individual = phoneToIndividual.get(phone.f_id);
      if (individual != null) {
        userList.add(new Contact.PersonContact(individual));
        continue;
      }
      
      Location location = phoneToLocation.get(phone.f_id);
      if (location == null) {
        userList.add(null);
        continue;
      }
      // isFax is true when the phone is the location's fax. Example: loc_phone_id 10 and
      // loc_fax_id 11 give true for phone 11 and false for phone 10.
      boolean isFax = phone.f_id.equals(location.loc_fax_id); 
      
      Group2 group = locationToGroup.get(location.f_id);
      if (group != null) {
        userList.add(new Contact.GroupContact(group, isFax));
        continue;
      }
      
      Household household = locationToHousehold.get(location.f_id);
      if (household != null) {
        ArrayList<Person> list = memberMap.get(household.f_id);
        // A household with no members still gets a HouseholdContact, with an empty member array.
        if (list == null) list = new ArrayList<>();
        userList.add(new Contact.HouseholdContact(household, isFax, list.toArray(new Person[0])));
        continue;
      }
      userList.add(null);
    }
    // The array is stored under this stage so that UserColumn can fetch entries by row index.
    dataCache.putData(this, userList.toArray(new Contact[0]));
  }

  public class UserColumn extends ColumnDef {
    public UserColumn(String name) {super(name);}
    public String format(int row) {
      // The cell text is the Contact's toString, or empty when the phone has no user.
      Contact rec = (Contact)dataList.getValue(row, PhoneUserResolver.this);
      return rec == null ? "" : rec.toString();
    }
    public int getShift() {return 0;}
  }

}
