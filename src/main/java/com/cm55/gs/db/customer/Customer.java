/*
 * Holds one customer row, which stands for either a person (cst_person_id) or a group
 * (cst_group_id), and its nested store finds, creates and numbers these rows. Customers are
 * created on demand from a person or group, with the NORMAL system rank and a cst_code taken
 * either from the caller or from the counter named after this table. Lookups join customers to
 * persons, households, locations, groups and phones so that one search input can find customers by
 * phone, by code or by in-store JAN. Instance methods resolve the linked person or group through
 * the record's session each time they are called.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.bl.closing.CustomerTotal;
import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.MoveType;
import com.cm55.gs.db.br.PhoneIndex;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.counting.CustomerSum;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.util.CounterRecord;
import com.cm55.gs.db.util.CounterService;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.IdSource;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * 顧客レコード
 * 
 */
@SuppressWarnings("serial")
@Table2(
  tableName="gs_customer", 
  entityType=Customer.CustomerStore.class,
  uniqueKeys="0:cst_closing_day", 
  sequence="cst"
)
public class Customer extends Record {

  private static final Logger log = LoggerFactory.getLogger(Customer.class);

  /**
   * 顧客ストア
   */
  public final static class CustomerStore extends Store<Customer> {

    public CustomerStore(Session session, TableMapping mapping) {
      super(session, mapping);

    }
    
    
    /**
     * 顧客コードで顧客を検索する。見つからない場合はnull
     */
    public Customer findByCode(int customerCode) {
      // cst_code is a unique column, so the query returns zero or one row; zero rows gives null.
      Customer[] recs = getWhere(null, "cst_code=" + customerCode);
      if (recs.length == 0) return (null);
      assert recs.length == 1;
      return recs[0];
    }
    
    /**
     * 個人用顧客を作成する。
     */    
    public Customer createForPerson(Long personId) {
      // Always takes a fresh counter-issued code and stores the row with insert, whereas the
      // createFor...Id helpers below use write and can take a code chosen by the caller.
      Customer customer = newRecord();
      customer.cst_person_id = personId;
      customer.cst_code = nextCustomerCode();
      
      // デフォルト会員ランクを適用
      CustomerRank.Store rankStore = session.getRelated(CustomerRank.class);
      // findOrCreateSystem returns the NORMAL rank, creating it if needed, so every new customer
      // starts with a rank id.
      customer.cst_rank_id = rankStore.findOrCreateSystem(CustomerRank.RankSystem.NORMAL).f_id;
      
      customer.insert(null);
      return customer;
    }
    
    /**
     * 指定した個人に紐付けられている顧客レコードを削除する
     */
    public boolean deleteForPerson(Long personId) {
      // 指定個人の顧客レコードを検索する
      Customer rec = findOne("cst_person_id="+personId);
      
      // 見つからない場合は何もしない
      if (rec == null) return (false);
      
      // あった場合は削除する。
      rec.delete(null);
      return (true);
    } 
    
    /**
     * 個人に紐づく顧客を取得するか、無ければ作成して返す
     */
    public Customer getOrCreateForPerson(Person person) {
      return (getOrCreateForPerson(person, null));
    }
    
    /**
     * An existing customer for the person is returned unchanged, and customerCode is then ignored;
     * customerCode only matters when a new row has to be created.
     */
    public Customer getOrCreateForPerson(Person person, Integer customerCode) {
      // 指定個人の顧客レコードを検索する
      Customer rec = findOne("cst_person_id="+person.f_id);
      if (rec != null) return (rec);
      
      // 無ければ作成する
      return (createForPersonId(person.f_id, customerCode));
    }        
    
    /**
     * グループに紐づく顧客を取得するか、無ければ作成して返す
     */
    public Customer getOrCreateForGroup(Group2 group) {
      return (getOrCreateForGroup(group, null));
    }
    
