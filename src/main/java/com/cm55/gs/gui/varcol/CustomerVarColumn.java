/*
 * Defines the customer columns that a variable-column view can show, each a subclass that turns a
 * Customer record into one displayable value. buildRoot hands the allColumns list to createColumnSet; in
 * that list, plain strings introduce headings and classes name columns. Most columns read a field
 * or related object of the customer in getValue. User-defined columns instead load values in bulk
 * by id through loadValues, and their provider generates five instances. Some columns cache a
 * session-derived helper in a transient field until clearCache resets it.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.db.usercol.UserColumnDefLink;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 顧客のカラム。
 *
 * @param <T> 値の型
 */
public abstract @Persistent class CustomerVarColumn<T extends Comparable<T>>
    extends VarColumn<Customer, T> {

  private static final long serialVersionUID = 1L;

  // すべてのカラム
  public static final ColumnSet buildRoot(VarColContext ctx) {
    // Passes the full list, so the root set covers every column defined below.
    return createColumnSet(ctx, allColumns);
  }

  /**
   * Strings and column classes are interleaved, each string placed before the classes that follow
   * it up to the next string; this order is passed to build unchanged.
   */
  public static final Object[] allColumns = new Object[] {
      // 基本情報
      "基本情報", Kind.class, StrikedType.class, DeletedDate.class, Code.class, InstoreJan.class,
      Name.class, Yomi.class,
      // 所在地
      "所在情報", ZipCode.class, Address1.class, Address2.class, LocationPath.class,
      LocationNode.class,
      // 所在情報その２
      Phone.class, Fax.class,
      // 取引情報
      "取引情報", RewardsRegister.class, InhibitDM.class, ClosingDay.class,
      // 個人情報
      "個人情報", PersonPhone.class, PersonMail.class, Birthday.class, Age.class, Sex.class,
      PersonGroups.class,
      // グループ情報
      "グループ情報", IsMaker.class, IsSupplier.class, 
      
      // ユーザ列
      "ユーザ列値", UserValue.class };

  @Override
  protected Class<Customer> getRecordClass() {
    return Customer.class;
  }

  /**
   * 顧客についてはここは実体カラムのみなので無効。
   */
  @Override
  protected T getValue(Customer customer) {
    // Every concrete column overrides this. The assertion flags a call that reaches this base
    // version, which otherwise returns null when assertions are disabled.
    assert (false);
    return null;
  }

  @Override
  protected Set<Class<? extends Record>> getRecordClasses() {
    // A new set is built on each call, so subclasses such as UserValue can add their own record
    // classes to the returned set without touching a shared one.
    Set<Class<? extends Record>> set = new HashSet<>();
    set.add(Customer.class);
    return set;
  }

  // =========================================================================
  // 特殊
  // =========================================================================

  /**
   * ユーザ列定義。顧客に対するユーザ列定義。
   */
  @Persistent
  @ColumnInfo(name = "", description = "ユーザ列値", generator = UserValueProvider.class)
  public static class UserValue extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    /**
     * The 1-based slot of the user column, used both for the title and to find its definition.
     */
    private int number;

    public UserValue(int number) {
      super.title = "ユーザ列" + number;
      this.number = number;
    }

    /**
     * 可視名を取得する。
     */
    @Override
    public String getAnnotatedName(VarColContext ctx) {
      // Built from the number rather than taken from the annotation name, which is empty for this
      // class.
      return "ユーザ列" + number;
    }
    
    @Override
    protected java.util.Map<Long, String> loadValues(ProgressInfo progRoot, Set<Long> ids) {
      Session session = getSession();
      UserColDefTable.UserColumnDefStore defStore =
          (UserColDefTable.UserColumnDefStore)session.getRelated(UserColDefTable.class); 
      UserColDefTable colDef = defStore.findByTableAndNumber(Customer.class, number);
      // A missing definition is not an error: an empty map means no user value for any of the ids.
      if (colDef == null) return new HashMap<>();
      
      return colDef.getValuesForTargets(ids);
    }
    
    @Override
    protected Set<Class<? extends Record>> getRecordClasses() {
      // Extends the base set with the two user-column tables these values come from.
      Set<Class<? extends Record>> set = super.getRecordClasses();
      set.add(UserColDefTable.class);
      set.add(UserColumnDefLink.class);
      return set;
    }

  }

  /**
   * ユーザ列は動的な値を返す。
   */
  public static class UserValueProvider extends ColumnGenerator<UserValue> {

    @Override
    public UserValue[] generate(VarColContext ctx) {
      // Always five slots. Slot i gets number i + 1, so i = 0 yields the column titled with number
      // 1 and i = 4 the one with number 5.
      UserValue values[] = new UserValue[5];
      for (int i = 0; i < values.length; i++) {
        values[i] = new UserValue(i + 1);
      }
      return values;
    }
  }

  // =========================================================================
  // 顧客基本
  // =========================================================================

  @Persistent
  @ColumnInfo(name = "顧客コード", description = "顧客のコード")
  public static class Code extends CustomerVarColumn<Integer> {
    private static final long serialVersionUID = 1L;

    public Code() {
      title = "ｺｰﾄﾞ";
      // Each constructor sets the short header text and the pixel-free width value, e.g. 80 here.
      // The @ColumnInfo annotation carries the longer name and description.
      width = 80;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Integer getValue(Customer customer) {
      return customer.cst_code;
    }
  }

  /**
   * 顧客コードから作成したインストアJAN。
   */
  @Persistent
  @ColumnInfo(name = "インストアJAN", description = "顧客コードから作成したインストアJAN")
  public static class InstoreJan extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    /**
     * Loaded from the customer's session on first use and kept until clearCache, so the
     * configuration is read once per cache lifetime rather than once per row.
     */
    private transient com.cm55.gs.db.config.InstoreJan.HeadField janGenerator;

    public InstoreJan() {
      title = "インストアJAN";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      if (janGenerator == null) {
        janGenerator = com.cm55.gs.db.config.InstoreJan.load(customer.getSession()).getCustomerHeadAccessor();
      }
      // The JAN string is derived from the customer code alone by the cached generator.
      return janGenerator.formatJan(customer.cst_code);
    }

    @Override
    protected void clearCache() {
      // Dropping the generator forces the next getValue to load it again from the session.
      janGenerator = null;
    }
  }

  @Persistent
  @ColumnInfo(name = "顧客種類", description = "顧客の種類")
  public static class Kind extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Kind() {
      title = "種類";
      width = 60;
    }

    @Override
    protected String getValue(Customer customer) {
      // A person link takes precedence, so a customer with both links shows as an individual; with
      // neither it falls through to the unknown label.
      if (customer.getPerson() != null)
        return "個人";
      else if (customer.getGroup() != null)
        return "グループ";
      else
        return "不明";
    }
  }

  /**
   * 抹消日。
   */
  @Persistent
  @ColumnInfo(name = "抹消日", description = "顧客の抹消日")
  public static class DeletedDate extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public DeletedDate() {
      title = "抹消日";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      EDate date = customer.getDeletedDate();
      // No deleted date gives an empty cell rather than null.
      if (date == null)
        return "";
      return date.toString();
    }
  }

  /**
   * 抹消区分。
   */
  @Persistent
  @ColumnInfo(name = "抹消タイプ", description = "顧客の抹消タイプ")
  public static class StrikedType extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public StrikedType() {
      title = "抹消タイプ";
      width = 80;
    }

    @Override
    protected String getValue(Customer customer) {
      // Shows the label of the value returned by getLocation.
      return customer.getLocation().label;
    }
  }

  @Persistent
  @ColumnInfo(name = "顧客名称", description = "顧客の名称")
  public static class Name extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Name() {
      title = "名称";
      width = 200;
    }

    @Override
    protected String getValue(Customer customer) {
      return customer.getName();
    }
  }

  @Persistent
  @ColumnInfo(name = "顧客名称よみ", description = "顧客名称のよみ")
  public static class Yomi extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Yomi() {
      title = "よみ";
      width = 200;
    }

    @Override
    protected String getValue(Customer customer) {
      return customer.getYomi();
    }
  }

  // =========================================================================
  // 所在情報
  // =========================================================================

  @Persistent
  @ColumnInfo(name = "郵便番号", description = "顧客住所の郵便番号")
  public static class ZipCode extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;
    
    public ZipCode() {
      title = "〒";
      width = 70;
    }

    @Override
    protected String getValue(Customer customer) {
      // These area-based columns call getArea without a null check, so they require the customer
      // to have an area.
      return customer.getArea().getZipCode();
    }
  }

  @Persistent
  @ColumnInfo(name = "住所１", description = "顧客住所１")
  public static class Address1 extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Address1() {
      title = "住所1";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      return customer.getArea().getAddress1();
    }
  }

  @Persistent
  @ColumnInfo(name = "住所２", description = "顧客住所２")
  public static class Address2 extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Address2() {
      title = "住所2";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      return customer.getArea().getAddress2();
    }
  }

  @Persistent
  @ColumnInfo(name = "地域パス", description = "地域分類での項目パス")
  public static class LocationPath extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public LocationPath() {
      title = "地域パス";
      width = 200;
    }

    @Override
    protected void clearCache() {
      categoryStore = null;
    }

    /**
     * Holds the region tree obtained from the session. It is transient, so it is not serialized
     * with the column and is fetched again on first use after clearCache or deserialization.
     */
    private transient ClassTree categoryStore;

    @Override
    protected String getValue(Customer customer) {
      if (categoryStore == null) {
        ClassTree.ClassTreeStore ctStore =
            (ClassTree.ClassTreeStore)customer.getSession().getRelated(ClassTree.class);
        // Fetched once and reused for every row, so the session lookup is not repeated per
        // customer.
        categoryStore = ctStore.getPredefinedTree(ClassTree.regionDef);
      }
      // The area's f_id is looked up as a node of the region tree; an area not classified there
      // gives an empty cell.
      ClassTree.Node node = categoryStore.findNode(customer.getArea().f_id);
      if (node == null)
        return "";
      // Uses the full-width ＞ as the separator passed to getPath.
      return node.getFullPath("＞");
    }
  }

  @Persistent
  @ColumnInfo(name = "地域項目", description = "地域分類での当該項目")
  public static class LocationNode extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public LocationNode() {
      title = "地域項目";
      width = 80;
    }

    @Override
    protected void clearCache() {
      categoryStore = null;
    }

    private transient ClassTree categoryStore;

    @Override
    protected String getValue(Customer customer) {
      if (categoryStore == null) {
        ClassTree.ClassTreeStore ctStore =
            (ClassTree.ClassTreeStore)customer.getSession().getRelated(ClassTree.class);
        // Same tree and caching as LocationPath, but each column instance keeps its own copy.
        categoryStore = ctStore.getPredefinedTree(ClassTree.regionDef);
      }
      ClassTree.Node node = categoryStore.findNode(customer.getArea().f_id);
      if (node == null)
        return "";
      // Only the node's own name, not its path.
      return node.getName();
    }
  }

  @Persistent
  @ColumnInfo(name = "電話", description = "顧客電話番号")
  public static class Phone extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Phone() {
      title = "電話";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      return customer.getArea().getPhoneNumber();
    }
  }

  @Persistent
  @ColumnInfo(name = "FAX", description = "顧客FAX番号")
  public static class Fax extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Fax() {
      title = "FAX";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      return customer.getArea().getFaxNumber();
    }
  }

  // =========================================================================
  // 取引情報
  // =========================================================================

  /**
   * 顧客のポイントカード登録情報
   */
  @Persistent
  @ColumnInfo(name = "ポイントカード", description = "ポイントカード登録済顧客")
  public static class RewardsRegister extends CustomerVarColumn<Boolean> {
    private static final long serialVersionUID = 1L;

    public RewardsRegister() {
      title = "ポ";
      width = 50;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.CENTER;
    }

    @Override
    protected Boolean getValue(Customer customer) {
      // The Boolean field is returned as is; display is left to valueToString.
      return customer.cst_rewards_register;
    }

    @Override
    protected String valueToString(Boolean value) {
      // True shows a star mark and false an empty cell.
      if (value)
        return "☆";
      return "";
    }
  }

  /**
   * 顧客のDM送付不可
   */
  @Persistent
  @ColumnInfo(name = "DM不可", description = "DM不可顧客")
  public static class InhibitDM extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public InhibitDM() {
      title = "DM×";
      width = 50;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.CENTER;
    }

    @Override
    protected String getValue(Customer customer) {
      // The flag is turned into its mark already in getValue, so this column's values are the
      // strings themselves and compare as text.
      return customer.cst_inhibit_dm ? "×" : "";
    }
  }

  /**
   * 顧客の締日
   */
  @Persistent
  @ColumnInfo(name = "顧客締日", description = "顧客の締日")
  public static class ClosingDay extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public ClosingDay() {
      title = "締日";
      width = 70;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected String getValue(Customer customer) {
      return customer.getClosingDayLabel();
    }
  }

  // 個人情報
  @Persistent
  @ColumnInfo(name = "個人携帯", description = "顧客が個人の場合の携帯電話番号")
  public static class PersonPhone extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public PersonPhone() {
      title = "個人携帯";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      // Columns for individuals give an empty cell when the customer has no person, e.g. a group
      // customer.
      Person person = customer.getPerson();
      if (person == null)
        return "";
      return person.getPhoneNumber();
    }
  }

  @Persistent
  @ColumnInfo(name = "個人メール", description = "顧客が個人の場合のメールアドレス")
  public static class PersonMail extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public PersonMail() {
      title = "個人メール";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      Person person = customer.getPerson();
      if (person == null)
        return "";
      return person.getMailAddress();
    }
  }

  @Persistent
  @ColumnInfo(name = "誕生日", description = "顧客が個人の場合の誕生日")
  public static class Birthday extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Birthday() {
      title = "誕生日";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      Person person = customer.getPerson();
      // An empty cell covers both a customer without a person and a person with no birthday
      // recorded.
      if ((person == null) || (person.psn_birth_day == null))
        return "";

      return person.psn_birth_day.toString();
    }
  }

  @Persistent
  @ColumnInfo(name = "年齢", description = "顧客が個人の場合の年齢")
  public static class Age extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Age() {
      title = "年齢";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    // 本日の日付
    private transient EDate today;

    @Override
    protected void clearCache() {
      today = null;
    }

    @Override
    protected String getValue(Customer customer) {
      Person person = customer.getPerson();
      // Same empty-cell rule as Birthday.
      if ((person == null) || (person.psn_birth_day == null))
        return "";

      if (today == null)
        today = new EDate();
      // Prefixing an empty string turns the returned count into text.
      return "" + person.psn_birth_day.completeYearsUntil(today);
    }
  }

  @Persistent
  @ColumnInfo(name = "性別", description = "顧客が個人の場合の性別")
  public static class Sex extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public Sex() {
      title = "性別";
      width = 100;
    }

    @Override
    protected String getValue(Customer customer) {
      Person person = customer.getPerson();
      if (person == null)
        return "";
      // getSex is read directly, so it must be non-null for any person shown.
      return person.getSex().desc;
    }
  }

  @Persistent
  @ColumnInfo(name = "個人所属", description = "顧客が個人の場合の所属するグループ（複数）")
  public static class PersonGroups extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1L;

    public PersonGroups() {
      title = "個人所属";
      width = 200;
    }

    @Override
    protected String getValue(Customer customer) {
      Person person = customer.getPerson();
      if (person == null)
        return "";

      // The group membership store is taken from the person's session on every call, with no
      // caching as in the region columns.
      GroupMember.GroupMemberStore memberStore =
          (GroupMember.GroupMemberStore)person.getSession().getRelated(GroupMember.class);
      // Group names are joined with the Japanese enumeration comma, e.g. two groups A and B give
      // A、B.
      return StringUtil.join(memberStore.getGroupNamesByPerson(person.f_id), "、");
    }
  }
  
  /**
   * グループについて、メーカーか否か
   */
  @Persistent
  @ColumnInfo(name = "メーカー", 
      description = "グループの場合、メーカーであるか")
  public static class IsMaker extends CustomerVarColumn<Boolean> {
    private static final long serialVersionUID = 1L;

    public IsMaker() {
      title = "メーカー";
      width = 60;
    }

    @Override
    protected Boolean getValue(Customer customer) {
      // getGroup returning non-null is the same test Kind uses to label a customer as a group.
      com.cm55.gs.db.br.Group2 group = customer.getGroup();
      // A null value marks a non-group customer, which valueToString shows as an empty cell rather
      // than as ×.
      if (group == null) return null;
      return group.hasMaker();
    }
    
    @Override
    protected String valueToString(Boolean value) {
      // Null, true and false give empty, ○ and × respectively, so non-groups are told apart from
      // groups that are not makers.
      if (value == null) return "";
      if (value) return "○";
      return "×";
    }
  }
  
  /**
   * グループについて、仕入先か否か
   */
  @Persistent
  @ColumnInfo(name = "仕入先", 
      description = "グループの場合、仕入先であるか")
  public static class IsSupplier extends CustomerVarColumn<Boolean> {
    private static final long serialVersionUID = 1L;

    public IsSupplier() {
      title = "仕入先";
      width = 60;
    }

    @Override
    protected Boolean getValue(Customer customer) {
      com.cm55.gs.db.br.Group2 group = customer.getGroup();
      // Same three-state scheme as IsMaker, using the group's supplier flag.
      if (group == null) return null;
      return group.hasSupplier();
    }
    
    @Override
    protected String valueToString(Boolean value) {
      if (value == null) return "";
      if (value) return "○";
      return "×";
    }    
  }
}
