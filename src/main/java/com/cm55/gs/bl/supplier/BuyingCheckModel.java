/*
 * Lists the purchase groups that match one date, read as the delivery date, the processing (trace)
 * date or the charged date, and lets the caller narrow them to one supplier. Loading is lazy:
 * ensureLoaded runs the query on the first access after reset, gathers the distinct suppliers of
 * the result sorted by reading, and selects all groups. setDate and setDateType clear the cache
 * and select all groups. setSupplierIndex picks a supplier by its position in getSuppliers and recomputes
 * filteredGroups.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingGroupStore;
import com.cm55.gs.db.supplier.PurchaseDateType;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.SupplierStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 仕入編集リスト.
 */
public class BuyingCheckModel {

  private static final Logger logger = LoggerFactory.getLogger(BuyingCheckModel.class);

  protected Session session;

  /**
   * 日付
   */
  protected EDate date = new EDate();

  /**
   * 適用日付種別
   */
  protected PurchaseDateType dateType = PurchaseDateType.PROCESS_DATE;

  /**
   * 条件に合致したグループ全て.
   */
  protected BuyingGroup groups[];

  /**
   * バッファされる仕入処理元リスト. 供給者の読み順。
   */
  protected Supplier suppliers[];

  /**
   * 選択されている仕入処理元
   */
  protected int index;

  protected BuyingGroup filteredGroups[];

  public BuyingCheckModel(Session session) {
    this.session = session;
  }

  public void setDateType(PurchaseDateType dateType) {
    this.dateType = dateType;
    // reset after setSupplierIndex discards the loaded groups, so the next getter runs the query again
    // with the new date type.
    setSupplierIndex(-1);
    reset();
  }

  public PurchaseDateType getDateType() {
    return dateType;
  }

  public void setDate(EDate date) {
    this.date = date;
    setSupplierIndex(-1);
    reset();
  }

  public EDate getDate() {
    return date;
  }

  public Supplier[] getSuppliers() {
    ensureLoaded();
    return suppliers;
  }

  /**
   * index is a position in the sorted suppliers array, not an id. Any negative value selects every
   * group.
   */
  public void setSupplierIndex(int index) {
    ensureLoaded();
    this.index = index;
    filterBySupplier();
  }

  public int getSupplierIndex() {
    return index;
  }

  public BuyingGroup[] getGroups() {
    ensureLoaded();
    return filteredGroups;
  }

  protected void reset() {
    groups = null;
    filteredGroups = null;
  }

  protected void ensureLoaded() {
    if (groups != null) return;

    if (logger.isTraceEnabled()) logger.trace("ensure "+dateType + "," + date);

    Where where = new Where();

    // 日付種別に応じてトレースの日付条件を付加
    switch (dateType) {
    // 納品日による条件を付加
    case DELIVERY_DATE:
      where.andWhere("GR.sbp_delivery_date=?");
      break;
    // 処理日による条件を付加
    case PROCESS_DATE:
      where.andWhere("T.trc_date=?");
      break;
    // 請求日による条件を付加
    case CHARGED_DATE:
      where.andWhere("GR.sbp_charged_date=?");
      break;
    default:
      assert false;
    }

    // 仕入処理元毎
    BuyingGroupStore groupStore = (BuyingGroupStore)session.getRelated(BuyingGroup.class);
    // Groups are left-outer-joined to their trace, so a group without a trace can still match on
    // its delivery or charged date. Results come in trace date and time order.
    groups = groupStore.getRecordsByQuery(null, "select GR.f_id from gs_supp_buying_group GR left outer join gs_trace T on T.f_id=GR.sbp_trace_id"+where.toString()
      + " order by T.trc_date, T.trc_time", new Object[] { date });

    if (logger.isTraceEnabled()) logger.trace( "groups " + groups.length);

    // 得られたレコードの供給者だけ列挙
    Set<Long> idSet = new HashSet<>();
    // The set keeps each supplier id once, however many groups that supplier has.
    for (BuyingGroup group:groups) {
      idSet.add(group.sbp_supplier_id);
    }

    // 供給者リストを取得
    SupplierStore supplierStore = (SupplierStore)session.getRelated(Supplier.class);
    suppliers = supplierStore.getRecordsByIds((ProgressInfo)null, idSet);

    // 供給者を読み順に並べる
    Arrays.sort(suppliers, new Comparator<Supplier>() {
      public int compare(Supplier o1, Supplier o2) {
        return o1.getYomi().compareTo(o2.getYomi());
      }
    });

    // A fresh load always starts with no supplier selected, so an index chosen before the reload
    // is dropped.
    index = -1;
    filterBySupplier();
  }

  /**
   * Filtering keeps the query order. With a negative index, filteredGroups is the very same array
   * as groups.
   */
  protected void filterBySupplier() {
    if (index < 0) {
      filteredGroups = groups;
      return;
    }
    Supplier supplier = suppliers[index];
    ArrayList<BuyingGroup> list = new ArrayList<>();
    for (BuyingGroup rec:groups) {
      if (rec.sbp_supplier_id.equals(supplier.f_id)) list.add(rec);
    }
    filteredGroups = list.toArray(new BuyingGroup[0]);
  }
}