    /**
     * Works like the person variant, matching on cst_group_id instead of cst_person_id.
     */
    public Customer getOrCreateForGroup(Group2 group, Integer customerCode) {
      // 指定グループの顧客レコードを検索する
      Customer rec = findOne("cst_group_id="+group.f_id);
      if (rec != null) return (rec);
      
      // 無ければ作成する
      return (createForGroupId(group.f_id, customerCode));
    }    
    
    /**
     * 顧客の無い個人、グループについて顧客を作成する。
     */
    public void createMissingCustomers() {
      
      CustomerRank.Store rankStore = session.getRelated(CustomerRank.class);
            
      // 個人
      QueryResult qr = session.queryResult("select A.f_id from br_person A where not exists (select * from gs_customer B where A.f_id=B.cst_person_id)");
      // The NOT EXISTS query lists person ids that no customer row refers to, and each one gets a
      // customer with a counter-issued code; groups are then handled the same way.
      try {
        while(qr.next()) {
          Long id = (Long)qr.getObject(0);          
          createForPersonId(id, null);
        }
      } finally { qr.close(); }

      // グループ
      qr = session.queryResult("select A.f_id from br_group A where not exists (select * from gs_customer B where A.f_id=B.cst_group_id)");
      try {
        while(qr.next()) {
          Long id = (Long)qr.getObject(0);
          createForGroupId(id, null);        
        }
      } finally { qr.close(); }      
    }
  
    /**
     * 個人用顧客を指定IDで作成。
     */
    private Customer createForPersonId(Long _personId, Integer customerCode) {
      if (log.isTraceEnabled()) log.trace("createPerson " + _personId + ", " + customerCode);
      // Builds an unsaved record that holds only the person id and the default rank, then saves it
      // with one of the two code choices below.
      Customer c = newRecord();
      c.cst_person_id = _personId;
      
      CustomerRank.Store rankStore = (CustomerRank.Store)session.getRelated(CustomerRank.class);
      c.cst_rank_id = rankStore.findOrCreateSystem(CustomerRank.RankSystem.NORMAL).f_id;
      
      // 顧客コードが指定されている場合、かつ、既に使用されていない場合は、そのコードを採用する
      if (customerCode != null) {
        // The requested code is tried first; a DbException from write, for example a clash on the
        // unique cst_code, drops through to a code issued by the counter.
        try {
          c.cst_code = customerCode;
          c.write(null);
          return (c);
        } catch (DbException ex) {
          // 既に使用されている
        }
      }
      // Also reached when customerCode is null; each call moves the shared counter forward, even
      // if that number is then not used.
      c.cst_code = nextCustomerCode();
      c.write(null);
      return (c);
    }
    
    /**
     * 顧客コード採番
     */
    public int nextCustomerCode() {
      // The counter key is the table name, so every customer creation path shares one sequence.
      CounterService counterHandler = InjectorHolder.get(CounterService.class);
      return counterHandler.nextNumber(mapping.getTableName());
    }
    
    public int reserveCodes(int used) {
      // Passes the session, the table name and the used value to CounterRecord.advanceTo and
      // returns its result unchanged.
      return CounterRecord.advanceTo(session, getTableName(), used);
    }    
    
    /** 
     * グループ用顧客を指定IDで作成。
     */
    protected Customer createForGroupId(Long _groupId, Integer customerCode) {
      if (log.isTraceEnabled()) log.trace("createGroup " + _groupId);
      // Works like createForPersonId but fills cst_group_id; a failed write with the requested
      // code falls back to the counter in the same way.
      Customer c = newRecord();
      c.cst_group_id = _groupId;

      CustomerRank.Store rankStore = (CustomerRank.Store)session.getRelated(CustomerRank.class);
      c.cst_rank_id = rankStore.findOrCreateSystem(CustomerRank.RankSystem.NORMAL).f_id;
      
      // 顧客コードが指定されている場合、かつ、既に使用されていない場合は、そのコードを採用する
      if (customerCode != null) {
        try {
          c.cst_code = customerCode;
          c.write(null);
          return (c);
        } catch (DbException ex) {
          // 既に使用されている
        }
      }
      c.cst_code = nextCustomerCode();
      c.write(null);
      return (c);
    }

