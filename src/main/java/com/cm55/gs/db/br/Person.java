/*
 * Defines the person record, each of whose rows links to a household and optionally to a mail
 * address and a phone row, and the store that keeps a name/reading search index in step with
 * inserts, updates and deletes. The store's insert and createCustomer write the row and its index
 * entries inside one session savepoint. Accessors on the record resolve the linked household,
 * mail, phone, customer and staff rows through the session. deleteWithAll clears references to the
 * person, then removes the person, its mail and phone rows, and the household when it has no other
 * member. PersonSchema chains the person query to its household and that household's location.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.util.KanaConverter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.util.EDate;
import com.cm55.util.furigana.DateFormatter;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Table2(store=Person.PersonStore.class, name="br_person",prefix="psn", comment="個人を表すデータ。個人は必ずただ一つの世帯に属する。\n"
  + "複数の個人が一つの世帯に属しうるが、一つの個人が複数の世帯に属すことは無い。\n")
public class Person extends Record implements PersonView {

  /**
   * Store for Person rows; the two field-name getters tell the name index which columns hold the
   * name and the reading.
   */
  public static class PersonStore extends Store<Person>  implements NameIndex.NameYomiFields {
    public PersonStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    protected NameIndex.IndexUpdater<Person> nameIndex;
    public String getNameField() {return "psn_name";}
    public String getYomiField() {return "psn_yomi";}
    /**
     * Builds the index updater on first use and reuses it afterwards; each record is indexed by
     * two texts, psn_name and psn_yomi.
     */
    protected NameIndex.IndexUpdater<Person> getNameIndex() {
      if (nameIndex != null) return nameIndex;
      return nameIndex = new NameIndex.IndexUpdater<Person>(this) {
        protected String[] getIndexTexts(Person rec) {
          return new String[] {rec.psn_name, rec.psn_yomi};
        }
      };
    }
    /**
     * The value goes straight to setPaused, so passing true pauses the index updater.
     */
    public void setYomiIndexed(boolean value) {
      this.getNameIndex().setPaused(value);
    }

    @Override
    public boolean insert(Object sender, Person rec) {
      // Row insert and index update share one savepoint; if super.insert returns false or either
      // step throws, commit is skipped and the finally block rolls back.
      Transaction tx = session.setSavePoint();
      try {
        if (!super.insert(sender, rec)) return false;
        getNameIndex().updateIndex(rec);
        tx.commit();
      } finally {
        tx.rollback();
      }
      return true;
    }

    /**
     * Inserts the person, indexes it, then gets or creates its customer with the given code, all
     * under one savepoint, so a failure in any step is rolled back before commit.
     */
    public Customer createCustomer(Object sender, Person rec, Integer customerCode) {
      Transaction tx = session.setSavePoint();
      try {
        super.insert(sender, rec);
        getNameIndex().updateIndex(rec);
        Customer.CustomerStore customerStore = session.getStore(Customer.class);
        Customer customer = customerStore.getOrCreateForPerson(rec, customerCode);
        tx.commit();
        return customer;
      } finally {
        tx.rollback();
      }
    }
    @Override
    public int update(Object sender, Person rec) {
      // The change check runs before the write, so it compares against the state before this
      // update; the record is reindexed only when isChanged reports a change.
      boolean modified = getNameIndex().isChanged(rec);
      int ret = super.update(sender, rec);
      if (modified) getNameIndex().reindex(rec);
      return ret;
    }

    @Override
    public int delete(Object sender, Person rec) {
      // The index entries are removed after the row delete, whatever count super.delete returns.
      int ret = super.delete(sender, rec);
      getNameIndex().deleteIndex(rec);
      return ret;
    }

    /**
     * 指定した文字列に適合する個人数
     */
    public int countByName(String text) {
      return getNameIndex().countMatches(text);
    }

    /**
     * 名前に合致する個人IDを取得する
     */
    public Set<Long> findIdsByName(String name) {
      return getNameIndex().searchMatches(name);
    }

    /**
     * インデックスを作り直す
     */
    public void flushIndex() {
      getNameIndex().reindexAll();
    }

    /**
     * 指定された世帯の個人レコードを取得する
     */
    public Person[] findByHousehold(Long household_id) {
      // A null household gives an empty array without querying; otherwise members come back
      // ordered by psn_order.
      if (household_id == null) return new Person[0];
      return sortBy("psn_order", getWhere(null, "psn_household_id="+household_id));
    }

    /**
     * 指定の個人と同一世帯のメンバー一覧を取得
     */
    public Set<Long> findHouseholdMemberIds(Long person_id) {
      // The query selects every row with the same household id, so the result includes the given
      // person's own id.
      Person person = findById(person_id);
      Set<Long> result = new HashSet<>();
      QueryResult qr = session.queryResult("select f_id from br_person where psn_household_id="+person.psn_household_id);
      try {
        while(qr.next()) result.add(qr.getObject(0));
      } finally {
        qr.close();
      }
      return result;
    }

  }



  /**
   * Used only for the trace message in deleteWithAll.
   */
  private static final Log log = LogFactory.getLog(Person.class);

  /**
   * 名前
   */
  @Column(size=50, comment="個人名")
  public String psn_name="";

  /**
   * よみ
   */
  @Column(size=50, comment="個人名よみ")
  public String psn_yomi = "";

  /**
   * Readings set here pass through KanaConverter; assigning psn_yomi directly skips that
   * conversion.
   */
  public void setYomi(String yomi) {
    this.psn_yomi = KanaConverter.convert(yomi);
  }

  /**
   * 世帯ID。
   */
  @Column(comment="この個人が属する世帯のID", references=Household.class, nullable=true)
  public Long psn_household_id;

  /**
   * 世帯内順序
   */
  @Column(comment="世帯内順序。世帯にまとめてＤＭを出す際の宛名の順序")
  public short psn_order;

  /**
   * 個人メールアドレス
   */
  @Column(unique=true, nullable=true, references=Mail.class, comment="個人用メールアドレス")
  public Long psn_mail_id;

  /**
   * 備考
   */
  @Column(size=0, comment="備考", nullable=true)
  public String psn_remarks;

  /**
   * 削除年月日
   */
  @Column(comment="削除年月日。死亡あるいは転出", nullable=true)
  public EDate psn_deleted_date;

  /**
   * 携帯電話番号
   */
  @Column(references=Phone.class, comment="携帯電話番号", nullable=true)
  public Long psn_phone_id;

  /**
   * 性別 0:未設定 1:男 2:女
   */
  @Column(comment="性別、0:未設定、1:男、2:女")
  public int psn_sex;

  /**
   * 生年月日
   */
  @Column(comment="生年月日", nullable=true)
  public EDate psn_birth_day;

  /**
   * 抹消タイプ
   */
  @Column(comment="抹消タイプ")
  public int psn_striked;

  public Phone getPhone() {
    return findById(this.psn_phone_id);
  }

  /**
   * The household getters below return an empty string when no household is set; address, phone
   * and fax come from getAddress3, getAddress1 and getAddress2 respectively.
   */
  public String getHouseholdAddress() {
    if (psn_household_id == null) return "";
    return ((Household)getSession().getById(psn_household_id)).getAddress3();
  }

  public String getHouseholdPhone() {
    if (psn_household_id == null) return "";
    return ((Household)getSession().getById(psn_household_id)).getAddress1();
  }

  public String getHouseholdFax() {
    if (psn_household_id == null) return "";
    return ((Household)getSession().getById(psn_household_id)).getAddress2();
  }

  public String getHouseholdName() {
    if (psn_household_id == null) return "";
    return ((Household)getSession().getById(psn_household_id)).getMemberNames();
  }

  public String getHouseholdKana() {
    if (psn_household_id == null) return "";
    return ((Household)getSession().getById(psn_household_id)).getMemberYomiNames();
  }

  /**
   * Returns an empty string when no phone row is linked, otherwise that row's number.
   */
  public String getPhoneNumber() {
    if (psn_phone_id == null) return "";
    return getPhone().phn_number;
  }

  public Mail getMail() {
    return findById(this.psn_mail_id);
  }

  /**
   * Returns an empty string when no mail row is linked, otherwise that row's address.
   */
  public String getMailAddress() {
    if (psn_mail_id == null) return "";
    return getMail().mal_address;
  }


  /**
   * Only looks up the customer by this person's id; unlike getCustomerRecord it never creates one.
   */
  public Customer findCustomer() {
    Customer.CustomerStore store = getSession().getStore(Customer.class);
    return store.findByPersonId(f_id);
  }

  public Staff findStaff() {
    Staff.StaffStore staffStore = getSession().getStore(Staff.class);
    return staffStore.findByPersonId(f_id);
  }

  /**
   * Describes the records that refer to this person, leaving out Customer and HouseTrackTable
   * referrers.
   */
  public String describeExcluding() {
    Set<Class<? extends Record>> except = new HashSet<>();
    except.add(Customer.class);
    except.add(HouseTrackTable.class);

    return describeReferrers(except);
  }

  /**
   * The stages run from the person query to its household and from the household to its location,
   * exposed as householdTable and branchTable.
   */
  public static class PersonSchema extends SchemaBase<Person> {

    public SchemaRef<Household> householdTable;
    public SchemaRef<Location> branchTable;

    public PersonSchema(Session session) {
      super(session, Person.class);
      list = new SchemaSet(session, new Stage[] {
              query = new IdSource.SchemaEntry<>(Person.class),
              householdTable = new SchemaRef<>(Household.class, query),
              branchTable = new SchemaRef<>(Location.class, householdTable)
      });
    }

  }

  /**
   * この個人と、それに関連するデータをまとめて削除する
   */
  public void deleteWithAll(Object sender) {

    // 物件の担当者を消す

    if (log.isTraceEnabled()) log.trace("deleteWithAll");

    // Every step below runs under one savepoint, so an exception before commit undoes the trade
    // changes, tracker deletions and row deletions together.
    Transaction savePoint = getSession().setSavePoint();
    try {

      // 当該担当者を担当としているTradeを変更し、保存する。
      Session session = getSession();
      CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
      // Each trade that names this person as in charge gets a null in-charge id and is written
      // back, leaving no trade pointing at the deleted person.
      for (CustomerTrade trade: tradeStore.getWhere(null, "ctd_in_charge_id="+f_id)) {
        trade.ctd_in_charge_id = null;
        trade.write(null);
      }


      // 引越追跡データからこの人物に関わるものを消す
      HouseTrackTable.MoveTracker trackStore = session.getStore(HouseTrackTable.class);
      trackStore.deleteForPerson(f_id);

      // Household members, mail and phone are loaded before the person is deleted, so the member
      // list still includes this person.
      Household household = session.getById(psn_household_id);
      // The household is cascade-deleted only when this person is its sole member; the check
      // compares references, so it holds only when getMembers returns this very object.
      Person[] members = household.getMembers();

      Mail mail = session.getById(psn_mail_id);

      Phone phone = session.getById(psn_phone_id);

      // 人物を消す
      delete(sender);

      // メールアドレスを消す
      if (mail != null) mail.delete(sender);

      // 電話番号を消す
      if (phone != null) phone.delete(null);

      // 世帯を消す
      if (members.length == 1 && members[0] == this) {
        // 世帯を削除する。
        household.deleteCascade(sender);
      }
      savePoint.commit();
    } finally {
      savePoint.rollback();
    }
  }

  /**
   * The stored int indexes MoveType.values(); a number outside the enum's range throws
   * ArrayIndexOutOfBoundsException, and the setter stores the ordinal, so stored values follow
   * constant order.
   */
  public MoveType getStriked() {
    return MoveType.values()[psn_striked];
  }
  public void setStriked(MoveType value) {
    psn_striked = value.ordinal();
  }

  /**
   * Same ordinal mapping as getStriked; the column comment gives 0 as unset, 1 as male and 2 as
   * female.
   */
  public Sex getSex() {
    return Sex.values()[psn_sex];
  }
  public void setSex(Sex value) {
    psn_sex = value.ordinal();
  }

  public String getBirthDayText() {
    return formatBirthDay(psn_birth_day);
  }

  /**
   * A null date gives "(未設定)"; otherwise the formatted date, a colon, the date's toString, two
   * spaces, and the completed years from that date to today followed by 歳.
   */
  public static String formatBirthDay(EDate day) {
    if (day == null) return "(未設定)";
    return DateFormatter.format(day)+
            "："+day.toString()+
            "  "+day.completeYearsUntil(new EDate())+"歳";
  }

  /** PersonViewのよみ */
  public String getName2() {
    return getYomi();
  }

  public String getYomi() {
    return psn_yomi;
  }

  public Household getHousehold() {
    Household.HouseholdStore store = getSession().getStore(Household.class);
    return store.findById(psn_household_id);
  }

  /**
   * Returns null when no household is found; otherwise the household's location.
   */
  public Location getBranch() {
    Household household = getHousehold();
    if (household == null) return null;
    return household.getLocation();
  }

  @Override
  public String toString() {
    return psn_name;
  }

  /**
   * A person with a deletion date is shown with a leading ＊, for example ＊ plus psn_name.
   */
  public String getDisplayName() {
    String name = psn_name;
    if (psn_deleted_date != null) name = "＊"+name;
    return name;
  }

  /** 個人の顧客を取得する。無ければ作成する */
  public Customer getCustomerRecord() {
    // Delegates to the customer store, which returns the existing customer for this person or
    // creates one.
    Customer.CustomerStore customerStore = getSession().getStore(Customer.class);
    return customerStore.getOrCreateForPerson(this);
  }


}
