/*
 * Holds the editing state for one supplier deduction, whether new or existing, while a form works
 * on it. Price differences are kept in two lists: those linked to the deduction and linked-to-none
 * candidates of the same supplier. Row methods move entries from one list to the other.
 * saveDeduction then writes the amount and the link state of every listed difference inside one
 * session savepoint. Changing the amount dispatches a ValueChangeEvent through the inherited
 * EventBus.
 */
package com.cm55.gs.bl.supplier;

import static com.cm55.gs.db.supplier.CompletionMark.FULL;
import static com.cm55.gs.db.supplier.CompletionMark.NONE;
import static com.cm55.gs.db.supplier.SupplierPriceDiffTable.PriceDiffType.COMPLETED;
import static com.cm55.gs.db.supplier.SupplierPriceDiffTable.PriceDiffType.CONFIRMED;
import static com.cm55.gs.db.supplier.SupplierPriceDiffTable.PriceDiffType.NOTIFIED;

import com.cm55.gs.db.supplier.SupplierPriceDiffTable.PriceDiffType;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.supplier.SupplierDeduction.SupplierDeductionStore;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable.SupplierPriceDiffStore;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 値引エディタのコントローラ。
 */
public class DeductionEditor extends EventBus {

  private static final Logger log = LoggerFactory.getLogger(DeductionEditor.class);

  private Session session;
  private Supplier supplier;

  /**
   * Null until a new deduction is first saved with a nonzero amount; getDeductionStatus and
   * saveDeduction both branch on it.
   */
  private SupplierDeduction deductionRecord;
  /** 値引金額 */
  private GsMoney deductionAmount;
  /** 関連付け済の価格差 */
  private List<SupplierPriceDiffTable> allocatedDiffs;
  /** 未関連付けの価格差 */
  private List<SupplierPriceDiffTable> unallocatedDiffs;


  public DeductionEditor(Supplier supplier) {
    this(supplier, null);
  }

  public DeductionEditor(Supplier supplier, SupplierDeduction deductionRec) {
    this.session = supplier.getSession();
    this.supplier = supplier;
    // Passing null means a new deduction.
    this.deductionRecord = deductionRec; // 新規の場合にnullが入っている

    if (deductionRec != null) {
      // 既存の場合は金額を取得。
      deductionAmount = deductionRec.sdd_deduction;

      // 関連付け済の価格差を取得
      SupplierPriceDiffTable[] diffs = deductionRec.findDiffs();
      allocatedDiffs = new ArrayList<>(Arrays.asList(diffs));
    } else {
      deductionAmount = GsMoney.ZERO;
      SupplierDeductionStore deductionStore = (SupplierDeductionStore)session.getRelated(SupplierDeduction.class);
      allocatedDiffs = new ArrayList<>();
    }

    unallocatedDiffs = new ArrayList<>();

    // 利用可能な未関連付けの価格差を取得
    SupplierPriceDiffStore diffStore = (SupplierPriceDiffStore)session.getRelated(SupplierPriceDiffTable.class);
    // Candidates are this supplier's differences that are confirmed or notified and not yet linked
    // to any deduction.
    SupplierPriceDiffTable[] diffs = diffStore.getWhere(null,
        "(spd_proc_type=" + PriceDiffType.CONFIRMED.ordinal() + " or spd_proc_type=" + PriceDiffType.NOTIFIED.ordinal() + ")" +
        " and spd_supplier_id=" + supplier.f_id + " and spd_deduction_id is null");
    unallocatedDiffs = new ArrayList<>(Arrays.asList(diffs));
  }

  /** 値引き額を取得 */
  public GsMoney getDeductionAmount() {
    return deductionAmount;
  }

  /** 値引き額を変更 */
  public void setDeductionAmount(GsMoney value) {
    deductionAmount = value;
    dispatch(new ValueChangeEvent());
  }

  /**
   * 未関連付けの価格差への関連付け状態を解除
   * @param row
   */
  public void allocateDiff(int row) {
    // Moves the row from the linked list to the unlinked list; saveDeduction later clears the link
    // of anything found in the unlinked list.
    SupplierPriceDiffTable removed = allocatedDiffs.remove(row);
    unallocatedDiffs.add(removed);
    if (log.isTraceEnabled())
      log.trace("removeAllocatedDiff row " + row + "," + allocatedDiffs.size() + "," + unallocatedDiffs.size());
  }

  /** 関連付け済の価格差の合計を返す */
  public GsMoney getTotalAllocated() {
    GsPrice total = GsPrice.ZERO;
    for (SupplierPriceDiffTable diff: allocatedDiffs)
      total = total.add(diff.spd_difference);
    // Differences are summed at price precision and floored to money only once at the end, so
    // fractions from several rows can add up before rounding.
    return total.floorToMoney();
  }

  /**
   * 未関連付け価格差を関連付け。
   * @param row
   */
  public void releaseDiff(int row) {
    // Moves the row from the unlinked list to the linked list; the link is written only by
    // saveDeduction.
    SupplierPriceDiffTable removed = unallocatedDiffs.remove(row);
    allocatedDiffs.add(removed);
  }

