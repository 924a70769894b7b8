/*
 * Supplies the selectable table columns for Location records: each nested subclass sets its header
 * title and width in an instance initializer and overrides getValue to pull one value out of a
 * Location. Most columns read a single Location field. Name and Yomi go through LocationNames, and
 * Kind and Existence branch on whether the location belongs to a group or a household. The
 * columnClasses array lists a heading string followed by the column classes in display order, and
 * createColumns hands that array with a VarColContext to VarColumn.createColumnSet.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.br.LocationNames;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.orm.Record;
import com.cm55.util.Persistent;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link Location}についてのカラム情報。
 */
@Persistent
public abstract class LocationVarColumn<T extends Comparable<T>> extends VarColumn<Location,T> {
  
  /**
   * @serial
   */
  private static final long serialVersionUID = 1L;

  @Persistent
  @ColumnInfo(name="住所１",description="住所１")
  public static class Address1 extends LocationVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      // The initializer block runs on every construction, so each new instance of this column
      // starts with this header text and width.
      title = "住所1";
      width = 200;
    }

    @Override
    protected String getValue(Location record) {
      return record.getAddress1();
    }
  }

  @Persistent
  @ColumnInfo(name="住所２",description="住所２")
  public static class Address2 extends LocationVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {
      title = "住所2";
      width = 150;
    }

    @Override
    protected String getValue(Location record) {
      return record.getAddress2();
    }
  }

  /**
   * Existence has an Integer value, unlike the String columns, and overrides getAlignment to
   * right-align it.
   */
  @Persistent
  @ColumnInfo(name="存在数",description="抹消していない顧客の数")
  public static class Existence extends LocationVarColumn<Integer> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    
    {      
      title = "存在";
      width = 70;
    }
    
    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }
    
    @Override
    protected Integer getValue(Location record) {
      // A group is checked before a household, so a location carrying a group is counted only by
      // that group's deletion state.
      Group2 grp = record.getGroup();
      if (grp != null) {
        // A group location counts as one active entry until grp_deleted_date is set: null yields
        // 1, any date yields 0.
        return (grp.grp_deleted_date == null)?1:0;
      }
      Household hh= record.getHousehold();
      if (hh != null) {
        return hh.countActiveMembers();
      }
      // With neither a group nor a household, the cell value is null rather than zero.
      return null;
    }
  }

  @Persistent
  @ColumnInfo(name="FAX",description="FAX")
  public static class Fax extends LocationVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {      
      title = "FAX";
      width = 70;
    }
    
    @Override
    protected String getValue(Location record) {
      return record.getFaxNumber();
    }
  }

  @Persistent
  @ColumnInfo(name="場所種類",description="場所の種類")
  public static class Kind extends LocationVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {      
      title = "種類";
      width = 60;
    }
    
    @Override
    protected String getValue(Location record) {
      // The household is tested first here, so the label is "世帯" whenever a household is attached.
      // It is "ｸﾞﾙｰﾌﾟ" only when there is a group and no household, and "不明" when there is
      // neither.
      if (record.getHousehold() != null) {
        return "世帯";
      }
      if (record.getGroup() != null) {
        return "ｸﾞﾙｰﾌﾟ";
      }
      return "不明";
    }
  }

  @Persistent
  @ColumnInfo(name="URL",description="URL")
  public static class LocURL extends LocationVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {      
      title = "URL";
      width = 100;
    }
    
    @Override
    protected String getValue(Location record) {
      return record.getUrl();
    }
  }

  @Persistent
  @ColumnInfo(name="Mail",description="メールアドレス")
  public static class Mail extends LocationVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {      
      title = "Mail";
      width = 100;
    }
    
    @Override
    protected String getValue(Location record) {
      return record.getMailAddress();
    }
  }

  @Persistent
  @ColumnInfo(name="名称",description="世帯あるいはグループの名称")
  public static class Name extends LocationVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {      
      title = "名称";
      width = 300;
    }
    
    @Override
    protected String getValue(Location record) {
      // A fresh LocationNames is built from the record on every call; Yomi below does the same and
      // reads getYomi instead of toString.
      return LocationNames.create(record).toString();
    }
  }
  
  @Persistent
  @ColumnInfo(name="電話番号",description="電話番号")
  public static class Phone extends LocationVarColumn<String> {
    private static final long serialVersionUID = 1L;
    {      
      title = "電話";
      width = 70;
    }
    
    @Override
    protected String getValue(Location record) {
      return record.getPhoneNumber();
    }
  }
  
  @Persistent
  @ColumnInfo(name="よみ",description="世帯あるいはグループのよみ")
  public static class Yomi extends LocationVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {      
      title = "よみ";
      width = 50;
    }
    
    @Override
    protected String getValue(Location record) {
      return LocationNames.create(record).getYomi();
    }
  }

  @Persistent
  @ColumnInfo(name="郵便番号",description="郵便番号")
  public static class ZipCode extends LocationVarColumn<String> {
    /**
     * @serial
     */
    private static final long serialVersionUID = 1L;
    {      
      title = "〒";
      width = 90;
    }
    
    @Override
    protected String getValue(Location record) {
      return record.getZipCode();
    }
  }

  @Override
  protected Class<Location> getRecordClass() {
    return Location.class;
  }
  
  @Override
  protected T getValue(Location record) {
    // Each concrete column overrides getValue. Reaching this base version trips the assertion when
    // assertions are enabled and otherwise yields null.
    assert false;
    return null;
  }

  @Override
  protected Set<Class<? extends Record>> getRecordClasses() {
    // A new set is built on every call, and it holds Person as well as Location.
    Set<Class<? extends Record>> set = new HashSet<Class<? extends Record>>();
    set.add(Location.class);
    set.add(Person.class);
    return set;
  }

  /**
   * The leading string is a heading, and the classes after it appear in the column order used by
   * createColumns.
   */
  public static final Object[] columnClasses = new Object[]{
    "基本情報", Kind.class, Name.class, Yomi.class, ZipCode.class, 
    Address1.class, Address2.class, Phone.class, Fax.class, Mail.class, LocURL.class,
    Existence.class
  };
  
  /**
   * 基本情報ツリーの中身を生成する。
   */
  public static final ColumnSet createColumns(VarColContext context) {
    // Every call passes the same shared columnClasses array with the caller's context.
    return VarColumn.createColumnSet(context, columnClasses);
  }

}
