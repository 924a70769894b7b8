/*
 * Maps the gs_staff table, whose rows link an active flag to a person record, and supplies store
 * queries for it. StaffStore counts active staff, finds a staff row by person id, and builds a
 * kana-grouped tree of active staff persons. ensureStaff acts only on an empty table. It creates a
 * location, a household, a person and a staff row in that order, and each record takes the
 * previous record's f_id as its foreign key.
 */
package com.cm55.gs.db.staff;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Household.HouseholdStore;
import com.cm55.gs.db.br.KanaCharacters;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Location.LocationStore;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Person.PersonStore;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

@Table2(sequence = "stf", tableName = "gs_staff", entityType = Staff.StaffStore.class)
public class Staff extends Record {

  /** ロガー */
  private static final Logger LOG = LoggerFactory.getLogger(Staff.class);

  @Column(comment = "アクティブ")
  public boolean stf_active = true;

  @Column(nullable = true, referenceType = Person.class, comment = "個人情報ID")
  public Long stf_person_id;

  public String getName() {
    return getPerson().psn_name;
  }
  
  public Person getPerson() {
    PersonStore ps = getSession().getRelated(Person.class);
    return ps.getRecord(stf_person_id);
  }

  public static final class StaffStore extends Store<Staff> {

    public StaffStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    /** アクティブなスタッフがいるかどうか */
    public boolean hasActiveStaff() {
      // Counts rows whose boolean flag is stored as 1.
      if (session.queryInt("select count(*) from gs_staff where stf_active=1") > 0) return true;
      return false;
    }

    public Staff findByPersonId(Long person_id) {
      // The id is concatenated into the where clause, so a null person_id yields
      // "stf_person_id=null". That matches no row, and null is returned.
      Staff[] recs = getWhere(null, "stf_person_id=" + person_id);
      if (recs.length == 0) return null;
      // At most one staff row per person is expected; with assertions off, the first match is
      // returned.
      assert recs.length == 1;
      return recs[0];
    }

    /** アクティブなスタッフツリーを取得 */
    public TreeNodeWrapper getActiveStaffTree() {
      PersonStore ps = getSession().getRelated(Person.class);
      // Each active staff row yields its joined person columns. readRecord parses them as a
      // Person, and addToCache registers that person with the person store before it is collected.
      QueryResult r = getSession().queryResult("select B.* from gs_staff A left outer join br_person B on A.stf_person_id=B.f_id where A.stf_active=1");
      ArrayList<Person>list = new ArrayList<Person>();
      while (r.next()) {
        list.add(ps.addToCache(ps.readRecord(r)));
      }
      
      // ツリーを構築
      return KanaCharacters.buildTree(list.toArray(new Person[0]), "スタッフ");
    }

  }

  public static boolean isAnyStaffActive(Session s) {
    StaffStore ss = s.getRelated(Staff.class);
    return ss.hasActiveStaff();
  }

  public static void ensureStaff() {
    if (LOG.isTraceEnabled()) LOG.trace("ensureStaff");
    Session s = AppContext.database.openSession(null);
    try {

      // スタッフが存在しない場合には、初期スタッフを作成する
      int count = s.queryInt("select count(f_id) from gs_staff");
      // Returns early when any staff row exists, active or not, and the finally block still closes
      // the session.
      if (count > 0) return;

      // 所在地を作成
      LocationStore ls = s.getRelated(Location.class);
      Location l = ls.newRecord();
      // Written first so it has the f_id that the household refers to.
      l.write(null);
      
      // 世帯レコード作成
      HouseholdStore hs = s.getRelated(Household.class);
      Household h = hs.newRecord();
      h.hsh_location_id = l.f_id;
      h.write(null);
      
      // 個人情報を作成
      PersonStore ps = s.getRelated(Person.class);
      Person p = ps.newRecord();
      p.psn_name = "デフォルト　太郎";
      p.setYomi("でふぉると　たろう");
      p.psn_household_id = h.f_id;
      p.write(null);
      // Called after write, so the person already has an f_id; the returned value is not used.
      p.getCustomerRecord();
      
      // スタッフを作成
      StaffStore ss = s.getRelated(Staff.class);
      Staff stf = ss.newRecord();
      stf.stf_active = true;
      stf.stf_person_id = p.f_id;
      stf.write(null);
      
      s.commit(null);
    
    } finally {
      s.close();
    }

  }

}
