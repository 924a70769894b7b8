/*
 * Defines the selectable table columns for Person records, each a nested subclass that sets its
 * title and width and overrides getValue. Columns read the person's own fields, household-level
 * data reached through getBranch, customer data reached through findCustomer, or session stores.
 * Age, InstoreJan, LocationNode and LocationPath keep a transient helper that getValue fills the
 * first time it needs it, and later rows reuse it until clearCache empties it. The columnClasses
 * array gives a heading and the display order, and createColumns passes it to
 * VarColumn.createColumnSet.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.orm.Record;
import com.cm55.util.Persistent;
import com.cm55.util.EDate;
import com.cm55.util.StringUtil;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.HashSet;
import java.util.Set;

@Persistent
public abstract class PersonVarColumn<T extends Comparable<T>> extends VarColumn<Person,T> {
  
  /**
   * Only the Sex column writes to this logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(PersonVarColumn.class);
  
  /**
   * @serial
   */
  private static final long serialVersionUID = 1L;

  @Persistent
  @ColumnInfo(name="住所１",description="世帯住所１")
  public static class Address1 extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "住所1";
      width = 200;
    }

    @Override
    protected String getValue(Person p) {
      // Zip code, addresses, phone and FAX are read from p.getBranch(), so these columns show the
      // branch's value rather than a per-person one. p and its branch must be non-null, since
      // neither is checked.
      return p.getBranch().getAddress1();
    }
  }

  @Persistent
  @ColumnInfo(name="住所２",description="顧客住所２")
  public static class Address2 extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "住所2";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      return p.getBranch().getAddress2();
    }
  }

  @Persistent
  @ColumnInfo(name="年齢",description="年齢")
  public static class Age extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "年齢";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }
    
    /**
     * The date ages are measured against is set once and then shared by every later row. Because
     * it is transient, it is not serialized with the column.
     */
    private transient EDate referenceDate;
    
    @Override
    protected void clearCache() {
      // Clearing the date makes the next getValue take a new current date.
      referenceDate = null;
    }
    
    @Override
    protected String getValue(Person p) {
      // A null person or a missing birth day gives an empty cell and does not create the reference
      // date.
      if (p == null || p.psn_birth_day == null) return "";
      if (referenceDate == null) referenceDate = new EDate();
      // The age is the whole number of years from the birth day to the cached reference date,
      // turned into text.
      return ""+p.psn_birth_day.completeYearsUntil(referenceDate);
    }
  }
  

  @Persistent
  @ColumnInfo(name="誕生日",description="誕生日")
  public static class Birthday extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "誕生日";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      if (p == null || p.psn_birth_day == null) return "";
      // The birth day is shown in EDate's string form.
      return ""+p.psn_birth_day;
    }
  }
  
  @Persistent
  @ColumnInfo(name="顧客締日",description="顧客の締日")
  public static class ClosingDay extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "締日";
      width = 70;
    }
    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }
    
    @Override
    protected String getValue(Person p) {
      // Customer-level columns all go through findCustomer(). They do not check its result, so p
      // must resolve to a customer.
      return p.findCustomer().getClosingDayLabel();
    }
  }
  
  @Persistent
  @ColumnInfo(name="顧客コード",description="顧客のコード")
  public static class Code extends PersonVarColumn<Integer> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "ｺｰﾄﾞ";
      width = 80;
    }
    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }
    @Override
    protected Integer getValue(Person p) {
      // The value is kept as an Integer rather than text, so the code is compared as a number.
      return p.findCustomer().cst_code;
    }
  }

  @Persistent
  @ColumnInfo(name="抹消日",description="顧客の抹消日")
  public static class DeletedDate extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "抹消日";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      EDate d = p.findCustomer().getDeletedDate();
      // A customer with no deleted date shows an empty cell.
      if (d == null) return "";
      return d.toString();
    }
  }
  
  @Persistent
  @ColumnInfo(name="FAX",description="世帯FAX番号")
  public static class Fax extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "FAX";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      return p.getBranch().getFaxNumber();
    }
  }  

  @Persistent
  @ColumnInfo(name="所属グループ",description="個人の所属するグループ（複数）")
  public static class Groups extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "所属グループ";
      width = 200;
    }

    @Override
    protected String getValue(Person p) {
      // The GroupMember store is fetched from the person's session on every call, with no caching.
      // Group names for the person's f_id are joined with "、", so a person in two groups shows
      // them as one cell.
      GroupMember.GroupMemberStore gms = (GroupMember.GroupMemberStore)p.getSession().getStore(GroupMember.class);
      return StringUtil.join(gms.getGroupNamesByPerson(p.f_id),"、");
    }
  }  

  @Persistent
  @ColumnInfo(name="DM不可",description="DM不可顧客")
  public static class InhibitDM extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "DM×";
      width = 50;
    }
    
    @Override
    public Alignment getAlignment() {
      return Alignment.CENTER;
    }

    @Override
    protected String getValue(Person p) {
      // Customers with cst_inhibit_dm set show "×", and all others show an empty cell.
      return p.findCustomer().cst_inhibit_dm?"×":"";
    }
  }

  @Persistent
  @ColumnInfo(name="インストアJAN",description="顧客コードから作成したインストアJAN")
  public static class InstoreJan extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "インストアJAN";
      width = 100;
    }

    /**
     * Holds the customer JAN settings once loaded, and it is transient so it is not serialized.
     */
    private transient com.cm55.gs.db.config.InstoreJan.HeadField janCache;
    
    @Override
    protected String getValue(Person p) {
      if (janCache == null) {
        // The settings are loaded through the session of the first person this column formats, and
        // are reused for later rows until clearCache runs.
        janCache = com.cm55.gs.db.config.InstoreJan.load(p.getSession()).getCustomerHeadAccessor();
      }
      // The JAN text is built from the customer's cst_code using the cached settings.
      return janCache.formatJan(p.findCustomer().cst_code);
    }
    
    @Override
    protected void clearCache() {
      janCache = null;
    }
  }  

  @Persistent
  @ColumnInfo(name="地域項目",description="地域分類での項目パス")
  public static class LocationNode extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "地域項目";
      width = 80;
    }

    /**
     * This column keeps its own cached region tree, separate from the one in LocationPath.
     */
    private transient ClassTree locationTree;
    
    @Override
    protected void clearCache() {
      locationTree = null;
    }
    
    @Override
    protected String getValue(Person p) {
      if (locationTree == null) {
        ClassTree.ClassTreeStore cts = (ClassTree.ClassTreeStore)p.getSession().getStore(ClassTree.class);
        // The tree is the predefined one chosen by ClassTree.regionDef, taken from the session's
        // ClassTree store.
        locationTree = cts.getPredefinedTree(ClassTree.regionDef);
      }
      // The node is looked up by the branch's f_id. When the branch is not in the region tree, the
      // cell is empty.
      ClassTree.Node n = locationTree.findNode(p.getBranch().f_id);
      if (n == null) return "";
      return n.getName();
    }
  }  

  @Persistent
  @ColumnInfo(name="地域パス",description="地域分類での項目パス")
  public static class LocationPath extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "地域パス";
      width = 200;
    }

    private transient ClassTree locationTree;
    
    @Override
    protected void clearCache() {
      locationTree = null;
    }
    
    @Override
    protected String getValue(Person p) {
      if (locationTree == null) {
        ClassTree.ClassTreeStore cts = (ClassTree.ClassTreeStore)p.getSession().getStore(ClassTree.class);
        locationTree = cts.getPredefinedTree(ClassTree.regionDef);
      }
      ClassTree.Node n = locationTree.findNode(p.getBranch().f_id);
      if (n == null) return "";
      // Unlike LocationNode, which shows only the node's own name, this shows the whole path
      // joined with "＞".
      return n.getFullPath("＞");
    }
  }  

  @Persistent
  @ColumnInfo(name="名称",description="個人名称")
  public static class Name extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "名称";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      return p.psn_name;
    }

    
  }
  
  @Persistent
  @ColumnInfo(name="個人メール",description="個人のメールアドレス")
  public static class PersonMail extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "個人メール";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      // Only this column, PersonPhone, Age and Birthday turn a null person into an empty cell.
      if (p == null) {
        return "";
      }
      return p.getMailAddress();
    }

  }
  
  @Persistent
  @ColumnInfo(name="個人携帯",description="携帯電話番号")
  public static class PersonPhone extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "個人携帯";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      if (p == null) {
        return "";
      }
      return p.getPhoneNumber();
    }

  }
  @Persistent
  @ColumnInfo(name="電話",description="世帯電話番号")
  public static class Phone extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "電話";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      return p.getBranch().getPhoneNumber();
    }

  }
  
  @Persistent
  @ColumnInfo(name="備考",description="個人の備考")
  public static class Remarks extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "備考";
      width = 200;
    }

    @Override
    protected String getValue(Person p) {
      // A missing remark is shown as an empty string rather than null.
      if (p.psn_remarks != null) return p.psn_remarks;
      return "";
    }

  }

  
  @Persistent
  @ColumnInfo(name="ポイントカード",description="ポイントカード登録済顧客")
  public static class RewardsRegister extends PersonVarColumn<Boolean> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {      
      title = "ポ";
      width = 50;
    }
    
    @Override
    public Alignment getAlignment() {
      return Alignment.CENTER;
    }
    
    @Override
    protected Boolean getValue(Person p) {
      // The raw Boolean is the cell value, and valueToString below supplies the text shown for it.
      return p.findCustomer().cst_rewards_register;
          
    }
    
    @Override
    protected String valueToString(Boolean v) {
      // true is shown as "☆" and false as an empty cell.
      if (v) return "☆";
      return "";
    }

  }

  @Persistent
  @ColumnInfo(name="性別",description="性別")
  public static class Sex extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "性別";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      // The shown text is the desc of the person's sex value.
      String v = p.getSex().desc;
      // The isTraceEnabled check means the message string is built only when trace logging is on.
      if (logger.isTraceEnabled()) logger.trace("Sex.getValueFromRecord "+p.psn_name+":"+v);
      return v;
    }
  }

  @Persistent
  @ColumnInfo(name="抹消タイプ",description="顧客の抹消タイプ")
  public static class StrikedType extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "抹消タイプ";
      width = 80;
    }

    @Override
    protected String getValue(Person p) {
      // The label comes from the customer's getLocation() value.
      return p.findCustomer().getLocation().label;
    }
  }

  
  @Persistent
  @ColumnInfo(name="よみ",description="個人名称のよみ")
  public static class Yomi extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "よみ";
      width = 100;
    }

    @Override
    protected String getValue(Person p) {
      return p.psn_yomi;
    }
  }

  @Persistent
  @ColumnInfo(name="郵便番号",description="世帯住所の郵便番号")
  public static class ZipCode extends PersonVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "〒";
      width = 70;
    }

    @Override
    protected String getValue(Person p) {
      return p.getBranch().getZipCode();
    }

  }

  @Override
  protected Class<Person> getRecordClass() {
    return Person.class;
  }
  
  @Override
  protected T getValue(Person location) {
    // Each concrete column overrides getValue. Reaching this base version trips the assertion when
    // assertions are enabled and otherwise yields null.
    assert false;
    return null;
  }

  @Override
  protected Set<Class<? extends Record>> getRecordClasses() {
    // Unlike the Location columns, this set holds only Person.
    Set<Class<? extends Record>> set = new HashSet<Class<? extends Record>>();
    set.add(Person.class);
    return set;
  }

  /**
   * The leading string is a heading, and the classes after it appear in the column order used by
   * createColumns. The trailing comma is legal in a Java array initializer and adds no element.
   */
  public static final Object[] columnClasses = new Object[]{
    "基本情報", Code.class, StrikedType.class, DeletedDate.class, 
    Name.class, Yomi.class,  Remarks.class, InstoreJan.class, RewardsRegister.class, InhibitDM.class, ClosingDay.class, 
    ZipCode.class, Address1.class, Address2.class, LocationPath.class, LocationNode.class, Phone.class, Fax.class, PersonPhone.class, PersonMail.class, Birthday.class, Age.class, 
    Sex.class, Groups.class, 
  };
  
  /**
   * Every call passes the same shared columnClasses array with the caller's context.
   */
  public static final ColumnSet createColumns(VarColContext context) {
    return VarColumn.createColumnSet(context, columnClasses);
  }
}
