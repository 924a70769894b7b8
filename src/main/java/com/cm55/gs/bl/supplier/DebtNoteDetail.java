/*
 * Controls the line list of one supplier debt note for display. The constructor reads the note's
 * debt goods lines together with their buying goods and buying group IDs, then sorts them. It also
 * wraps the note's deductions once. Each entry holds only IDs and loads its records through the
 * shared session whenever they are asked for. Changing the sort type sorts the same array again;
 * rows are not re-read from the database.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.SortType;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.supplier.debt.DebtGoods;
import com.cm55.gs.db.supplier.debt.DebtNote;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 仕入明細リストに対する制御オブジェクト
 */
public class DebtNoteDetail {

  private static final Logger log = LoggerFactory.getLogger(DebtNoteDetail.class);

  private DebtNote debtNote;
  private Session session;

  /**
   * Row order follows the current sortType; a row index is valid only until the next setSortOrder
   * call.
   */
  private DebtGoodsEntry debtGoods[];
  /**
   * The initial sort order, used by the sort in the constructor.
   */
  private SortType sortType = SortType.DELIVERY_NO;
  private DeductionEntry deductions[];

  /** 仕入明細を構築する */
  public DebtNoteDetail(DebtNote debtNote) {
    this.debtNote = debtNote;
    this.session = debtNote.getSession();
    List<DebtGoodsEntry> list = new ArrayList<>();
    // Left outer joins start from the note row, so each debt goods line yields one row, and a
    // missing buying goods or group shows up as a null ID.
    QueryResult queryResult = session.queryResult("select SDG.f_id, SBG.f_id, SBP.f_id " +
        "from gs_supp_debt_note SDN " +
        "left outer join gs_supp_debt_goods SDG on sdg_debt_note_id=SDN.f_id " +
        "left outer join gs_supp_buying_goods SBG on sdg_buying_goods_id=SBG.f_id " +
        "left outer join gs_supp_buying_group SBP on sbg_buying_group_id=SBP.f_id "  +


        "where SDN.f_id=" + debtNote.f_id);
    try {
      while(queryResult.next()) {
        Long debtGoodsId = (Long)queryResult.getObject(0);
        if (debtGoodsId == null) continue;
        Long buyingGoodsId = (Long)queryResult.getObject(1);
        Long buyingGroupId = (Long)queryResult.getObject(2);
        list.add(new DebtGoodsEntry(debtGoodsId, buyingGoodsId, buyingGroupId));
      }
    } finally {
      queryResult.close();
    }
    debtGoods = list.toArray(new DebtGoodsEntry[]{});
    // Sorting needs sortType, which is already set by its field initialiser at this point.
    sortDebtGoods();
    // Deductions are taken once here; later changes to the note's deductions are not reflected.
    deductions = new Converter<SupplierDeduction, DeductionEntry>(DeductionEntry.class){
      @Override
      public DeductionEntry convert(SupplierDeduction deduction) {
        return new DeductionEntry(deduction);
      }
    }.toTypedArray(debtNote.getDeductions());
  }


  /** ソート種別 */
  public SortType getSortOrder() {
    return sortType;
  }

  /** ソート種別を設定する */
  public void setSortOrder(SortType sortType) {
    this.sortType = sortType;
    // Sorts again right away, so later getGoodsRow(row) calls see the new order.
    sortDebtGoods();
  }

  public int getGoodsRowCount() {
    return debtGoods.length;
  }

  public DebtGoodsEntry getGoodsRow(int row) {
    return debtGoods[row];
  }

  public int getDeductionCount() {
    return deductions.length;
  }

  public DeductionEntry getDeductionRow(int row) {
    return deductions[row];
  }

  public DebtNote getDebtNote() {
    return debtNote;
  }

  // ///////////////////////////////////////////////////////////////////////////
  //
  // bl側でプライベートな関数群。
  //
  // ///////////////////////////////////////////////////////////////////////////

  private void sortDebtGoods() {
    final ChainedComparator<BuyingGroup> buyingComparator = BuyingGroup.getComparator(sortType);
    // Sorts first by the buying-group comparator for sortType; ties fall back to the buying goods'
    // sort order in ascending order, e.g. 3 and 5 give -2, so the line with 3 comes first.
    Arrays.sort(debtGoods, new Comparator<DebtGoodsEntry>() {
      @Override
      public int compare(DebtGoodsEntry o1, DebtGoodsEntry o2) {
        // Records are fetched through the session on each comparison, not cached in the entry.
        BuyingGroup aBuying = o1.getPurchase();
        BuyingGroup bBuying = o2.getPurchase();
        int r = buyingComparator.compare(aBuying, bBuying);
        if (r != 0) return r;
        return o1.getGoods().sbg_sort_order - o2.getGoods().sbg_sort_order;
      }
    });
  }

  /**
   * An inner class, so every getter resolves its ID through the enclosing note's session.
   */
  public class DebtGoodsEntry {
    private Long debtGoodsId;
    private Long buyingGoodsId;
    private Long buyingGroupId;

    private DebtGoodsEntry(Long debtGoodsId, Long buyingGoodsId, Long buyingGroupId) {
      this.debtGoodsId = debtGoodsId;
      this.buyingGoodsId = buyingGoodsId;
      this.buyingGroupId = buyingGroupId;
    }
    public DebtGoods getDebtGoods() {
      return (DebtGoods)session.getById(debtGoodsId);
    }
    public SupplierBuyingGoods getGoods() {
      return (SupplierBuyingGoods)session.getById(buyingGoodsId);
    }
    public BuyingGroup getPurchase() {
      return (BuyingGroup)session.getById(buyingGroupId);
    }
  }

  public class DeductionEntry {

    private SupplierDeduction deductionRecord;

    private DeductionEntry(SupplierDeduction deduction) {
      this.deductionRecord = deduction;
    }

    public SupplierDeduction getDeduction() {
      return deductionRecord;
    }
  }
}
