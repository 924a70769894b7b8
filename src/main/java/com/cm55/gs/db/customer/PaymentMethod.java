/*
 * Maps the payment-method table, the fixed PaymentSystem categories a method may belong to, a
 * per-method money tally, and the store that lists and seeds methods. cpm_system holds a
 * PaymentSystem ordinal, or null for methods outside those categories. The store's
 * ensureDefaultRecords inserts one row for every system except NONE before listing or lookup, so
 * listAll and findBySystem always find those rows. AmountMap sums amounts keyed by method id and
 * formats them with method names in display order.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 顧客支払方法。
 */
@Table2(
  cascade = true,
  tableName = "gs_cust_pay_method", 
  schema="顧客支払方法",
  entityType = PaymentMethod.PaymentMethodStore.class,
  sequence="cpm")
public class PaymentMethod extends Record {
    
  /**
   * 支払方法のシステム上の種類。
   * すべての支払方法は「現金」「ポイント」など、予め定められた系統に属さねばならない。
   */
  public enum PaymentSystem {
    
    /**
     * Ordinal 0. It is never inserted as a row and is skipped by initialize.
     */
    NONE("", "", false, false, false, false, false),
    
    CASH("現金", "げんきん", true, false, false, true, true),

    POINTS("ポイント", "ぽいんと", false, false, false, true, true),
    
    BANK("銀行振込", "ぎんこうふりこみ", true, true, false, false, false);
        
    /**
     * These values are copied into the seeded rows by ensureDefaultRecords.
     */
    String name;
    String yomi;
    
    boolean addPoints;
    boolean transferFee;
    boolean chargedWhenCredit;
    boolean availOnCounter;
    boolean changeAble;
    
    PaymentSystem(String name, String yomi, 
      boolean addPoints, boolean transferFee, boolean chargedWhenCredit, boolean availOnCounter, boolean changeAble) {
      this.name = name;
      this.yomi = yomi;
      this.addPoints = addPoints;
      this.transferFee = transferFee;
      this.chargedWhenCredit = chargedWhenCredit;
      this.availOnCounter = availOnCounter;
      this.changeAble = changeAble;
    }
  }
  
  /** システム */
  @Column(comment = "システム番号", nullable = true, unique = true)
  public Integer cpm_system;

  /** 名前 */
  @Column(size = 30, comment = "名称")
  public String cpm_name;

  /** 読み */
  @Column(size = 30, comment = "よみ。カナ表示カスタマディスプレイへの表示用")
  public String cpm_yomi;
  
  /** システム的な動作。 */
  @Column(comment = "ポイントを付加するか？")
  public boolean cpm_add_points;

  @Column(comment = "振込み手数料が引かれる可能性あり")
  public boolean cpm_transfer_fee;

  @Column(comment = "対面販売にて使用可能")
  public boolean cpm_avail_on_counter;
  
  @Column(comment = "お釣りが可能")
  public boolean cpm_change_able;
    
  @Column(comment = "表示順序")
  public int cpm_display_order;
    
  @Override
  public String toString() {
    return cpm_name;
  }
  
  /**
   * The stored number is used as an index into values(), so it must be an ordinal. Reordering or
   * inserting constants would change which system existing rows map to.
   */
  public PaymentSystem getSystem() {
    if (cpm_system == null) return null;
    return PaymentSystem.values()[cpm_system];
  }
  
  /**
   * A method with no system matches nothing, NONE included.
   */
  public boolean isSystem(PaymentSystem system) {
    if (cpm_system == null) return false;
    if (cpm_system == system.ordinal()) return true;
    return false;
  }
  
  /**
   * Keys are PaymentMethod f_id values.
   */
  @Persistent
  public static class AmountMap implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /** 各支払方法について */
    protected Map<Long, GsMoney> map;
    
    public AmountMap() { map = new HashMap<>();}
    
    public Set<Long> keySet() {
      return map.keySet();
    }
    
    /**
     * A method with no entry reads as zero, so callers never receive null.
     */
    public GsMoney get(Long methodId) {
      assert methodId != null;
      GsMoney value = map.get(methodId);
      if (value == null) return GsMoney.ZERO;
      return value;
    }
    
    /**
     * The first add for an id starts from zero, and later adds accumulate.
     */
    public void add(Long methodId, GsMoney value) {
      assert methodId != null;
      GsMoney old = map.get(methodId);
      if (old == null) old = GsMoney.ZERO;
      map.put(methodId, old.add(value));
    }
    