    /**
     * Gathers customer ids from four sources in order: persons whose own phone matches, then
     * persons in households at matching locations (in psn_order), then groups at those locations;
     * an empty phone set returns an empty array at once.
     */
    public Customer[] findByPhoneIds(Set<Long> phoneIdSet) {
      
      // 電話Idセットからカスタマーセットを求める
      
      if (phoneIdSet.size() == 0) return new Customer[0];
      
      // 個人から
      ArrayList<Long> customerIdList = new ArrayList<Long>();
      
      // Person customers whose psn_phone_id is in the set; the "[" placeholder takes the id array.
      QueryResult qr = session.queryResult(
          "select C.f_id from gs_customer C " +
          "left outer join br_person P on C.cst_person_id=P.f_id " +
          "where P.psn_phone_id in ([)", new Object[]{phoneIdSet.toArray(new Long[0])}
      );
      try {
        while(qr.next()) {
          customerIdList.add((Long)qr.getObject(0));
        }
      } finally { qr.close(); }
      
      //　所在地
      Set<Long> locIdSet = new HashSet<Long>();
      // A location matches when either its phone or its fax id is in the set.
      qr = session.queryResult(
          "select br_location.f_id from br_phone "+
          "left outer join br_location on br_location.loc_phone_id=br_phone.f_id "+
          "or br_location.loc_fax_id=br_phone.f_id "+
          "where br_phone.f_id in ([)",
          new Object[]{phoneIdSet.toArray()}
      );
      try {
        while(qr.next()) {
          locIdSet.add((Long)qr.getObject(0));
        }
      } finally { qr.close(); }
      
      //　所在地セット内の所在地について
      if (locIdSet.size() > 0) {
        // Both location queries receive the same id array; the joins go from location to household
        // to person to customer, and from location to group to customer.
        Long[] locIdArray = locIdSet.toArray(new Long[0]);
        
        //　所在地に属する個人顧客
        qr = session.queryResult(
            "select C.f_id from br_location L " +
            "left outer join br_household H on H.hsh_location_id=L.f_id " +
            "left outer join br_person P on P.psn_household_id=H.f_id "+
            "left outer join gs_customer C on C.cst_person_id=P.f_id " +
            "where L.f_id in ([) "+
            "order by P.psn_order", new Object[]{locIdArray}
        );
        try {
          //　個人を索引順に処理
          while(qr.next())  {
            Long customer_id = (Long)qr.getObject(0);
            // Left outer joins give null customer ids for locations or households that have no
            // matching customer, so those rows are skipped.
            if (customer_id == null) continue;
            customerIdList.add(customer_id);
          }
        } finally { qr.close(); }

        //　所在地に属するグループ顧客        
        qr = session.queryResult(
            "select C.f_id from br_location L "+
            "left outer join br_group G on G.grp_location_id=L.f_id "+
            "left outer join gs_customer C on C.cst_group_id=G.f_id "+
            "where L.f_id in ([)", new Object[]{locIdArray}
        );
        try {
          //　グループを順に処理
          while(qr.next()) {          
            Long customer_id = (Long)qr.getObject(0);
            if (customer_id == null) continue;
            customerIdList.add(customer_id);
          }
        } finally { qr.close(); }
      }
      // A list may hold the same id more than once, since a person can match by phone and also by
      // location.
      if (customerIdList.size() == 0) return new Customer[0];
      return getRecordsByIds(null, customerIdList);
    }
    
