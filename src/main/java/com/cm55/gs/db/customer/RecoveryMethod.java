/*
 * Defines the receivables recovery-method table. Its rows are three fixed presets (numbers 0 to 2)
 * plus user-defined methods numbered from USER upward. A serializable map alongside it totals
 * money per method id. The store makes sure the presets exist before every sorted listing, and
 * setUp does the same once through a session that it always closes. nextNumber hands out numbers
 * for new user rows so they never collide with presets, and AmountMap accumulates amounts with add
 * or addAll and renders them through a session's payment-method list.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 売掛回収方法
 */
@Table2(cascade=true, tableName="gs_recovery_method",entityType=RecoveryMethod.RecoveryMethodStore.class,schema="売掛回収方法",sequence="rmd")
public class RecoveryMethod extends Record {

  /** ユーザ定義の回収方法 */
  public static final int USER = 100;

  @Column(label="番号",primaryKey=true)
  public int rmd_number;

  @Column(label="名称",size=50)
  public String rmd_name;

  @Column(label="請求書無しモード")
  public boolean rmd_no_debt_note;

  @Column(label="回収日必須モード")
  public boolean rmd_date_required;

  @Column(label="配達時集計モード")
  public boolean rmd_on_delivery;

  @Override
  public String toString() {
    return rmd_name;
  }

  /** プリセット */
  private static class Preset {

    int number;

    String name;

    boolean dateRequired;

    boolean onDelivery;

    private Preset(int number, String name, boolean dateRequired, boolean onDelivery) {
      this.number=number;
      this.name=name;
      this.dateRequired=dateRequired;
      this.onDelivery=onDelivery;
    }
  }

  /** 配達時 */
  public static final int KIND_ON_DELIVERY = 0;

  /** 集金 */
  public static final int KIND_COLLECT = 1;

  /** 来店 */
  public static final int KIND_VISIT = 2;

  /**
   * Preset numbers match the KIND_ constants. rmd_no_debt_note is not part of a preset, so
   * insertPresets leaves it as newRecord created it.
   */
  private static final Preset PRESETS[] = {
      new Preset(KIND_ON_DELIVERY, "配達時", false, true),
      new Preset(KIND_COLLECT, "集金", true, false),
      new Preset(KIND_VISIT, "来店", true, false)};

  /**
   * ストア
   */
  public static class RecoveryMethodStore extends Store<RecoveryMethod> {

    public RecoveryMethodStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * Calls insertPresets first, so the array always includes the preset rows. It is sorted by
     * rmd_number ascending, so presets 0, 1 and 2 come before user rows numbered from 100.
     */
    public RecoveryMethod[] findAllSorted() {
      insertPresets();
      RecoveryMethod[] recs = getAll(null);
      Arrays.sort(recs, new Comparator<RecoveryMethod>() {
        public int compare(RecoveryMethod a, RecoveryMethod b) {
          return a.rmd_number - b.rmd_number;
        }
      });
      return recs;
    }

    /**
     * Names follow the same ascending number order as findAllSorted, so index i here matches
     * element i of that array.
     */
    public String[] getNames() {
      RecoveryMethod[] recs = findAllSorted();
      String[] result = new String[recs.length];
      for (int i = 0; i < result.length; i++) {
        result[i] = recs[i].rmd_name;
      }
      return result;
    }

    /**
     * Looks up each preset by number and inserts only the missing ones. Repeated calls are
     * therefore harmless, and an existing row with a preset number keeps its stored name and
     * flags.
     */
    protected void insertPresets() {
      for (Preset pre: PRESETS) {
        RecoveryMethod rec = findOne("rmd_number=" + pre.number);
        if (rec != null)
          continue;
        rec = newRecord();
        rec.rmd_number=pre.number;
        rec.rmd_name=pre.name;
        rec.rmd_date_required=pre.dateRequired;
        rec.rmd_on_delivery=pre.onDelivery;
        rec.insert(null);
      }
    }

    /**
     * Returns one past the current maximum but never less than USER. With no rows, or a maximum of
     * 2, it returns 100; with a maximum of 105 it returns 106.
     */
    public int nextNumber() {

      QueryResult qr = session.queryResult("select max(rmd_number) from gs_recovery_method");
      try {
        qr.next();
        Integer value = (Integer) qr.getObject(0);
        if (value == null || value < USER)
          return USER;
        return value+1;
      } finally {
        // Closed in finally so the query result is released even when reading the maximum fails.
        qr.close();
      }
    }
  }

  /**
   * 設定
   */
  public static void setUp(Database2 database) {
    Session session = database.getSession();
    try {
      // Inserts the presets through the store bound to this session, then locks with a null
      // argument; the finally block closes the session on every path.
      RecoveryMethodStore store = (RecoveryMethodStore) session.getRelated(RecoveryMethod.class);
      store.insertPresets();
      session.commit(null);
    } finally {
      session.close();
    }
  }

  /** 回収種別毎の集計をおこなうマップ */
  @Persistent
  public static class AmountMap implements Serializable {

    private static final long serialVersionUID=1L;

    /** key:回収方法ID、value:対応する金額 */
    protected Map<Long, GsMoney> map = new HashMap<Long, GsMoney>();

    public AmountMap() {}

    public Set<Long> keySet() {
      return map.keySet();
    }

    /**
     * A method with no entry reads as GsMoney.ZERO rather than null; the assert fires only when
     * assertions are enabled.
     */
    public GsMoney get(Long methodId) {
      assert methodId != null;
      GsMoney value = map.get(methodId);
      if (value == null)
        return GsMoney.ZERO;
      return value;
    }

    /**
     * Adds onto any existing amount and treats a missing entry as zero, so adding 300 and then 200
     * for the same id stores 500.
     */
    public void add(Long methodId, GsMoney value) {
      assert methodId != null;
      GsMoney old = map.get(methodId);
      if (old == null)
        old = GsMoney.ZERO;
      map.put(methodId, old.add(value));
    }

    /**
     * Merges the other map by adding each of its entries into this one; the argument itself is not
     * changed.
     */
    public void addAll(AmountMap that) {
      for (Iterator<Map.Entry<Long, GsMoney>> i = that.map.entrySet().iterator(); i.hasNext();) {
        Map.Entry<Long, GsMoney> e = i.next();
        add(e.getKey(), e.getValue());
      }
    }

    /**
     * Sums every stored amount, including entries whose id matches no listed payment method.
     */
    public GsMoney getTotal() {
      GsMoney total = GsMoney.ZERO;
      for (GsMoney value : map.values())
        total = total.add(value);
      return total;
    }

    /**
     * Returns an empty string when the total is zero. Otherwise it lists the name and amount of
     * each payment method from listAll that has an entry here, in listAll order, then appends
     * totalLabel (or 合計 when null) and the total. Entries without a matching method still count in
     * that total.
     */
    public String toDisplayString(Session session, String totalLabel) {
      if (getTotal().isZero())
        return "";
      StringBuilder buf = new StringBuilder();
      PaymentMethod.PaymentMethodStore methodStore = (PaymentMethod.PaymentMethodStore) session.getRelated(PaymentMethod.class);
      PaymentMethod[] methods = methodStore.listAll();
      for (PaymentMethod method : methods) {
        GsMoney value = map.get(method.f_id);
        if (value == null)
          continue;
        buf.append(method.cpm_name +"："+value.toString() + "　");
      }
      if (totalLabel != null)
        buf.append(totalLabel+"：");
      else
        buf.append("合計：");
      buf.append(getTotal().toString());
      return buf.toString();
    }
  }

}
