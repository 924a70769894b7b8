/*
 * Maps a supplier's debt note: its invoice number, totals, the last date of its period, and links
 * to a trace and a payment schedule. Its debt goods are found by this note's id in sort order, and
 * each one leads to one supplier buying goods row, from which buying groups are collected.
 * removeAllGoods undoes the note inside one savepoint. It deletes the debt goods, detaches the
 * deductions, recalculates every affected buying group once, then deletes the note, its payment
 * schedule and its trace before committing.
 */
package com.cm55.gs.db.supplier.debt;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

@Table2(tableName="gs_supp_debt_note", entityType=DebtNote.DebtNoteStore.class, prefix="sdn")
public class DebtNote extends Record {

  @Column(refer=Trace.class)
  public Long sdn_trace_id;

  /** 供給元 */
  @Column(comment="仕入先ＩＤ", refer=Supplier.class)
  public Long sdn_supplier_id;

  @Column(comment="仕入先請求書番号", size=50)
  public String sdn_debt_number;

  @Column(comment="税込合計金額", type=Integer.class)
  public GsMoney sdn_total_price;
  
  @Column(comment="集計期間最終日")
  public EDate sdn_last_date;
  
  @Column(comment="税別値引き額", type=Integer.class)
  public GsMoney sdn_discount_price;
  
  @Column(comment="税額", type=Integer.class)
  public GsMoney sdn_tax_price;

  @Column(comment="支払予定レコード。自動的に作成される", refer=PaySchedule.class)
  public Long sdn_pay_schedule_id;

  @Column(comment="税別請求商品金額", type=Integer.class)
  public GsMoney sdn_goods_price;

  /**
   * Builds a one-line summary, joining the supplier name and the labelled date, number and amounts
   * with full-width spaces.
   */
  public String describe() {
    return getSupplier().getName()+"　"+
        "最終計上日："+sdn_last_date+"　"+
        "請求書No.："+sdn_debt_number+"　"+
        "商品総額(別)："+sdn_goods_price+"　"+
        "値引総額(別)："+sdn_discount_price+"　"+
        "税額："+sdn_tax_price+"　"+
        "税込合計："+sdn_total_price;
  }
  
  public PaySchedule getPaySchedule() {
    return (PaySchedule) getSession().getById(sdn_pay_schedule_id);
  }

  /** 仕入先を得る。 */
  public Supplier getSupplier() {
    return (Supplier) getSession().getById(sdn_supplier_id);
  }

  /** トレースを得る。 */
  public Trace getTrace() {
    return (Trace) getSession().getById(sdn_trace_id);
  }
  
  /**
   * 自身に対応する請求商品をソート順序で得る。
   */
  public DebtGoods[] getDebtGoods() {
    var store = (DebtGoods.DebtGoodsStore) getSession().getStore(DebtGoods.class);
    return store.findByDebtNoteId(f_id);
  }

  /**
   * 請求商品に対応する仕入を取得する。
   */
  public SupplierBuyingGoods[] getBuyingGoods() {
    // The result is parallel to getDebtGoods: element i is the buying goods of debt goods i, so
    // its order follows sdg_sort_order.
    var dg = getDebtGoods();
    SupplierBuyingGoods[] bg = new SupplierBuyingGoods[dg.length];
    for (int i = 0; i < dg.length; i++) {
      bg[i] = dg[i].getBuyingGoods();
    }
    return bg;
  }

  public SupplierDeduction[] getDeductions() {
    var store = (SupplierDeduction.SupplierDeductionStore) getSession().getStore(SupplierDeduction.class);
    // Deductions link to a note through sdd_debt_note_id, and removeAllGoods clears that link
    // rather than deleting them.
    return store.getWhere(null, "sdd_debt_note_id="+f_id);
  }
  
  /**
   * 自身に対応する請求商品を削除する。
   * 1.自身に対応する請求商品を削除する
   * <ul>
   * <li>SupplierBuyingGoodsに対応しているDebtGoodsを削除する</li>
   * <li>(自動recalcする)</li>
   * </ul>
   * 2.自身に対応する値引商品を削除する
   * <ul>
   * <li>SupplierDeductionの対応をNULLにする</li>
   * <li>(自動recalcする)</li>
   * </ul>
   * 3.自身を削除する
   */
  public void removeAllGoods(ProgressInfo progRoot, Object member) {
    // A caller may pass null progress, so a fresh root is made to give the child progress updates
    // below a target.
    if (progRoot == null) progRoot = new ProgressInfo();
    var progArray = progRoot.addChild(null, 4);
    // All writes below go through this savepoint. If any step throws before commit, the finally
    // block rolls it back; rollback is also called after a successful commit.
    Transaction savept = getSession().setSavePoint();
    try {
      // Collected in a set so a buying group touched by several goods or deductions is
      // recalculated once, after every link has been removed.
      Set<BuyingGroup> recalcGroup = new HashSet<>();
      var goods = getDebtGoods();
      var progGoods = progArray.addChild("請求商品削除", goods.length);
      for (var g: goods) {
        // The buying goods is fetched before its debt goods is deleted and recalculated only
        // afterwards, so its status is rebuilt without this link.
        var b = g.getBuyingGoods();
        g.delete(member);
        b.recalcStatus(false);
        recalcGroup.add(b.getBuyingGroup());
        progGoods.inc();
      }
      progGoods.done();
      
      // 値引の請求書への対応をnullとする
      var deductions = getDeductions();
      var progDeductions = progArray.addChild("値引レコード変更", deductions.length);
      for (var d: deductions) {
        // Deductions are kept, detached from this note and written back, and their buying groups
        // are queued for recalculation.
        d.sdd_debt_note_id = null;
        var buyingGroup = d.findPayments();
        recalcGroup.add(buyingGroup);
        d.write(null);
        progDeductions.inc();
      }
      progDeductions.done();

      // 影響を受けた仕入を再計算
      var progBuyings = progArray.addChild("仕入伝票変更", recalcGroup.size());
      for (var group: recalcGroup) {
        group.recalcStatus();
        progBuyings.inc();
      }
      progBuyings.done();

      // 伝票削除
      delete(member);
      
      // The note is deleted first, then the payment schedule and trace it refers to.
      var paySchedule = getPaySchedule();
      paySchedule.delete(null);
      
      var trace = getTrace();
      trace.delete(member);
      
      savept.commit();
      progRoot.done();
      
    } finally {
      savept.rollback();
    }
  }

  /**
   * Returns the distinct buying groups behind this note's goods, merged by the set's equality, in
   * no fixed order.
   */
  public BuyingGroup[] getBuyingGroupSet() {
    Set<BuyingGroup> set = new HashSet<>();
    for (var bg: getBuyingGoods()) {
      set.add(bg.getBuyingGroup());
    }
    return set.toArray(new BuyingGroup[0]);
  }
  
  
  public static class DebtNoteStore extends Store<DebtNote> {
    public DebtNoteStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }

}