    /**
     * 指定顧客IDに関連する顧客IDのセット（家族或いは同一グループ）
     */
    public Set<Long> getRelatedIds(Long customer_id) {
      QueryResult qr = null;
      // For a group customer, the set covers every customer of the group and its descendant
      // groups; otherwise it covers every customer of the person's household members.
      Customer customer = getRecord(customer_id);
      if (customer.cst_group_id != null) {
        Group2.GroupStore groupStore = session.getRelated(Group2.class);
        Set<Long> groupIds = groupStore.getGroupAndDescendantIds(customer.cst_group_id);
        
        qr = session.queryResult(
          "select f_id from gs_customer where cst_group_id in ([)",
          new Object[]{ groupIds.toArray(new Long[0]) }
        );
        
      } else {

        Person.PersonStore personStore = session.getRelated(Person.class);
        Set<Long> personIds = personStore.findHouseholdMemberIds(customer.cst_person_id);

        qr = session.queryResult(
          "select f_id from gs_customer where cst_person_id in ([)",
          new Object[]{ personIds.toArray(new Long[0]) }
        );
      }
      
      Set<Long> result = new HashSet<>();
      try {
        while (qr.next()) {
          result.add((Long)qr.getObject(0));
        }
      } finally { qr.close(); }
      // The starting customer is removed, so only related customers remain, and the set can be
      // empty.
      result.remove(customer_id);
      return (result);
    }
    
    /**
     * グループIDからグループ顧客を検索。存在しない場合はnull
     */
    public Customer findByGroupId(Long group_id) {
      Customer cust = findOne("cst_group_id=" + group_id);
      return (cust);
    }
   
    /**
     * 個人IDより個人顧客を検索。存在しない場合はnull
     */
    public Customer findByPersonId(Long person_id) {
      Customer cust = findOne("cst_person_id=" + person_id);
      return (cust);
    }
    
   
    /**
     * すべての顧客にある現在の締日数値を取得
     */
    public Integer[] getClosingDays() {
      // GROUP BY returns each distinct closing day once, for example {0, 10, 20} when customers
      // use month end, the 10th and the 20th.
      QueryResult qr = session.queryResult("select cst_closing_day from gs_customer group by cst_closing_day");
      ArrayList<Integer> list = new ArrayList<>();
      try {
        while (qr.next()) {
          list.add(qr.getInt(0));
        }
      } finally { qr.close(); }
      return (list.toArray(new Integer[0]));
    }
    
    /**
     * 指定した締日の顧客ID列を取得
     */
    public Set<Long> getIdsByClosingDay(int closingDay) {
      // The closing day is joined into the SQL as an int, so no escaping is needed.
      return (session.querySet("select f_id from gs_customer where cst_closing_day="+closingDay));
    }
    
