/*
 * Accumulates money totals over a set of buying groups: cash and credit purchases, returns and
 * deductions with their expenses, plus the part already billed. The constructor does all the work.
 * It walks the groups once in memory, then loadDebts runs three summing queries over the same
 * group ids, whose callbacks adjust debtTotal. The getters only return the stored fields, and
 * toString combines them into a one-line summary ending in the unbilled amount.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

public class BuyingTotal {

  private static final Logger log = LoggerFactory.getLogger(BuyingTotal.class);

  /**
   * 現金仕入金額
   */
  protected GsMoney cashTotal = GsMoney.ZERO;

  /**
   * 現金仕入金額についての消費税金額
   */
  protected GsMoney cashTax = GsMoney.ZERO;

  /**
   * 掛け仕入金額
   */
  protected GsMoney creditTotal = GsMoney.ZERO;

  /**
   * 掛け仕入金額についての発生経費
   */
  protected GsMoney creditBizExpense = GsMoney.ZERO;

  /**
   * 返品金額
   */
  protected GsMoney returnTotal = GsMoney.ZERO;

  /**
   * 返品金額についての発生経費
   */
  protected GsMoney returnBizExpense = GsMoney.ZERO;

  /**
   * 値引き金額合計
   */
  protected GsMoney deductionTotal = GsMoney.ZERO;

  /**
   * 請求された仕入れの合計
   */
  protected GsPrice debtTotal;

  /**
   * ここでDBアクセスにより合計を算出する。
   * @param groups
   */
  public BuyingTotal(ProgressInfo progRoot, Session session, BuyingGroup[] groups) {
    
    // 合計処理
    for (BuyingGroup group: groups) {
      // NORMAL groups add to the cash or credit totals. The return kind and both deduction kinds
      // are subtracted into returnTotal and returnBizExpense. Any other kind adds nothing here.
      switch (group.getBuyingType()) {
      case NORMAL:      // 仕入れグループの場合
        if (group.sbp_cash_purchase) {
          // 現金仕入の場合
          cashTotal = cashTotal.add(group.sbp_total_price);
          cashTax = cashTax.add(group.sbp_cash_tax);
        } else {
          // 掛け仕入の場合
          creditTotal = creditTotal.add(group.sbp_total_price);
          creditBizExpense = creditBizExpense.add(group.sbp_biz_expense);
        }
        break;
      case RETURN:      // 返品
      case TOTAL_DEDUCTION: //合計値引き
      case EACH_DEDUCTION: //個別値引き
        returnTotal = returnTotal.subtract(group.sbp_total_price);
        returnBizExpense = returnBizExpense.subtract(group.sbp_biz_expense);
      }
      // Checked for every group regardless of kind; the amount is subtracted, so a positive
      // deduction drives deductionTotal below zero.
      SupplierDeduction aDeduction = group.getDeduction();
      if (aDeduction != null) {        
        deductionTotal = deductionTotal.subtract(aDeduction.sdd_deduction);
      }
    }
        
    // The set removes repeated group ids before they are bound to the in-list of the queries.
    Set<Long> groupIds = new HashSet<>();
    for (BuyingGroup group: groups) groupIds.add(group.f_id);
    loadDebts(progRoot, session, groupIds.toArray(new Long[] {}));
  }
  
  private void loadDebts(ProgressInfo progRoot, Session session, Long [] groupIds) {
    if (log.isTraceEnabled()) log.trace("createOnDebt");
    // A missing progress root is replaced so that child progress can still be added.
    if (progRoot == null) progRoot = new ProgressInfo();
    // Three units, one per query below.
    ProgressInfo progArray = progRoot.addChild(null, 3);
    
    // 請求済仕入合計を求める
    debtTotal = GsPrice.ZERO;

    // 請求済仕入れ        
     if (log.isTraceEnabled()) log.trace("query 1");
     // Sums quantity times unit price of billed lines in NORMAL groups. The group id array is
     // passed as the one parameter for the ([) marker. The left joins can yield a null sum, which
     // the callback skips.
     session.queryAsync(progArray.addChild(null, 1), 
        "select sum(sdg_quantity * sbg_unit_price) from gs_supp_buying_group SBP " + 
        " left outer join gs_supp_buying_goods SBG on SBP.f_id=sbg_buying_group_id" +
        " left outer join gs_supp_debt_goods SDG on sdg_buying_goods_id=SBG.f_id" +
        " where SBP.f_id in ([) and sbp_buying_type=" + BuyingGroup.GroupKind.NORMAL.ordinal(), 
        new Object [] {groupIds},
        new QueryResult.RowCallback() {
          @Override public void onRow(QueryResult qr) {
            Number debtTotal = qr.getNumber(0);
            if (debtTotal != null) {
              if (log.isTraceEnabled()) log.trace("debtTotal " + debtTotal);
              BuyingTotal.this.debtTotal = BuyingTotal.this.debtTotal.add(debtTotal);
            }
          }
        });
     
     // 請求済仕入れ返品
     if (log.isTraceEnabled()) log.trace("query 2");
     // Same sum for RETURN groups; the result is subtracted from debtTotal.
     session.queryAsync(progArray.addChild(null, 1), 
        "select sum(sdg_quantity * sbg_unit_price) from gs_supp_buying_group SBP " + 
        " left outer join gs_supp_buying_goods SBG on SBP.f_id=sbg_buying_group_id" +
        " left outer join gs_supp_debt_goods SDG on sdg_buying_goods_id=SBG.f_id" +
        " where SBP.f_id in ([) and sbp_buying_type=" + BuyingGroup.GroupKind.RETURN.ordinal(), 
        new Object [] {groupIds},
        new QueryResult.RowCallback() {
          @Override public void onRow(QueryResult qr) {
            Number returnTotal = qr.getNumber(0);
            if (returnTotal != null) {
              if (log.isTraceEnabled()) log.trace("returnTotal " + returnTotal);
              BuyingTotal.this.debtTotal = BuyingTotal.this.debtTotal.subtract(returnTotal);
            }
          }
        });
     
     // 請求済値引き
     if (log.isTraceEnabled()) log.trace("query 3");
     // Sums the deductions that already carry a debt note, across all listed groups, and subtracts
     // them from debtTotal.
     session.queryAsync(progArray.addChild(null, 1),
        "select sum(sdd_deduction) from gs_supp_buying_group SBP"
        + " left outer join gs_supp_deduction SDD on SDD.f_id=sbp_deduction_id"
        + " where sdd_debt_note_id is not null and SBP.f_id in ([)",
        new Object[] {groupIds},
        new QueryResult.RowCallback() {
          @Override public void onRow(QueryResult qr) {
            Number deductionTotal = qr.getNumber(0);
            if (deductionTotal != null) {
              if (log.isTraceEnabled()) log.trace("deductionTotal " + deductionTotal);
              BuyingTotal.this.debtTotal = BuyingTotal.this.debtTotal.subtract(deductionTotal);
            }
          }
        }
    );
     
     if (log.isTraceEnabled()) log.trace("done");
     // Marks the whole progress root as done.
     progRoot.done();
  }

  /**
   * 現金仕入額合計
   */
  public GsMoney getCashTotal() {
    return cashTotal;
  }

  /**
   * 現金仕入における消費税合計。
   */
  public GsMoney getCashTax() {
    return cashTax;
  }

  /**
   * 掛け仕入金額（経費を含む）
   */
  public GsMoney getCreditTotal() {
    return creditTotal;
  }

  /**
   * 掛け仕入れの経費合計
   */
  public GsMoney getCreditBizExpense() {
    return creditBizExpense;
  }

  /**
   * 返品合計
   */
  public GsMoney getReturnTotal() {
    return returnTotal;
  }

  /**
   * 返品についての経費合計
   */
  public GsMoney getReturnBizExpense() {
    return returnBizExpense;
  }

  /**
   * 値引き金額合計
   */
  public GsMoney getDeductionTotal() {
    return deductionTotal;
  }

  /**
   * 請求が行われた金額
   */
  public GsPrice getDebtTotal() {
    return debtTotal;
  }

  @Override
  public String toString() {

    String funcHead = "";

    StringBuilder s = new StringBuilder();
    // 現金仕入れ
    if (cashTotal.isNonZero()) {
      s.append(funcHead + "現金仕入：" + cashTotal.toString());
      s.append("　　");
      s.append(funcHead + "現金税額：" + this.cashTax.toString());
      s.append("　　");

    }
    // 掛仕入合計
    if (creditTotal.isNonZero()) {
      s.append(funcHead + "仕入額：" + creditTotal.toString());
      if (creditBizExpense.isNonZero()) {
        s.append("（経費分：" + creditBizExpense.toString() + "）");
      }
      s.append("　　");
    }
    // 返品合計
    if (returnTotal.isNonZero()) {
      s.append(funcHead + "返品額：" + returnTotal.toString());
      if (returnBizExpense.isNonZero()) {
        s.append("（経費分：" + returnBizExpense.toString() + "）");
      }
      s.append("　　");
    }

    // 合計
    GsMoney total = creditTotal.add(returnTotal);
    // total is credit plus return; cash purchases are left out of it.
    if (total.isNonZero()) {
      s.append(funcHead + "合計額：" + total.toString());
      if (creditBizExpense.add(returnBizExpense).isNonZero()) {
        s.append("（経費分：" + creditBizExpense.add(returnBizExpense).toString() + "）");
      }
      s.append("　　");
    }
    // 純仕入額
    GsMoney pure = creditTotal.add(returnTotal).subtract(creditBizExpense.add(returnBizExpense));
    // With creditTotal 10000, returnTotal -2000, creditBizExpense 500 and returnBizExpense -100,
    // total is 8000, the expenses sum to 400, and pure is 7600.
    if (pure.isNonZero()) {
      s.append(funcHead + "純仕入額(経費除く)：" + pure.toString());
      s.append("　　");
    }
    // Starts as total. When deductionTotal is non-zero it is added, so 8000 plus -300 gives 7700.
    GsMoney total_deduction = total;
    if (deductionTotal.isNonZero()) {
      s.append("値引額：" + deductionTotal.toString());
      s.append("　　");
      total_deduction = total.add(deductionTotal);
      s.append("値引済合計額：" + total_deduction.toString());
      s.append("　　");
    }
    // 請求済額
    if (debtTotal.isNonZero()) {
      s.append("被請求済額：" + this.debtTotal.toString());
      s.append("　　");
    }
    // 未請求金額
    GsPrice totalNoClaim = total_deduction.toPrice().subtract(debtTotal);
    // The unbilled amount is always appended, even when zero. With 7700 and a debtTotal of 5000 it
    // shows 2700.
    s.append("未請求額：" + totalNoClaim.toString());
    return s.toString();
  }
}
