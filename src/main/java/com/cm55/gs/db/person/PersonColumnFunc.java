/*
 * Defines the importable person columns as marker subclasses, one per input column, each tagged
 * with its import name. allColumns fixes the set and order handed to buildTree when an import
 * builds its ColumnSet, starting with the customer code column taken from CustomerColumnFunc.
 * Every subclass passes 0 to the base constructor and adds no behaviour, so the class itself
 * identifies the column.
 */
package com.cm55.gs.db.person;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.customer.CustomerColumnFunc;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportColumn;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.util.Persistent;

@Persistent
public class PersonColumnFunc extends ColumnFunc {

  /**
   * Fixed at 1 so serialized column objects stay readable while the fields are unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * This order is the order passed to buildTree; the joint entries alternate name then reading for
   * pairs 1 to 5.
   */
  static Class<? extends ColumnFunc>[] allColumns = new Class[] {
    CustomerColumnFunc.Code.class,

    Name.class,
    Yomi.class,

    ZipCode.class,
    Address1.class,
    Address2.class,

    HouseholdPhone.class,
    HouseholdFax.class,
    PersonPhone.class,
    PersonMail.class,

    PersonRewards.class,

    JointName1.class,
    JointYomi1.class,

    JointName2.class,
    JointYomi2.class,

    JointName3.class,
    JointYomi3.class,

    JointName4.class,
    JointYomi4.class,

    JointName5.class,
    JointYomi5.class,

  };

  /**
   * Index i here pairs with index i of jointYomis, so index 0 is JointName1 with JointYomi1. Raw
   * Class arrays are used because Java cannot create arrays of a generic type, so the assignment
   * is unchecked.
   */
  static Class<PersonColumnFunc>[] jointNames = new Class[] {
      JointName1.class, JointName2.class, JointName3.class, JointName4.class, JointName5.class
    };

  static Class<PersonColumnFunc>[] jointYomis = new Class[] {
      JointYomi1.class, JointYomi2.class, JointYomi3.class, JointYomi4.class, JointYomi5.class
    };
  static {
    // Checks the pairing only when assertions are enabled, and only once, when the class
    // initializes.
    assert(jointNames.length == jointYomis.length);
  }

  /**
   * Protected, so outside this package only subclasses can call it; all subclasses here pass 0.
   */
  protected  PersonColumnFunc(int shift) {
    super(shift);
  }

  /**
   * 名前
   */
  @ImportColumn(name = "名前")
  @Persistent
  public static class Name extends PersonColumnFunc {
    /**
     * Each nested class declares its own serialVersionUID, because serialization checks it per
     * class.
     */
    private static final long serialVersionUID = 1L;
    public Name() { super(0); }
  }

  /**
   * よみ
   */
  @ImportColumn(name = "よみ")
  @Persistent
  public static class Yomi extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public Yomi() { super(0); }
  }

  /**
   * 郵便番号
   */
  @ImportColumn(name = "郵便番号")
  @Persistent
  public static class ZipCode extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public ZipCode() { super(0); }
  }

  /**
   * 住所１
   */
  @ImportColumn(name = "住所１")
  @Persistent
  public static class Address1 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public Address1() { super(0); }
  }

  /**
   * 住所２
   */
  @ImportColumn(name = "住所２")
  @Persistent
  public static class Address2 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public Address2() { super(0); }
  }

  /**
   * 電話
   * 世帯に係るもの
   */
  @ImportColumn(name = "電話")
  @Persistent
  public static class HouseholdPhone extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public HouseholdPhone() { super(0); }
  }

  /**
   * ＦＡＸ
   * 世帯に係るもの
   */
  @ImportColumn(name = "FAX")
  @Persistent
  public static class HouseholdFax extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public HouseholdFax() { super(0); }
  }

  /**
   * 携帯電話
   * 個人に係るもの
   */
  @ImportColumn(name = "携帯")
  @Persistent
  public static class PersonPhone extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public PersonPhone() { super(0); }
  }

  /**
   * 個人メール
   */
  @ImportColumn(name = "個人メール")
  @Persistent
  public static class PersonMail extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public PersonMail() { super(0); }
  }

  /**
   * ポイント
   */
  @ImportColumn(name = "ポイント")
  @Persistent
  public static class PersonRewards extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public PersonRewards() { super(0); }
  }

  /**
   * 連名１
   */
  @ImportColumn(name = "連名1")
  @Persistent
  public static class JointName1 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    /**
     * Joint names 1 to 5 behave the same in code; only the class and its import name tell them
     * apart.
     */
    public JointName1() { super(0); }
  }

  /**
   * 連名２
   */
  @ImportColumn(name = "連名2")
  @Persistent
  public static class JointName2 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointName2() { super(0); }
  }

  /**
   * 連名３
   */
  @ImportColumn(name = "連名3")
  @Persistent
  public static class JointName3 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointName3() { super(0); }
  }

  /**
   * 連名４
   */
  @ImportColumn(name = "連名4")
  @Persistent
  public static class JointName4 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointName4() { super(0); }
  }

  /**
   * 連名５
   */
  @ImportColumn(name = "連名5")
  @Persistent
  public static class JointName5 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointName5() { super(0); }
  }

  /**
   * 連名１よみ
   */
  @ImportColumn(name = "連名1よみ")
  @Persistent
  public static class JointYomi1 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    /**
     * Each reading class pairs with the JointName class of the same number through the jointNames
     * and jointYomis arrays.
     */
    public JointYomi1() { super(0); }
  }

  /**
   * 連名２よみ
   */
  @ImportColumn(name = "連名2よみ")
  @Persistent
  public static class JointYomi2 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointYomi2() { super(0); }
  }

  /**
   * 連名３よみ
   */
  @ImportColumn(name = "連名3よみ")
  @Persistent
  public static class JointYomi3 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointYomi3() { super(0); }
  }

  /**
   * 連名４よみ
   */
  @ImportColumn(name = "連名4よみ")
  @Persistent
  public static class JointYomi4 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointYomi4() { super(0); }
  }

  /**
   * 連名５よみ
   */
  @ImportColumn(name = "連名5よみ")
  @Persistent
  public static class JointYomi5 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointYomi5() { super(0); }
  }

  /**
   * Builds the column set for one import from allColumns through the inherited buildTree, using
   * the given context.
   */
  public static ColumnSet buildColumns(ImportContext ctx) {
    return buildTree(ctx, allColumns);
  }

}