    /**
     * 入力文字列から顧客を検索する
     */
    public Customer[] searchByInput(String input) {
      if (log.isTraceEnabled()) {
        log.trace("before phoneIndexStore");
      }
      
      // A set merges matches from phone search, a plain numeric code and an in-store JAN code, so
      // a customer found in more than one way shows up once.
      Set<Customer> customerSet = new HashSet<>();
      PhoneIndex.PhoneIndexStore phoneIndexStore = session.getRelated(PhoneIndex.class);
      
      //　電話番号セットを求める
      Set<Long> idSet = phoneIndexStore.searchPhoneIds(input);
      if (log.isTraceEnabled()) {
        log.trace("phoneIdSet " + idSet.size());
      }
      
      
      // 電話番号に関連する顧客を求める
      Customer[] customers = findByPhoneIds(idSet);      
      customerSet.addAll(Arrays.asList(customers));
      
      // 顧客番号
      Integer code = null;
      // Input that is not a whole number leaves code null and skips the direct code lookup.
      try {
        code = Integer.parseInt(input);
      } catch (Exception ex) {
      }      
      if (code != null) {
        Customer customer = findByCode(code);
        if (customer != null) {
          customerSet.add(customer);
        }
      }
      
      // インストアJANの顧客コード
      InstoreJan instoreJan = InstoreJan.load(session);
      // The in-store JAN settings extract a customer code from the input when its format fits, and
      // otherwise give null.
      code = instoreJan.getCustomerHeadAccessor().parseCode(input);
      
      if (code != null) {
        Customer customer = findByCode(code);
        if (customer != null) {
          customerSet.add(customer);
        }
      }      
      
      if (log.isTraceEnabled()) {
        log.trace("customers ... ");
        for (Customer c: customerSet) {
          log.trace("" + c.getName());
        }
      }
      
      Customer[] result = customerSet.toArray(new Customer[0]);
      // Customers with no deleted date come first, ordered by reading (yomi); deleted ones follow,
      // oldest deletion first. For A (active, yomi "か"), B (deleted March) and C (deleted January)
      // the order is A, C, B.
      Arrays.sort(result, new Comparator<Customer>() {

        @Override
        public int compare(Customer a, Customer b) {
          
          EDate aDeleted = deletedDate(a);
          EDate bDeleted = deletedDate(b);
          
          if ((aDeleted != null) && (bDeleted != null)) {
            return aDeleted.compareTo(bDeleted);
          }
          if (aDeleted != null) return 1;
          if (bDeleted != null) return -1;
          return a.getYomi().compareTo(b.getYomi());
        }
        
        // A customer with neither a person nor a group counts as not deleted.
        private EDate deletedDate(Customer c) {
          if (c.getPerson() != null) return c.getPerson().psn_deleted_date;
          else if (c.getGroup() != null) return c.getGroup().grp_deleted_date;
          else return (null);
        }        
      });
      return (result);
    }    
    
    @Override
    public boolean save(Object sender, Customer rec) {
      if (log.isTraceEnabled()) {
        log.trace("write " + rec.getEntityState() + "," + System.identityHashCode(rec));
      }
      // Only adds a trace line with the record's state and identity hash before the inherited
      // handling.
      return super.save(sender, rec);
    }
    
    /**
     * 
     * 顧客の参照元をsrcからdstに置き換える。
     */
    @Override
    public void replaceReferers(ProgressInfo progRoot, Long srcCustomerId, Long dstCustomerId) {
      
      // Progress is split into two children of weight 1 each, one for customer totals and one for
      // all other referring records.
      if (progRoot == null) progRoot = new ProgressInfo();
      ProgressInfo progArray = progRoot.addChild(null, 2);      
      
      // 顧客積算値の更新
      Transaction savept = session.setSavePoint();
      try {
        
        // 顧客積算値に対する処理を実施
        CustomerSum.CustomerSumStore sumStore = session.getRelated(CustomerSum.class);
        sumStore.replaceCustomer(progArray.addChild("顧客集計値", 1), srcCustomerId, dstCustomerId);
        
        // それ以外については
        super.replaceReferers(progArray.addChild("他レコード", 1), srcCustomerId, dstCustomerId);
        
        // Commit is reached only when both replacement steps succeed; the finally block calls
        // rollback on every exit.
        savept.commit();
        progRoot.done();
      } finally {  
        savept.rollback();
      }
    }
    
