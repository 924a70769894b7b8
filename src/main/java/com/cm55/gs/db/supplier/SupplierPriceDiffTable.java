/*
 * Aggregates purchase price differences per supplier into records that summarize loss, profit and
 * net difference, and tracks how each summary is being handled. generateDiffs scans buying groups
 * delivered up to a date that are not yet linked. It keeps their goods with a nonzero price
 * difference and creates one record per supplier within the call. It then sums quantity-weighted
 * differences into that record and links each group to it. getBuyingGoods reads the differing
 * goods back through that link, and unlinkGroups clears the links before deleting the record.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仕入金額差異
 */
@Table2(
  tableName="gs_supp_price_diff",
  entityType=SupplierPriceDiffTable.SupplierPriceDiffStore.class,
  sequence="spd"
)
public class SupplierPriceDiffTable extends Record {

  /**
   * Processing state of a difference record, stored by ordinal in spd_proc_type, so reordering
   * constants changes the meaning of saved rows.
   */
  public static enum PriceDiffType {

    NONE("未処理", false), 
    IGNORE("無視", false), 
    NOTIFIED("通知済", false), 
    CONFIRMED("了承済", true), 
    COMPLETED("完了", true);

    public final String desc;

    /**
     * True only for CONFIRMED and COMPLETED.
     */
    public final boolean required;

    /**
     * Labels in declaration order, so index i matches ordinal i; descriptions[3] is the label of
     * CONFIRMED.
     */
    public static final String[] descriptions = new Converter<PriceDiffType, String>(String.class) {
      @Override
      public String convert(PriceDiffType s) {
        return s.desc;
      }
    }.toTypedArray(PriceDiffType.values());

    PriceDiffType(String desc, boolean required) {
      this.desc = desc;
      this.required = required;
    }
  }

  @Column(references=Trace.class,comment = "トレース")
  public Long spd_trace_id;
  public Trace getTrace() {return (Trace)getSession().getById(spd_trace_id);}
  
  @Column(references=Supplier.class,comment = "仕入先ID")
  public Long spd_supplier_id;

  public Supplier getSupplier() {
    return (Supplier)getSession().getById(spd_supplier_id);
  }

  @Column(type = Double.class, comment = "損値（正値）")
  public GsPrice spd_lose = GsPrice.ZERO;

  @Column(type = Double.class, comment = "得値（正値）")
  public GsPrice spd_profit = GsPrice.ZERO;

  @Column(type = Double.class, comment = "異常値(spd_lose - spd_profit)。正の場合はトータルで損、負の場合はトータルで得であることを示す。")
  public GsPrice spd_difference = GsPrice.ZERO;

  @Column(comment = "処理タイプ ")
  public int spd_proc_type;
  
  public PriceDiffType getProcessType() {
    // The stored int indexes values() directly, so anything outside 0..4 throws
    // ArrayIndexOutOfBoundsException; the default 0 reads as NONE.
    return PriceDiffType.values()[spd_proc_type];
  }
  
  public void setState(PriceDiffType stat) {
    this.spd_proc_type = stat.ordinal();
  }

  @Column(nullable = true, size=0, comment = "備考")
  public String spd_remarks;

  @Column(nullable = true, type = Double.class, comment = "了承額")
  public GsPrice spd_okayed;
  
  @Column(references=SupplierDeduction.class,comment = "この仕入異常値を解消する値引レコードへのポインタ。結びついていない場合はnull",nullable=true)
  public Long spd_deduction_id;
  
  /**
   * この金額差異に結びついた仕入グループの、金額差異のある仕入商品を取得する
   */
  public SupplierBuyingGoods[] getBuyingGoods() {
    // Selects the goods of every group whose sbp_price_diff_id points at this record, skipping
    // zero differences. f_id is concatenated into the SQL, so the record must already be written.
    StringBuilder q = new StringBuilder();
    
    q.append("select GO.f_id from gs_supp_buying_goods GO ");
    q.append("left outer join gs_supp_buying_group GR on GR.f_id=GO.sbg_buying_group_id ");
    q.append("where GR.sbp_price_diff_id=").append(f_id);
    q.append(" and GO.sbg_price_diff != 0");
    q.append(" order by GO.f_id");
    
    SupplierBuyingGoods.BuyingGoodsStore store = (SupplierBuyingGoods.BuyingGoodsStore)getSession().getRelated(SupplierBuyingGoods.class);
    return store.getRecordsBySql((ProgressInfo)null, q.toString());
  }
  
  public void unlinkGroups(Object opSender) {
    // The group updates and the delete share one transaction and are committed only after every
    // write has returned; an exception skips the commit and reaches the rollback.
    Transaction pt = getSession().setSavePoint();
    try {
      // これに所属しているグループのリンクを解除する
      BuyingGroup.BuyingGroupStore store = (BuyingGroup.BuyingGroupStore)getSession().getRelated(BuyingGroup.class);
      BuyingGroup[] groups = store.getWhere(null, "sbp_price_diff_id="+f_id);
      for (BuyingGroup group: groups) {
        // A null link makes the group selectable again by generateDiffs, which only picks groups
        // with sbp_price_diff_id null.
        group.sbp_price_diff_id = null;
        group.write(opSender);
      }
      // これを削除する
      delete(opSender);
      pt.commit();
    } finally {
      pt.rollback();
    }
  }


  public static class SupplierPriceDiffStore extends Store<SupplierPriceDiffTable> {

    public SupplierPriceDiffStore(Session session, TableMapping m) {
      super(session, m);
    }
    
