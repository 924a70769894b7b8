/*
 * One fixed-width line from a POT data file, plus the result of matching its code to goods. Each
 * string setter's name matches a field name used in the FieldDef arrays of the list classes, such
 * as "date" with setDate and "quantity" with setQuantity. The setters trim or parse their column,
 * and most ignore parse failures, so a bad column leaves the field null or unchanged. The nested
 * subclasses add a quantity, a limit, a depot number or a depot location. Whether a row still
 * counts as usable depends on processed and goods, as checked by isValid.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.ETime;

import java.text.SimpleDateFormat;

/**
 * １行のPOTレコード
 */
@BeanMarker
abstract public class PotRecord {

  /**
   * Each pattern has the width of its column: "yyyy/MM/dd" is 10 characters and "HH:mm:ss" is 8,
   * matching the widths 10 and 8 given to the date and time fields.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

  /** データソースである親RecordFile。便利なのでもっているだけ	 */
  protected RecordFile dataSource;

  /**
   * The raw text of the record. SupplierQuantityList passes it unchanged to the POT data store.
   */
  public String line;

  /** 処理済みの行か？ */
  public boolean processed;

  /** 削除された行か？　*/
  public boolean deleted;

  public EDate date;
  public ETime time;

  /** JANコード */
  public String janCode;

  /** 候補商品のID */
  public Long[] candidateIds;

  /** 採用される商品 */
  public Goods goods;

  protected PotRecord(RecordFile data) {
    this.dataSource = data;
  }

  @Override
  public String toString() {
    return new StringBuilder("processed:").append(processed).append(", deleted:").append(deleted)
      .append(", date:").append(date).append(", time:").append(time)
      .append(", janCode:").append(janCode).append(", goods:").append(goods)
      .toString();
  }

  /** 有効か？　未処理で商品が確定しているかどうか　*/
  public boolean isValid() {
    // The row counts only if it is not yet processed and its code was matched to goods. A
    // processed row with goods, or an unprocessed row with goods still null, both give false.
    return !processed && goods != null;
  }

  /**
   * Only the first non-blank character is read as the depot number. For example " 35 " gives 3; a
   * blank string or a non-digit gives the default DepotNumber.
   */
  protected DepotNumber parseDepot(String s) {
    s = s.trim();
    if (s.length() == 0) {
      return new DepotNumber();
    }
    try {
      int depo = Integer.parseInt(s.substring(0, 1));
      return new DepotNumber(depo);
    } catch (Exception e) {
      return new DepotNumber();
    }
  }

  /**
   * The first character becomes the depot and the rest becomes the location, so "312" gives depot
   * 3, location 12. A single character such as "3" leaves an empty rest, parseInt throws, and the
   * default DepotLocation is returned.
   */
  protected DepotLocation parseLocation(String s) {
    s = s.trim();
    if (s.length() == 0) {
      return new DepotLocation();
    }
    try {
      int depo = Integer.parseInt(s.substring(0, 1));
      int loc = Integer.parseInt(s.substring(1));
      return new DepotLocation(depo, loc);
    } catch (Exception e) {
      return new DepotLocation();
    }
  }

  /**
   * The field is one character wide: ' ' means not deleted and '*' means deleted. Any other
   * character leaves deleted unchanged, or fails the assertion when assertions are enabled.
   */
  public void setDeleted(String value) {
    assert value.length() == 1;
    switch (value.charAt(0)) {
      case ' ':
        deleted = false;
        break;
      case '*':
        deleted = true;
        break;
      default:
        assert false;
        break;
    }
  }

  /**
   * If parsing fails, date keeps its previous value, which is null for a new record. The same
   * holds for time below.
   */
  public void setDate(String value) {
    try {
      date = new EDate(dateFormat.parse(value.trim()));
    } catch (Exception e) {}
  }

  public void setTime(String value) {
    try {
      time = new ETime(timeFormat.parse(value.trim()));
    } catch (Exception e) {}
  }

  public void setJanCode(String value) {
    janCode = value.trim();
  }

  @BeanMarker
  public static class QuantityRecord extends PotRecord {
    public GsQuantity quantity;

    protected QuantityRecord(RecordFile data) {
      super(data);
    }

    /**
     * The column is trimmed before parsing, so "  12" gives a quantity of 12. Text that does not
     * parse leaves quantity null.
     */
    public void setQuantity(String value) {
      try {
        quantity = new GsQuantity(Integer.parseInt(value.trim()));
      } catch (Exception e) {}
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder(super.toString()).append(", quantity:").append(quantity);
      return b.toString();
    }
  }

  @BeanMarker
  public static class LimitRecord extends PotRecord {
    public String limit;

    protected LimitRecord(RecordFile data) {
      super(data);
    }

    public void setLimit(String value) {
      limit = value.trim();
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder(super.toString()).append(", limit:").append(limit);
      return b.toString();
    }
  }

  @BeanMarker
  public static class QuantityDepotRecord extends QuantityRecord {
    public int depotNo;

    protected QuantityDepotRecord(RecordFile data) {
      super(data);
    }

    /**
     * The value is not trimmed, so a blank or non-numeric depot column gives -1.
     */
    public void setDepot(String value) {
      try {
        depotNo = Integer.parseInt(value);
      } catch (Exception e) {
        depotNo = -1;
      }
    }

    /**
     * Looks up the depot by number in the session's Depot store. With -1 the result is whatever
     * getByNumber returns for that number.
     */
    public Depot getDepot(Session session) {
      Depot.DepotStore depotStore = (Depot.DepotStore) session.getRelated(Depot.class);
      return depotStore.getByNumber(depotNo);
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder(super.toString()).append(", depot:").append(depotNo);
      return b.toString();
    }
  }

  @BeanMarker
  public static class LimitDepotRecord extends LimitRecord {
    public int depotNo;

    protected LimitDepotRecord(RecordFile data) {
      super(data);
    }

    /**
     * Same parsing as the quantity variant: no trim, and -1 on failure.
     */
    public void setDepot(String value) {
      try {
        depotNo = Integer.parseInt(value);
      } catch (Exception e) {
        depotNo = -1;
      }
    }

    public Depot getDepot(Session session) {
      Depot.DepotStore depotStore = (Depot.DepotStore) session.getRelated(Depot.class);
      return depotStore.getByNumber(depotNo);
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder(super.toString()).append(", depot:").append(depotNo);
      return b.toString();
    }
  }

  @BeanMarker
  public static class LocationRecord extends QuantityRecord {
    public DepotLocation location;

    protected LocationRecord(RecordFile data) {
      super(data);
    }

    /**
     * The location comes from parseLocation, so a bad column gives a default DepotLocation rather
     * than null.
     */
    public void setLocation(String value) {
      location = parseLocation(value);
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder(super.toString()).append(", location:").append(location);
      return b.toString();
    }
  }
}