    /**
     * 顧客用の採番を行う。指定した採番値が使用されていたら、それより大きい未使用採番値を使用する。
     * ただし、採番域が有効な場合は、それを超えた場合は最小値から使用する
     */
    public int issueNextCode(int nextCode) {
      // nextCodeは1以上
      if (nextCode < 1) throw new IllegalArgumentException(); 

      // counter record
      String tableName = getTableName();

      // 採番できるまでループ
      for (;;) {

        // The loop ends with a return; a lock or duplicate DbException in one attempt is dropped
        // and the whole attempt runs again, any other DbException is thrown on.
        try {
          // 採番番号専用セッションを開始する。
          // 独立してコミットする。
          Session newSession = session.getMetadata().openSession(null);

          try {

            // 使用されている採番のうち大きいもの
            Integer used = (Integer)session.queryOne("select max(cst_code) from gs_customer");
            // Raises the request above every code in use. Example: nextCode 5 with max cst_code 9
            // gives 10, and nextCode 15 with max 9 stays 15.
            if (used != null) nextCode = Math.max(used+1, nextCode);
            

            //　基本的な採番値
            CounterRecord.CounterRecordStore counterStore = newSession.getRelated(CounterRecord.class);
            // Read and written in a separate session that is closed at the end of each attempt;
            // when no counter row exists yet, an unsaved one for this table is made.
            CounterRecord rec = counterStore.findOne("cnt_name=?", new Object[]{tableName});
            if (rec == null) {
              rec = counterStore.newRecord();
              rec.cnt_name = tableName;
            }

            // 保有カウンタと同一の採番値を指定したか
            if (nextCode == rec.cnt_value) {
              // 同一の場合はそのまま使用
              return (nextCode);
            }

            // 採番値を格納
            rec.cnt_value = nextCode;

            // 範囲をオーバーしていたら1に戻す
            if ((rec.cnt_maximum > 0) && ((rec.cnt_value > rec.cnt_maximum))) {
              // When a positive cnt_maximum is set and is exceeded, numbering restarts at 1.
              // Example: maximum 50 with a requested 51 stores 1 and returns it.
              rec.cnt_value = 1;
            }

            // 更新する
            rec.write(null);
            newSession.commit(null);

            // Returns the stored value, which after a wrap is 1 rather than the requested code.
            return (rec.cnt_value);

          } finally {
            // Runs after the return value is computed and before an exception leaves the block, so
            // the counter session is always closed.
            newSession.close();
          }
        } catch (DbException ex) {
          // 競合時は再試行する
          if (ex.type != DbException.ErrorType.LOCK && ex.type != DbException.ErrorType.DUPLICATED) throw ex;
        }
      }
    }    

  }

  /**
   * Customer number, unique across the table and shown to users; it is looked up by findByCode and
   * searchByInput.
   */
  @Column(unique = true)
  public int cst_code;
  
  /** 個人もしくはグループの記録がされる */
  @Column(references = Person.class, indexed=true, unique = true, nullable=true)
  public Long cst_person_id;
  
  /**
   * Exactly one of cst_group_id and cst_person_id is expected to be set; several methods here
   * check the person first and treat a null person id as a group customer.
   */
  @Column(references = Group2.class, indexed=true, unique=true, nullable=true)
  public Long cst_group_id;

  @Column(description="顧客ランク", references = CustomerRank.class)
  public Long cst_rank_id;
  
  /**
   * Only setClosingDay enforces the range; 0 means month end.
   */
  @Column(description="締日。0～28の範囲。末日は０")
  public int cst_closing_day;
  
  @Column(description="ポイントカード登録")
  public boolean cst_rewards_register;

  @Column(description="DM不可")
  public boolean cst_inhibit_dm;
  
  public static final String WHITE_STAR = "☆";
  public static final String BLACK_STAR = "★";  
  
  
  /**
   * For a person, gives the household address; otherwise the group's location name; the empty
   * string when neither is linked.
   */
  public String getContactName() {
    Person person = getPerson();
    if (person != null) return (person.getHouseholdAddress());
    Group2 group = getGroup();
    if (group != null) return (group.getLocationAddress());
    return ("");
  }

  /**
   * For a person, gives the household phone; otherwise the group's location phone; the empty
   * string when neither is linked.
   */
  public String getContactPhone() {
    Person person = getPerson();
    if (person != null) return (person.getHouseholdPhone());
    Group2 group = getGroup();
    if (group != null) return (group.getLocationPhone());
    return ("");
  }