    /**
     * 仕入異常値を生成する
     * @param pm  プログレス
     * @param lastDate 適用最終日
     * @param supplier 仕入先
     * @param trace トレース
     * @param dontCountPlus 損値の無いものを無視とする
     */
    public SupplierPriceDiffTable[] generateDiffs(ProgressInfo pm, EDate lastDate, Supplier supplier, Trace trace, boolean dontCountPlus) {
      // All new records, totals and group links are committed together; an exception skips the
      // commit and reaches the rollback in finally.
      Transaction pt = session.setSavePoint();
      try {
        Session.Where w = new Session.Where();
        
        // 対象日以前
        w.andWhere("sbp_delivery_date <= ?");
        
        // まだ異常レコードに接続されていない
        w.andWhere("sbp_price_diff_id is null");
        
        // 仕入先指定
        if (supplier != null) {
          // Without a supplier, groups of all suppliers are scanned.
          w.andWhere("sbp_supplier_id="+supplier.f_id);
        }
        
        BuyingGroup.BuyingGroupStore gStore = (BuyingGroup.BuyingGroupStore)session.getRelated(BuyingGroup.class);
        Long[] ids = session.queryArray(Long.class, "select f_id from gs_supp_buying_group"+w, lastDate);
        // pm is dereferenced here, so callers must pass a progress object.
        ProgressInfo ppl = pm.addChild("仕入伝票調査", ids.length);
        
        // 仕入先レコードのマップ
        Map<Long,SupplierPriceDiffTable> supMap = new HashMap<>();
        
        // 対象仕入グループ
        for (Long id: ids) {
          BuyingGroup group = (BuyingGroup)session.getById(id);
          
          ppl.inc();

          assert (group.sbp_delivery_date.compareTo(lastDate) <= 0);
          assert(group.sbp_price_diff_id == null);
          
          // 金額差異のある商品のみの配列を作成する
          List<SupplierBuyingGoods> diffGoodsList = new ArrayList<>();
          for (SupplierBuyingGoods goods: group.getBuyingGoods()) {
            // Goods without a difference never contribute to a record.
            if (goods.sbg_price_diff.isZero()) continue;
            // 発注商品があり、その調整額が無く、仕入単価が設定されている場合は対象外
            if (goods.sbg_order_goods_id != null) {
              SuppOrderGoods og = goods.getOrderGoods();
              if (og.sog_adjust_price.isZero() && goods.sbg_unit_price.isNonZero()) continue;
            } 
            diffGoodsList.add(goods);
          }
          
          // 対象商品がないなら次へ
          if (diffGoodsList.size() == 0) continue;
          
          // 仕入先のレコードが存在しないなら、生成する
          SupplierPriceDiffTable sup = supMap.get(group.sbp_supplier_id);
          if (sup == null) {
            // Written at once so it has an f_id for the group link below. supMap lives only for
            // this call, so a later run creates a new record for the same supplier.
            sup = newRecord();
            sup.spd_trace_id = trace.f_id;
            sup.spd_supplier_id = group.sbp_supplier_id;
            sup.write(null);
            supMap.put(group.sbp_supplier_id, sup);
          }
          
          // 対象商品毎に差額を集計する
          for (SupplierBuyingGoods goods: diffGoodsList) {
            // Difference times quantity: diff 5 and qty 3 give 15, added to spd_lose; diff -2 and
            // qty 4 give -8, so spd_profit grows by 8. spd_difference then holds 7, which is loss
            // minus profit.
            GsPrice value = goods.sbg_price_diff.multiplyBy(goods.sbg_quantity);
            if (value.isNotNegative()) {
              sup.spd_lose = sup.spd_lose.add(value);
            } else {
              sup.spd_profit = sup.spd_profit.subtract(value);
            }
            sup.spd_difference = sup.spd_difference.add(value);
          }
          
          // 仕入伝票と金額差異のデータをリンクさせる
          group.sbp_price_diff_id = sup.f_id;
          group.write(null); 
        }
        
        // 不要なレコードは無視としてデータを更新
        SupplierPriceDiffTable[] result = supMap.values().toArray(new SupplierPriceDiffTable[0]);
        for (SupplierPriceDiffTable rec: result) {
          
          // With dontCountPlus, a record with no loss at all becomes IGNORE. Otherwise only a
          // net-negative record does. All others keep ordinal 0, NONE.
          if (dontCountPlus) {
            if (rec.spd_lose.isZero()) {
              rec.setState(PriceDiffType.IGNORE);
            }
          } else {
            if (rec.spd_difference.isNegative()) {
              rec.setState(PriceDiffType.IGNORE);
            }
          }
          
          // A second write persists the totals and state gathered after the first write.
          rec.write(null);
        }
        
        ppl.done();
        pt.commit();
        return result;
      } finally {
        pt.rollback();
      }
    }
    
    
    /**
     * 仕入先毎異常一覧
     */
    public SupplierPriceDiffTable[] findBySupplier(Supplier supplier, boolean undoneOnly) {
      // A null supplier passes a null id, which drops the supplier condition and lists every
      // supplier.
      return findBySupplierId(supplier != null ? supplier.f_id : null, undoneOnly);
    }
     
    /**
     * 仕入先毎異常一覧
     */
    public SupplierPriceDiffTable[] findBySupplierId(Long supplierId, boolean undoneOnly) {
      Session.Where w = new Session.Where();
      
      // The id is concatenated, not bound.
      if (supplierId != null) w.andWhere("spd_supplier_id="+supplierId);
      if (undoneOnly) w.andWhere("spd_proc_type="+PriceDiffType.NONE.ordinal());
      
      StringBuilder b = new StringBuilder();
      b.append("select f_id from gs_supp_price_diff ");
      b.append(w).append(" order by f_id");
      return getRecordsBySql((ProgressInfo)null, b.toString());
    }
  }
  
}
