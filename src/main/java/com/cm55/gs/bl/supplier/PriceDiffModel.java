/*
 * Holds a lazily loaded list of price-difference records for one processing type and, optionally,
 * one supplier, sorted by supplier. Changing the type or supplier, calling reset or removing a row
 * nulls the row array, and the next size or getSlot reloads it from the database. create
 * asks the store to generate new differences and drops the cache only when some were produced.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 価格差を計算し、入力するための作業領域
 *
 */
public class PriceDiffModel {

  private static final Logger log = LoggerFactory.getLogger(PriceDiffModel.class);
  
  protected Session session;
  
  protected Supplier supplier;
  
  protected SupplierPriceDiffTable.PriceDiffType type = SupplierPriceDiffTable.PriceDiffType.NONE;
  
  protected Slot[] rows;
  
  public PriceDiffModel(Session session) { this.session = session; }
  
  public void setType(SupplierPriceDiffTable.PriceDiffType type) {
    // Type must not be null; its ordinal feeds the loading query.
    assert type != null;
    this.type = type;
    this.rows = null;
  }
  
  public SupplierPriceDiffTable.PriceDiffType getType() { return type; }
  
  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    this.rows = null;
  }
  
  public Supplier getSupplier() { return supplier; }
  
  public void reset() {
    rows = null;
  }
  
  public int size() { ensureLoaded(); return rows.length; }
  
  public Slot getSlot(int row) { ensureLoaded(); return rows[row]; }
  
  public void deleteSlot(int row) {
    ensureLoaded();
    // Unlinks the row's record from its groups, then discards the cache so row indexes are rebuilt
    // on the next read.
    getSlot(row).record.unlinkGroups(null);
    rows = null;
  }
  
  protected void ensureLoaded() {
    if (rows != null) return;
    
    Session.Where where = new Session.Where();
    where.andWhere("spd_proc_type=" + type.ordinal());
    // Without a supplier, the rows of every supplier of this type are loaded.
    if (supplier != null) {
      where.andWhere("spd_supplier_id=" + supplier.f_id);
    }
    
    SupplierPriceDiffTable.SupplierPriceDiffStore diffStore = (SupplierPriceDiffTable.SupplierPriceDiffStore)session.getRelated(SupplierPriceDiffTable.class);
    SupplierPriceDiffTable[] diffs = diffStore.getRecordsBySql((ProgressInfo)null, "select f_id from gs_supp_price_diff" + where);
   
    // 業者ID順ソート
    Arrays.sort(diffs, new Comparator<SupplierPriceDiffTable>() {
      @Override
      public int compare(SupplierPriceDiffTable left, SupplierPriceDiffTable right) {
        // signum clamps the difference to -1, 0 or 1 before the int cast.
        return (int)Math.signum(left.spd_supplier_id - right.spd_supplier_id);
      }
    });
    
    rows = new Converter<SupplierPriceDiffTable, Slot>(Slot.class) {
      @Override
      public PriceDiffModel.Slot convert(SupplierPriceDiffTable diff) {
        return new Slot(diff);
      }
    }.toTypedArray(diffs);
  }
  
  /**
   * 価格差処理を行う
   */
  public SupplierPriceDiffTable [] create(ProgressInfo progRoot, EDate lastDeliveryDate, Trace trace, boolean loseOnly){    
    SupplierPriceDiffTable.SupplierPriceDiffStore diffStore = (SupplierPriceDiffTable.SupplierPriceDiffStore)session.getRelated(SupplierPriceDiffTable.class);
    SupplierPriceDiffTable[] result = diffStore.generateDiffs(progRoot, lastDeliveryDate, supplier, trace, loseOnly);
    // An empty result leaves the cached rows as they are.
    if (result.length > 0) this.rows = null;
    return result;
  }
  
  /**
   * 1行を構成する
   */
  public class Slot {
    
    public final SupplierPriceDiffTable record;
    
    private Slot(SupplierPriceDiffTable rec) {
      this.record = rec;
    }
  }
}
