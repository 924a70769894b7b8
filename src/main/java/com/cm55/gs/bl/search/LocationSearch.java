/*
 * Finds Location IDs from customer identification numbers or from the names of persons and groups.
 * findIds tries the digits path first: each matching customer leads to a location through its
 * person's household, or through its group. If that gives nothing, LocationIndexSearch searches
 * the name index over the Person and Group2 tables and calls back into foundSetToLocationIds. That
 * method splits the hits by table number and resolves each kind with one query.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LocationSearch extends Searcher<Location> {
  private static Logger LOG5 = LoggerFactory.getLogger(LocationSearch.class);
  
  /**
   * Passing this twice gives the inner IndexSearch both its enclosing Searcher and the owner whose
   * foundSetToLocationIds it delegates to.
   */
  private IndexSearch indexSearch = new LocationIndexSearch(this, this,
    new int[] { TableMapping.getMapping(Person.class).getTableNumber(), TableMapping.getMapping(Group2.class).getTableNumber() });
  
  public LocationSearch(Session session) {
    super(session, Location.class);
  }
  
  final Set<Long> foundSetToLocationIds(Set<NameIndex.TargetRef> foundSet) {
    // A null hit set is treated as empty, which gives an empty result.
    if (foundSet == null) foundSet = new HashSet<>();
    
    if (LOG5.isTraceEnabled()) {
      LOG5.trace("setResultSetToGrid foundSet:" + foundSet.size());
      for (NameIndex.TargetRef slot: foundSet) LOG5.trace("  " + slot.toString());
    }
    
    // 個人・団体に対応する場所IDのセット
    Set<Long> locationIdSet = new HashSet<>();
    
    int personTableNumber = TableMapping.getMapping(Person.class).getTableNumber();
    
    // 個人IDセットをつくる
    Set<Long> personIdSet = new HashSet<>(foundSet.size());
    // Only hits from the Person table are collected here; group hits are gathered in a second pass
    // below.
    for (NameIndex.TargetRef slot: foundSet) {
      if (slot.tableNo == personTableNumber) {
        personIdSet.add(slot.targetId);
      }
    }
    
    // 個人IDセットが存在したら、その個人の世帯の場所IDを加える
    if (personIdSet.size() > 0) {
      // The query goes from person to household to location through left outer joins, so a person
      // without a household, or a household without a location, gives a null column, which is
      // skipped. All person IDs go in one array argument for the in clause.
      QueryResult qr = session.queryResult(
        "select C.f_id from br_person A" +
          " left outer join br_household B on A.psn_household_id=B.f_id" +
          " left outer join br_location C on B.hsh_location_id=C.f_id" +
          " where A.f_id in ([)", new Object[] { personIdSet.toArray(new Long[0]) });
      try {
        while (qr.next()) {
          Long locationId = (Long) qr.getObject(0);
          if (locationId != null) locationIdSet.add(locationId);
        }
      }
      finally {
        // Closing in finally releases the result even if reading a row throws.
        qr.close();
      }
    }
    
    int groupTableNumber = TableMapping.getMapping(Group2.class).getTableNumber();
    Set<Long> groupIdSet = new HashSet<Long>(foundSet.size());
    for (NameIndex.TargetRef slot: foundSet) {
      if (slot.tableNo == groupTableNumber) groupIdSet.add(slot.targetId);
    }
    
    if (LOG5.isTraceEnabled()) {
      LOG5.trace("groupIdSet ... ");
      for (Long id: groupIdSet) LOG5.trace("  " + id);
    }

    if (groupIdSet.size() > 0) {
      // Each group holds its location ID directly in grp_location_id, and a null there means the
      // group has no location.
      QueryResult qr = session.queryResult(
        "select grp_location_id from br_group G" +
          " where f_id in ([)", new Object[] { groupIdSet.toArray(new Long[0]) });
      try {
        while (qr.next()) {
          Long locationId = (Long) qr.getObject(0);
          if (locationId != null) locationIdSet.add(locationId);
        }
      }
      finally {
        qr.close();
      }
    }

    // Results go into a set, so a location reached through several persons or groups appears once.
    return locationIdSet;
  }

  @Override
  public Set<Long> findIds(ProgressInfo progRoot, String text) {
    
    // 識別番号で検索
    String digits = super.extractDigits(text, true);
    if (digits != null) {
      
      // 識別番号から顧客を特定
      Customer.CustomerStore store = (Customer.CustomerStore) session.getRelated(Customer.class);
      Customer[]customers = store.searchByInput(digits);
      
      // 顧客が見つかった場合
      if (customers.length != 0) {
        // 顧客を示す個人、世帯、あるいは団体から、場所を特定
        ArrayList<Long> locIds = new ArrayList<>();
        for (Customer customer: customers) {
          Location location = null;
          
          Person person = customer.getPerson();
          // A customer with a person uses the location of that person's household; otherwise the
          // group's location is used.
          if (person != null) {
            Household household = person.getHousehold();
            if (household != null) location = household.getLocation(); 
          } else {
            Group2 group = customer.getGroup();
            location = group.getLocation();
          }
          if (location != null) locIds.add(location.f_id);
        }
        // If no customer resolves to a location, control falls through to the name-index search
        // with the original text.
        if (locIds.size() > 0) return new HashSet<>(locIds);
      }
    }
    
    // インデックス検索。このとき、個人、団体に対応する場所IDを返す必要がある
    return indexSearch.searchIndex(progRoot, text);
  }
}