    /**
     * Each entry goes through add, so ids present in both maps are summed, not replaced.
     */
    public void addAll(AmountMap that) {
      // 与えられたマップの内容を追加していく
      for (Iterator<Map.Entry<Long, GsMoney>> it = that.map.entrySet().iterator(); it.hasNext();) {
        Map.Entry<Long, GsMoney> e = it.next();
        add(e.getKey(), e.getValue());
      }
    }

    public GsMoney total() {
      GsMoney total = GsMoney.ZERO;
      for (GsMoney value: map.values()) {
        total = total.add(value);
      }
      return total;
    }
    
    public String toDisplayString(Session session, String totalLabel) {
      // Entries that cancel out, such as +500 and -500, also give an empty string.
      if (total().isZero()) return "";
      StringBuilder buf = new StringBuilder();
      PaymentMethodStore methodStore = session.getRelated(PaymentMethod.class);
      PaymentMethod []methods = methodStore.listAll();
      // Iterating the methods, not the map, prints the amounts in display order. An id with no
      // matching method is not printed but is still counted in the total.
      for (PaymentMethod method: methods) {
        GsMoney value = map.get(method.f_id);
        if (value == null) continue;
        buf.append(method.cpm_name + "：" + value.toString() + "　");
      }
      // A null label falls back to the default total label.
      if (totalLabel != null) {
        buf.append(totalLabel + "：");
      } else {
        buf.append("合計：");
      }
      buf.append(total().toString());
      return buf.toString();
    }
  }
  
  public static class PaymentMethodStore extends Store<PaymentMethod> {

    public PaymentMethodStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  
    /**
     * すべての支払方法を表示順序で取得。
     */
    public PaymentMethod[]listAll() {
      // Default rows are inserted first, so the system methods are always part of the result.
      ensureDefaultRecords();
      PaymentMethod [] result = getAll(null);
      // Ascending by cpm_display_order.
      Arrays.sort(result, new Comparator<PaymentMethod>() {
        public int compare(PaymentMethod first, PaymentMethod second) {
          return (first.cpm_display_order-second.cpm_display_order);
        }
      });
      return result;
    }
    
    public PaymentMethod []listForCounter(boolean exceptCash) {
      // Copied into an ArrayList because Arrays.asList is fixed-size. The list is walked backwards
      // so removals never shift indices still to be visited.
      ArrayList<PaymentMethod>list = new ArrayList<>(Arrays.asList(listAll()));
      for (int i = list.size()-1; i >= 0; i--) {
        PaymentMethod method = list.get(i);
        if (!method.cpm_avail_on_counter) {list.remove(i); continue;}
        if (exceptCash && method.isSystem(PaymentSystem.CASH)) {list.remove(i); continue;}
      }
      return list.toArray(new PaymentMethod[0]);
    }
    
    /**
     * 指定したシステムの支払方法を探す。存在しない場合作成して返す。
     */
    public PaymentMethod findBySystem(PaymentSystem system) {
      ensureDefaultRecords();
      // The seeding step ensures a row exists for any system other than NONE. For NONE this finds
      // only a row that already has ordinal 0.
      return findOne("cpm_system=" + system.ordinal());
    }
    
    /**
     * デフォルト支払方法をデータベース中にインストールする。
     */
    protected void ensureDefaultRecords() {
      for (PaymentSystem pre : PaymentSystem.values()) {
        // Skips NONE. Systems that already have a row are left unchanged, so edits to seeded rows
        // persist.
        if (pre.ordinal() == 0) continue;
        PaymentMethod rec = findOne("cpm_system=" + pre.ordinal());
        if (rec != null) continue;
        rec = newRecord();
        rec.cpm_system = pre.ordinal();
        rec.cpm_name = pre.name;
        rec.cpm_yomi = pre.yomi;
        rec.cpm_add_points = pre.addPoints;
        rec.cpm_transfer_fee = pre.transferFee;
        rec.cpm_avail_on_counter = pre.availOnCounter;
        rec.cpm_change_able = pre.changeAble;
        rec.insert(null);
      }
    }
  }
  
  /**
   * Each findBySystem call runs ensureDefaultRecords again, so a single call would already seed
   * every system row.
   */
  public static void initialize(Session session) {
    // システムの支払方法をインストール
    PaymentMethodStore store = session.getRelated(PaymentMethod.class);
    for (PaymentSystem sys: PaymentSystem.values()) {
      if (sys == PaymentSystem.NONE) continue;
      store.findBySystem(sys);
    }
  }
  
}