  public int getAllocatedCount() {
    return allocatedDiffs.size();
  }

  /** 関連付け済の価格差を取得 */
  public SupplierPriceDiffTable getAllocatedDiff(int row) {
    return allocatedDiffs.get(row);
  }

  public int getUnallocatedCount() {
    return unallocatedDiffs.size();
  }

  /** 関連付前の価格差を取得 */

  public SupplierPriceDiffTable getUnallocatedDiff(int row) {
    return unallocatedDiffs.get(row);
  }

  /** 関連付け前の価格差ラベル配列を取得 */
  public String[] getDiffLabels() {
    // Labels follow unallocatedDiffs order, so a label index matches getUnallocatedDiff(row).
    return new Converter<SupplierPriceDiffTable, String>(String.class) {
      @Override
      public String convert(SupplierPriceDiffTable diff) {
        String s =  diff.getTrace().describe() + "　"
            + diff.getProcessType().desc
            + "　申請額：" + diff.spd_difference.toString();
        // The approved amount is added only when one has been recorded.
        if (diff.spd_okayed != null) s += "　了承額：" + diff.spd_okayed.toString();
        return s;
      }
    }.convertArray(unallocatedDiffs);
  }

  /**
   * バリデーション
   * @return バリデーションエラーメッセージ。ない場合はnull
   */
  public String getValidationMessage() {
    // A zero amount with no linked differences passes; so does a nonzero amount with none linked.
    if (deductionAmount.isZero() && allocatedDiffs.size() > 0) {
      return "値引き額が０にも関わらず、異常値が割り当てられています";
    }
    return null;
  }

  /** 現在の値引がどこかの仕入明細に割り当て済かどうか */
  public CompletionMark getDeductionStatus() {
    // FULL only when a saved deduction already points to a debt note; a new deduction is always
    // NONE.
    if (deductionRecord == null) return NONE;
    if (deductionRecord.sdd_debt_note_id != null) return FULL;
    return NONE;
  }

  /**
   * コミット。
   * @return 値引IDを返す。すべての明細から値引が解除され、値引き額が０の場合、値引は削除されるのでnullが戻る。
   */
  public Long saveDeduction() {

    // commit runs only on the path that reaches the end; every other exit, including the early
    // returns and exceptions, goes through the rollback in finally.
    Transaction savept = session.setSavePoint();
    try {
      if (deductionRecord == null) {
        // A new deduction with zero amount is never created, and nothing is written.
        if (deductionAmount.isZero()) {
          return null;
        }
        SupplierDeductionStore deductionStore = (SupplierDeductionStore)session.getRelated(SupplierDeduction.class);
        deductionRecord = deductionStore.newRecord();
      } else {
        // For an existing deduction, a zero amount means its differences are detached and null is
        // returned instead of an ID.
        if (deductionAmount.isZero()) {
          // 値引レコードが削除されるので、関連付対象の価格差に対する関連付けを解除。
          deductionRecord.detachDiffs(null);
          savept.commit();
          return null;
        }
      }

      // 新規の場合、insertする。
      deductionRecord.sdd_deduction = deductionAmount;
      // Written before the loop so that a new record has its f_id, which is then stored on each
      // newly linked difference.
      deductionRecord.write(null);

      // 関連付け状態を更新
      // 関連付け済のものは、取り込み済とマークし、割当値情報を入れる。
      for (SupplierPriceDiffTable diff: allocatedDiffs) {
        // Only differences linked in this session get written; ones already linked are expected to
        // point to this deduction and be completed.
        if (diff.spd_deduction_id == null) {
          assert diff.getProcessType() == NOTIFIED || diff.getProcessType() == CONFIRMED;
          diff.spd_deduction_id = deductionRecord.f_id;
          // If no approved amount exists, the requested amount is taken as approved.
          if (diff.spd_okayed == null) diff.spd_okayed = diff.spd_difference;
          diff.setState(COMPLETED);//取り込み済み＝新しく入れた時
          diff.write(null);
        } else {
          if (log.isTraceEnabled()) log.trace(" " + diff.spd_deduction_id.equals(deductionRecord.f_id) + "," + diff.getProcessType());
          assert(diff.spd_deduction_id.equals(deductionRecord.f_id) && diff.getProcessType() == COMPLETED);
        }
      }
      // すでに未関連付け・・・なところは未関連付けとマーク
      for (SupplierPriceDiffTable diff: unallocatedDiffs) {
        // Differences that were linked before and have since been moved to the unlinked list are
        // reset to confirmed.
        if (diff.spd_deduction_id != null) {
          diff.spd_deduction_id = null;
          diff.setState(CONFIRMED);// 確認済み
          diff.write(null);
        }  else {
          assert(diff.spd_deduction_id == null && (diff.getProcessType() == NOTIFIED || diff.getProcessType() == CONFIRMED));
        }
      }
      savept.commit();
      return deductionRecord.f_id;
    } finally {
      savept.rollback();
    }
  }

  public class DeductionEvent {
  }

  public class ValueChangeEvent extends DeductionEvent {
  }
}
