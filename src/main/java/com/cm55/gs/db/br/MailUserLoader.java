/*
 * Resolves each Mail of a data chunk to the registrant who uses it and passes the results to later
 * stages through the DataCache. init fetches the related stores from the session and must run
 * before loadChunk. loadChunk queries locations, households with their members, groups and persons
 * for all mails of the chunk at once. It builds lookup maps from them and picks one Registrant per
 * mail. MailUserColumn shows that result as text for a table row.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.DataCache;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.Table2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MailとUserを取得する。
 *
 */
public class MailUserLoader extends Stage {

  private static final Log log = LogFactory.getLog(MailUserLoader.class);

  protected Location.LocationStore locationStore;
  protected Household.HouseholdStore householdStore;
  protected Person.PersonStore personStore;
  protected Group2.GroupStore groupStore;  
  
  /**
   * Stage whose Mail array in the DataCache is the input of each chunk.
   */
  protected Table2 originTable;

  public MailUserLoader(Table2 originTable) {
    this.originTable = originTable;
  }

  @Override
  protected void init(SchemaSet s, Stage[] formers) {
    super.init(s, formers);
    locationStore = (Location.LocationStore) session.getRelated(Location.class);
    householdStore = (Household.HouseholdStore) session.getRelated(Household.class);
    personStore = (Person.PersonStore) session.getRelated(Person.class);
    groupStore = (Group2.GroupStore) session.getRelated(Group2.class);
  }

  @Override
  protected void loadChunk(DataCache dc) {
    Mail[] mails = (Mail[]) dc.getData((Stage) originTable);
    if (mails == null) return; // データが無ければ何もしない。

    // Mailの集合
    Set<Long> mailIdSet = new HashSet<>(mails.length);
    // These ids fill the in-list parameters of the location and person queries below.
    for (Mail rec:mails) mailIdSet.add(rec.f_id);

    // Mail->Location
    QueryResult qr = session.queryResult( 
        "select L.f_id from br_Mail M left outer join br_location L on L.loc_mail_id=M.f_id where M.f_id in ([)", new Object[]{mailIdSet.toArray()});
    HashMap<Long, Location> mailToLocation = new HashMap<>();
    HashSet<Long> locationIdSet = new HashSet<>();
    try {
      while (qr.next()) {
        Long id = (Long)qr.getObject(0);
        // 外部結合なので、住所に使われていないメールではnullになる
        if (id == null) continue;
        Location location = locationStore.getRecord(id);
        // Locations are keyed by their mail id; if several point at one mail, the last row read
        // wins.
        if (location.loc_mail_id != null) {
          mailToLocation.put(location.loc_mail_id, location);
        }
        locationIdSet.add(location.f_id);
      }
    } finally {
      qr.close();
    }
    
    // Location->Household
    HashMap<Long, Household> locationToHousehold = new HashMap<>();
    HashSet<Long> householdIdSet = new HashSet<>();
    for (Household rec:
        householdStore.queryRecords(null, "hsh_location_id in ([)", new Object[] {locationIdSet.toArray()})) {
      // Households, and groups below, are keyed by location id, again keeping the last one per
      // location.
      locationToHousehold.put(rec.hsh_location_id, rec);
      householdIdSet.add(rec.f_id);
    }
    
    // Household->Persons
    HashMap<Long, ArrayList<Person>> memberMap = new HashMap<>();
    // Members are only queried when some household was found; they arrive sorted by psn_order, so
    // each household's list keeps that order.
    if (householdIdSet.size() > 0) {
      for (Person rec:
        personStore.sortBy("psn_order", personStore.queryRecords(
            null, "psn_household_id in ([)", new Object[]{householdIdSet.toArray()}))) {
        ArrayList<Person> list = memberMap.get(rec.psn_household_id);
        if (list == null) {
          list = new ArrayList<>();
          memberMap.put(rec.psn_household_id, list);
        }
        list.add(rec);
      }
    }
    
    // Location->Group
    HashMap<Long, Group2> locationToGroup = new HashMap<>();
    for (Group2 rec:
        groupStore.queryRecords(null, "grp_location_id in ([)", new Object[] {locationIdSet.toArray()})) {
      locationToGroup.put(rec.grp_location_id, rec);
    }
    
    // Mail->Person
    HashMap<Long, Person> mailToPerson = new HashMap<>();
    for (Person rec: personStore.queryRecords(null, "psn_mail_id in ([)", new Object[] {mailIdSet.toArray()})) {
      // Persons linked directly to a mail, one kept per mail.
      mailToPerson.put(rec.psn_mail_id, rec);
    }
    
    // Trace output only; it does not change the result.
    if (log.isTraceEnabled()) for (Mail mail: mails) {
      log.trace("----");
      log.trace("Mail: " + mail.mal_address);
      Person individual = mailToPerson.get(mail.f_id);
      if (individual != null) {
        log.trace("individual:" + individual.psn_name);
        continue;
      }
      Location location = mailToLocation.get(mail.f_id);
      if (location != null) {
        log.trace("location:" + location.loc_address1);
        Household household = locationToHousehold.get(location.f_id);
        if (household != null) {
          log.trace("household:" + household);
          continue;
        }
        Group2 group = locationToGroup.get(location.f_id);
        if (group != null) {
          log.trace("group:" + group.grp_name); 
          continue;
        }
        log.trace("... no household or group");
      }
    }
    
    // 各mailについてユーザを返す。
    ArrayList<Registrant> userList = new ArrayList<>(mails.length);
    // Resolution order per mail: a directly linked person gives an Individual, and no location
    // gives an UnassignedUser. Otherwise a group at the location comes before a household there.
    // Example: mail 10 with a person whose psn_mail_id is 10 becomes an Individual even if a
    // location also points at it.
    for (Mail mail:mails) {
      if (log.isTraceEnabled()) log.trace("mail.f_id " + mail.f_id);
      Person person = mailToPerson.get(mail.f_id);
      if (person != null) {
        userList.add(new Registrant.Individual(person)); continue;
      }
      Location location = mailToLocation.get(mail.f_id);
      if (location == null) {
        userList.add(new Registrant.UnassignedUser()); continue;
      }
      Group2 group = locationToGroup.get(location.f_id);
      if (group != null) {
        userList.add(new Registrant.GroupMail(group)); continue;
      }
      Household household = locationToHousehold.get(location.f_id);
      if (household != null) {
        // The household's members go with it as an array in psn_order.
        ArrayList<Person> list = memberMap.get(household.f_id);
        Person[] members = list == null ? new Person[0] : list.toArray(new Person[0]);
        userList.add(new Registrant.HouseholdMail(household, members));
        continue;
      }
      userList.add(new Registrant.UnassignedUser());
    }
    // Stored under this stage so MailUserColumn can read it back by row.
    dc.putData(this, userList.toArray(new Registrant[0]));
  }

  public class MailUserColumn extends ColumnDef {
    public MailUserColumn(String name) {
      super(name);
    }
    @Override
    public String format(int row) {
      // Reads the Registrant this loader stored for the row and shows its toString.
      Registrant rec = (Registrant)columnSet.cache.getValue(MailUserLoader.this, row);
      return rec.toString();
    }
    @Override
    public int getShift() {
      return 0;
    }    
  }
}
