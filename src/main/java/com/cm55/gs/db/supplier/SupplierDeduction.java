/*
 * Records a deduction granted by a supplier as a positive amount, with an optional link to the
 * debt note it was applied to. Price-difference rows and a buying group refer back to it by id,
 * and finder methods collect them. detachDiffs unlinks every such difference, marks it CONFIRMED
 * and then deletes the deduction, all under one save point.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.supplier.debt.DebtNote;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 仕入先からの値引き登録
 *
 */
@Table2(name="gs_supp_deduction", storeClass=SupplierDeduction.SupplierDeductionStore.class, recVar="sdd")
public class SupplierDeduction extends Record {

  private static final Logger logger = LoggerFactory.getLogger(SupplierDeduction.class);

  @Column(type=Integer.class, remarks="値引き額。正値")
  public GsMoney sdd_deduction = GsMoney.ZERO;

  @Column(nullable=true, references=DebtNote.class, remarks="この値引きが反映された請求書。未反映の場合はnull")
  public Long sdd_debt_note_id;

  // IMPLEMENTATION ///////////////////////////////////////////////////////////////////////////

  public static class SupplierDeductionStore extends Store<SupplierDeduction> {
    public SupplierDeductionStore(Session s, TableMapping tm) {
      super(s, tm);
    }
  }

  public SupplierPriceDiffTable[] findDiffs() {
    SupplierPriceDiffTable.SupplierPriceDiffStore diffStore = getSession().getStore(SupplierPriceDiffTable.class);
    // Selects the price-difference rows whose spd_deduction_id equals this record's f_id.
    return diffStore.getWhere(null, "spd_deduction_id=" + f_id);
  }

  public BuyingGroup findPayments() {
    BuyingGroup.BuyingGroupStore store = getSession().getStore(BuyingGroup.class);
    return store.findOne("sbp_deduction_id=" + f_id);
  }

  public void detachDiffs(Object sender) {
    // The save point groups the diff updates and the delete; if any of them throws, the rollback
    // in finally undoes the changes made since it was set.
    Transaction savept = getSession().setSavePoint();
    try {

      // Each diff is unlinked and set to CONFIRMED before this row is deleted, so none is left
      // pointing at the removed deduction.
      for (SupplierPriceDiffTable diff : findDiffs()) {
        diff.spd_deduction_id = null;
        diff.setState(SupplierPriceDiffTable.PriceDiffType.CONFIRMED);
        diff.write(null);
      }
      delete(sender);
      savept.commit();

    } finally {
      savept.rollback();
    }
  }
}