  /**
   * For a person, gives the household address; otherwise the group's location address; the empty
   * string when neither is linked.
   */
  public String getContactAddress() {
    Person person = getPerson();
    if (person != null) return (person.getHouseholdAddress());
    Group2 group = getGroup();
    if (group != null) return (group.getLocationAddress());
    return ("");
  }
  
  

  
  /** 個人もしくはグループの削除年月日を返す　*/
  public EDate getDeletedDate() {
    // When cst_person_id is null, a group is expected, and getGroup must then return a record or
    // this line throws.
    if (cst_person_id != null) {
      return getPerson().psn_deleted_date;
    } else {
      return getGroup().grp_deleted_date;
    }
  }
  
  /** 個人もしくはグループの利用停止区分を返す */
  public MoveType getLocation() {
    // Gives the person's getStriked value, or the group's getStrikeType when there is no person
    // id.
    if (cst_person_id != null) {
      return getPerson().getStriked();
    } else {
      return getGroup().getStrikeType();
    }
  }

  /** 削除可能性をチェックする。削除不能の場合は理由を表す文字列、削除可能な場合はnull */
  public String checkDeletable() {
    
    // First asks the person or group whether it can be deleted; that class is then left out of the
    // referrer check, since deleteWith removes it together with this customer.
    String string = null;
    
    Set<Class<? extends Record>> except = new HashSet<Class<? extends Record>>();

    if (cst_person_id != null) {

      // 個人顧客の場合
      // 個人は削除可能か？
      except.add(Person.class);
      string = getPerson().describeExcluding();
      if (string != null) return (string);
      
    } else {

      // グループ顧客の場合      
      assert (cst_group_id != null);
      except.add(Group2.class);      
      string = getGroup().getDependencyDescription();
      if (string != null) return (string);
    }    
    
    // 他での参照での削除可能性を調べる。
    return (describeReferrers(except));
   }
  
  
  /**
   * 個人顧客もしくはグループ顧客を削除する。
   */  
  public void deleteWith(Object sender) {
    // The customer row, which references the person or group, is deleted before that party. Both
    // deletes run under one entity-cache transaction that is committed only when both succeed.
    Transaction savept = getSession().setSavePoint();
    try {
      if (cst_person_id != null) {

        Person person = getPerson();
        delete(null);
        person.deleteWithAll(sender);
        
      } else {

        assert (cst_group_id != null);
        Group2 group = getGroup();
        delete(null);
        group.deleteWithMembers(sender);        
      }
      savept.commit();
    } finally { savept.rollback(); }
  }
  
  /** 表示文字列 */
  @Override
  public String toString() {
    return getName();
  }
  
  /**
   * 顧客の締め日を設定する。範囲外の場合は0とする。
   */  
  public void setClosingDay(int value) {
    // Example: 15 stays 15, while 29, 31 or -1 become 0, which is month end.
    if ((0 <= value) && (value <= 28)) {
      cst_closing_day = value;
    } else {
      cst_closing_day = 0;
    }
  }

  /** 顧客ランクを取得する。 */
  public CustomerRank getRank() {
    
    CustomerRank.Store rankStore = (CustomerRank.Store)getSession().getRelated(CustomerRank.class);
    return rankStore.getRecord(cst_rank_id);
  }
  

  

  public String getClosingDayLabel() {
    // 0 shows the month-end label; any other value n shows n followed by the day suffix.
    if (cst_closing_day == 0) return ("末日");
    return (cst_closing_day + "日");
  }
  
  
  /**
   * Delegates to the totals store for this customer's f_id; force is passed on unchanged.
   */
  public Totals getTotals(boolean force) {
    Totals.TotalsStore ts = getSession().getRelated(Totals.class);
    return (ts.getOrCreateFor(f_id, force));
  }
  
  public Bill[] getBills() {
    Bill.BillStore bs = getSession().getRelated(Bill.class);
    return bs.findByCustomerId(f_id);
  }

  /**
   * 顧客に紐づく個人を返す。
   * 個人顧客でない場合はnullを返す
   */
  public Person getPerson() {
    // Looked up through the session each call; no reference is kept on the record.
    if(cst_person_id==null)return null;
    Person.PersonStore ps = getSession().getRelated(Person.class);
    return (ps.getRecord(cst_person_id));
  }

  /**
   * 顧客に紐づくグループを返す。
   * グループ顧客でない場合はnullを返す
   */
  public Group2 getGroup() {
    if (cst_group_id == null) return (null);
    
    Group2.GroupStore gs = getSession().getRelated(Group2.class);
    return (gs.getRecord(cst_group_id));
  }
  
  /**
   * Uses the person's household location, or null when the person has no household; with no
   * person, a group is expected.
   */
  public Location getArea() {
    Person person = getPerson();
    if (person != null) {
      Household h = person.getHousehold();
      if (h==null)return null;
      return h.getLocation();
    } else {
      return (getGroup().getLocation());
    }
  }
  
  /**
   * この顧客の残高を返す。
   */
  public GsMoney getBalance() {
    // Builds a CustomerTotal for this customer each call and returns its valid total.
    CustomerTotal tot = new CustomerTotal(this);
    return (tot.getValidTotal());
  }
  
  /**
   * この顧客のグループに対応する仕入先を返す。グループ顧客でない場合はnull
   */
  public Supplier getSupplier() {
    // Returns the first supplier tied to this customer's group.
    if (cst_group_id == null) return (null);
    Supplier.SupplierStore sstore = getSession().getRelated(Supplier.class);    
    return (sstore.findFirstByGroupId(cst_group_id));
  }
  
  /**
   * Schema definition whose SchemaSet uses an IdSource entry for Customer as the query and a
   * CustomerJoin, kept in the columns field, as the column source.
   */
  public static class CustomerTable extends SchemaBase<Customer> {

    public CustomerJoin columns; 

    /** コンストラクタ*/
    public CustomerTable(Session session) {

      super(session, Customer.class);

      /* SchemaSet作成 */
      list = new SchemaSet(session, query = new IdSource.SchemaEntry<Customer>(Customer.class), columns = new CustomerJoin(query)
      );
    } 
  }
  
  
  /**
   * この顧客が表す個人、グループレコードを返す
   */
  public Record getPartyRecord() {
    // A group id wins when both ids are set; with neither, assertions fail if enabled, and
    // otherwise null is returned.
    if (cst_group_id != null) {
      Group2.GroupStore groupStore = getSession().getRelated(Group2.class);
      Group2 group = groupStore.getRecord(cst_group_id);    
      assert (group != null);
      return (group);
      
    } else if (cst_person_id != null) {

      Person.PersonStore personStore = getSession().getRelated(Person.class);
      Person person = personStore.getRecord(cst_person_id);
      assert (person != null);
      return (person);
      
  } else {
    assert (false);
    return (null);
  }
    
  }
  
  /**
   * 個人、グループの表示名を返す
   */
  public String getName() {
    
    // A null party record falls into the group branch, and the cast of null gives null, so the
    // call then throws NullPointerException.
    Record rec = getPartyRecord();
    if (rec instanceof Person) {
      return (((Person)rec).psn_name);
    } else {
      // グループレコード
      return (((Group2)rec).grp_name);
    }
  }
  
  public String getYomi() {
    // Gives the reading used by the searchByInput sort, taken from psn_yomi or grp_yomi.
    Record rec = getPartyRecord();
    if (rec instanceof Person) {
      return (((Person)rec).psn_yomi);
    } else {
      // グループレコード
      return (((Group2)rec).grp_yomi);
    }
  } 
  
  public int getTotalCount() {
    // Returns the receivable sum that the trade store computes for this customer's f_id.
    CustomerTrade.TradeStore tradeStore = getSession().getRelated(CustomerTrade.class);
    return (tradeStore.sumCustomerReceivable(f_id));
  }
}
