/*
 * Maps one line of a supplier purchase slip to a record. Its accessors resolve the record's
 * foreign keys through the session, derive the line amount and the quantity still to be received,
 * and work out how far invoice (debt) lines cover it. recalcStatus stores that coverage, writes
 * the record and can then pass the recalculation up to the owning buying group. The nested store
 * builds SQL that joins these lines to the buying group table, and sometimes to the trace table.
 * With it the store finds outstanding lines, lines of an order or group, per-goods totals over a
 * date span, last buying dates and the most recent lines of a goods.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.supplier.debt.DebtGoods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 仕入れ商品レコード。すなわち仕入れ伝票上の明細データ
 */
@Table2(name="gs_supp_buying_goods", store=SupplierBuyingGoods.BuyingGoodsStore.class, alias="sbg")
public class SupplierBuyingGoods extends Record {

  /**
   * Every use of this logger is a trace call guarded by isTraceEnabled, so string building is
   * skipped when tracing is off.
   */
  private final static Logger log = LoggerFactory.getLogger(SupplierBuyingGoods.class);

  /** 仕入れ伝票グループＩＤ */
  @Column(ref=BuyingGroup.class, comment="仕入伝票グループＩＤ")
  public Long sbg_buying_group_id;

  /** 納品商品ID */
  @Column(ref=Goods.class, comment="納品商品ID")
  public Long sbg_goods_id;

  /** 数量 */
  @Column(comment="数量", type=Double.class)
  public GsQuantity sbg_quantity = GsQuantity.ZERO;

  /** 単品価格 */
  @Column(comment="単品価格", type=Double.class)
  public GsPrice sbg_unit_price = GsPrice.ZERO;
  
  /** 仕入単価異常値。損の場合は正値、得の場合は負値 */
  @Column(comment="仕入単価異常値。損の場合は正値、得の場合は負値", type=Double.class)
  public GsPrice sbg_price_diff = GsPrice.ZERO;
  
  /** ソートオーダ */
  @Column(comment="ソートオーダ")
  public int sbg_sort_order;

  /** 発注のある場合、その商品発注レコード */
  @Column(ref=SuppOrderGoods.class, nullable=true, comment="発注のある場合、その商品発注レコード")
  public Long sbg_order_goods_id;

  /** 入荷済数量。返品時は発送・ロス済み数量 */
  @Column(comment="入荷済数量。返品時は発送・ロス済み数量", type=Double.class)
  public GsQuantity sbg_done = GsQuantity.ZERO;
  
  /** 非課税 */
  @Column(comment="非課税")
  public boolean sbg_nontaxable;
  
  /** 追加名称 */
  @Column(ref=GoodsExtra.class, nullable=true, comment="追加名称")
  public Long sbg_goods_extra_id;
  
  /** 現金仕入フラグ */
  @Column(comment="現金仕入フラグ")
  public boolean sbg_cash_purchase;
  
  /** 請求書完了状態。
   * このレコードがgs_supp_debt_goodsレコードで満たされている場合はFULL。ただし、
   * 現金仕入でない場合 */
  @Column(comment="請求書完了状態。このレコードがgs_supp_debt_goodsレコードで満たされている場合はFULL。ただし、"
      +"現金仕入でない場合")
  public int sbg_debt_completed;

  /**
   * 商品追加名称を取得
   */
  public GoodsExtra getGoodsExtra() {
    // Looks up the extra-name record by the nullable sbg_goods_extra_id through the current
    // session.
    return getSession().getById(sbg_goods_extra_id);
  }

  /**
   * 商品追加名称のみ
   */
  public String getGoodsExtraName() {
    // A missing extra record yields null, and getDisplayName passes that null on as the extra
    // name.
    GoodsExtra rec = getGoodsExtra();    
    if (rec != null) return rec.goe_name;
    return null;
  }
  
  /**
   * データベース表示用商品名を生成する
   */
  public String getDisplayName() {
    // Builds the display name from the goods record and the optional extra name using the shared
    // Goods helper.
    return Goods.getDisplayName(getGoods(), getGoodsExtraName());   
  }
  
  /**
   * この納品商品の金額を返す
   */
  public GsMoney getAmount() {
    // Multiplies unit price by quantity and then converts with ceilToMoney. For example, a price
    // of 120.5 times a quantity of 3 is 361.5 before that conversion.
    return sbg_unit_price.multiplyBy(sbg_quantity).ceilToMoney();
  }

  /**
   * 残り数量を取得
   */
  public GsQuantity getRemainingQuantity() {
    // Ordered quantity minus the quantity already received (or shipped, for returns). For example,
    // 10 ordered with 4 done leaves 6. findOutstanding selects lines by the same comparison,
    // sbg_quantity > sbg_done.
    return sbg_quantity.subtract(sbg_done);
  }

  /**
   * 商品発注レコード
   */
  public SuppOrderGoods getOrderGoods() {
    // Resolves the optional order line; sbg_order_goods_id is a nullable column.
    return getSession().getById(sbg_order_goods_id);
  }

  /**
   * このレコードの商品を取得する
   */
  public Goods getGoods() {
    return getSession().getById(sbg_goods_id);
  }

  public BuyingGroup getBuyingGroup() {
    return getSession().getById(sbg_buying_group_id);
  }

  /**
   * 仕入先と商品に対応する仕入価格レコードを取得する。
   * ensureがtrueの場合は作成も行う
   */
  public PurchasePrice getSupplierPrice(boolean ensure) {
    // The supplier comes from the owning buying group, so sbg_buying_group_id must resolve to a
    // group here.
    Supplier supplier = getBuyingGroup().getSupplier();
    // The generic store is cast to the purchase price store to reach its supplier-and-goods
    // finders.
    PurchasePrice.PurchasePriceStore supplierPriceFacet = (PurchasePrice.PurchasePriceStore)getSession().getStore(PurchasePrice.class); 
    // With ensure, a missing price record is created by findOrCreate. Otherwise findRecord only
    // searches.
    if (ensure) return supplierPriceFacet.findOrCreate(supplier.f_id, sbg_goods_id);
    return supplierPriceFacet.findRecord(supplier.f_id, sbg_goods_id);    
  }
  
  public CompletionMark getDebtCompleted() {
    // The stored int is used as an index into the enum constants, so a value outside their range
    // throws ArrayIndexOutOfBoundsException.
    return CompletionMark.values()[sbg_debt_completed]; 
  }
  
  public void setDebtCompleted(CompletionMark type) {
    // Only the ordinal is persisted, so reordering CompletionMark constants would change the
    // meaning of existing rows.
    this.sbg_debt_completed = type.ordinal();    
  }
  
  /**
   * 下位部分の状況をもとに、自身の状況を更新。
   * 必要に応じて上の階層にも処理を渡す
   */
  public void recalcStatus(boolean toParent) {
    // With no debt lines at all, the status stays NONE.
    CompletionMark debtCompletedType = CompletionMark.NONE;
    DebtGoods[] debtGoods = getDebtGoods();
    if (log.isTraceEnabled()) log.trace("recalcStatus "+toParent+","+debtGoods.length);
    if (debtGoods.length > 0) {
      // 請求書が少なくともひとつはある。
      // その数量合計を算出。
      GsQuantity quantityTotal = GsQuantity.ZERO;
      for (DebtGoods dg: debtGoods) {
        quantityTotal = quantityTotal.add(dg.sdg_quantity);
      }
      // The assertion runs only when assertions are enabled. Without them a total above
      // sbg_quantity falls through to FULL. For example, with quantity 10, debt lines of 4 and 3
      // sum to 7, giving HALF, while 4 and 6 sum to 10, giving FULL.
      assert(quantityTotal.compareTo(this.sbg_quantity) <= 0);
      if (quantityTotal.compareTo(this.sbg_quantity) < 0) {
        // 中途半端
        debtCompletedType = CompletionMark.HALF;
      } else {
        // この商品を完全に満たす
        debtCompletedType = CompletionMark.FULL;
      }
      // Logs the summed debt quantity against this line's quantity for tracing.
      if (log.isTraceEnabled()) log.trace(" quantity "+quantityTotal+","+this.sbg_quantity);
    } 
    // The chosen status is logged before it is stored and written.
    if (log.isTraceEnabled()) log.trace(" debtCompletedType "+debtCompletedType);

    // 状態をセット
    setDebtCompleted(debtCompletedType);    
    
    // ＤＢを書く
    write(null);
    
    // 上の階層を処理
    if (toParent) {
      // Runs only after this record's new status has been set and written, so the group
      // recalculates with the updated line.
      getBuyingGroup().recalcStatus();
    }
  }

 
  /**
   * このレコードの請求商品レコードを取得する
   */
  public DebtGoods[] getDebtGoods() {
    // The cast exposes the DebtGoods store's finder by buying-goods id. The lookup key is this
    // record's own f_id.
    DebtGoods.DebtGoodsStore debtGoodsStore = (DebtGoods.DebtGoodsStore)getSession().getStore(DebtGoods.class);
    DebtGoods[] result = debtGoodsStore.findByBuyingGoodsId(this.f_id);
    if (log.isTraceEnabled()) log.trace("getDebtGoods"+result.length);
    return result;      
  }
  
  
  public GsPrice getPriceOn(EDate date) {
    throw new InternalError();
  }
  
  /**
   * Store for this table, wired in through the store attribute of the class's table annotation.
   * All its queries run on the inherited session.
   */
  public static class BuyingGoodsStore extends Store<SupplierBuyingGoods> {
  
    public BuyingGoodsStore(Session session, TableMapping table) {
      super(session, table);
    }

    /**
     * 入荷の完了していない仕入れ商品を取得する。返品・都度控除の伝票は除く。
     * supplier_id, goods_id は null 可
     * @param supplier_id 仕入先ID。
     * @param goods_id 商品ID。
     */
    public SupplierBuyingGoods[] findOutstanding(Long supplier_id, Long goods_id) {
      // Conditions are collected here and rendered between the join and the order clause. The sbp_
      // columns belong to the joined buying group table.
      Session.Where where = new Session.Where();
      // 数量が納品済み数量を満たしていない場合
      where.andWhere("sbg_quantity > sbg_done");
      if (supplier_id != null) {
        where.andWhere("sbp_supplier_id="+supplier_id);
      }
      if (goods_id != null) {
        where.andWhere("sbg_goods_id="+goods_id);
      }
      where.andWhere("sbp_buying_type<>"+BuyingGroup.GroupKind.RETURN.ordinal());
      where.andWhere("sbp_buying_type<>"+BuyingGroup.GroupKind.EACH_DEDUCTION.ordinal());
      // Only ids are selected, sorted by f_id. The full records are then loaded by getRecords.
      String sql = "select SBG.f_id from gs_supp_buying_goods SBG " +
          " left outer join gs_supp_buying_group SBP " +
          " on sbg_buying_group_id=SBP.f_id"+where+
          "order by SBG.f_id";
      if (log.isTraceEnabled()) log.trace("sql:"+sql);
      return getRecords(null, session.queryArray(Long.class, sql));
    }

    /**
     * 発注商品IDにより仕入れ商品を取得する
     * @param order_goods_id 発注商品ID
     */
    public SupplierBuyingGoods[] findByOrderGoods(Long order_goods_id) {
      // The query result is re-sorted in memory by sbg_sort_order before returning.
      SupplierBuyingGoods[] recs = getWhere(null, 
          "sbg_order_goods_id="+order_goods_id);
      sortBySortOrder(recs);
      return recs;
    }
    
    protected void sortBySortOrder(SupplierBuyingGoods[] recs) {
      // Sorts ascending by sort order. For example, orders 3, 1, 2 become 1, 2, 3.
      Arrays.sort(recs, new Comparator<SupplierBuyingGoods>() {
        public int compare(SupplierBuyingGoods a, SupplierBuyingGoods b) {
          return a.sbg_sort_order - b.sbg_sort_order;
        }
      });
    }

    /**
     * 仕入れグループにより取得する
     * @param buying_group_id 仕入れグループＩＤ
     */
    public SupplierBuyingGoods[] findByBuyingGroup(Long buying_group_id) {
      SupplierBuyingGoods[] recs = getWhere(null, 
          "sbg_buying_group_id="+buying_group_id);
      sortBySortOrder(recs);
      return recs;
    }
    
    public Set<Long> findGoodsIdsByDeliveryDate(DateSpan dateSpan) {
      ArrayList<Object> params = new ArrayList<Object>();
      // toSqlCondition returns the condition text and appends its bind values to params. Those
      // values are later passed to the query.
      String where = dateSpan.toSqlCondition(params);
      // A set is used because the same goods can appear on many lines; each id is kept once.
      Set<Long> result = new HashSet<Long>();
      QueryResult qr = session.queryResult(
          "select GO.sbg_goods_id from "+
              "gs_supp_buying_goods GO left outer join gs_supp_buying_group GR "+
              "on GO.sbg_buying_group_id=GR.f_id "+
              "where GR.sbp_delivery_date "+where, 
          params.toArray());
      try {
        while(qr.next()) {
          Long id = (Long)qr.getObject(0);
          result.add(id);
        }
        return result;
      } finally {
        // The result is closed in finally, so it is released even if reading a row fails.
        qr.close();
      }
    }
    
    /**
     * 最終仕入れからの経過日数を求める
     * @param dayCount 基準経過日数
     */
    public Map<Long, Integer> getElapsedDays(int dayCount, PurchaseDateType dateType) {
      EDate today = new EDate();
      EDate limitDate = (EDate)today.clone();
      // The limit date is today minus dayCount. For example, with dayCount 30, only dates at least
      // 30 days back are considered.
      limitDate = limitDate.plusDays(-dayCount);
      String sql ="";
      switch (dateType) {
      case DELIVERY_DATE:
        // The correlated subquery reads the line's own group, so each line's date counts only when
        // it is on or before the limit. The outer max then takes the latest such date per goods.
        sql = "select GO.sbg_goods_id,max(GR.sbp_delivery_date)"+
        " from gs_supp_buying_goods GO left outer join gs_supp_buying_group GR"+
        " on GO.sbg_buying_group_id=GR.f_id"+
        " where GR.sbp_delivery_date=("+
        "   select max(GR2.sbp_delivery_date) from gs_supp_buying_group GR2 "+
        "    where GR2.f_id=GO.sbg_buying_group_id and GR2.sbp_delivery_date<=? )"+
        " group by GO.sbg_goods_id";
        break;
      case PROCESS_DATE:
        // Same as the delivery case, but the date is the trace date linked from the group through
        // sbp_trace_id.
        sql = "select GO.sbg_goods_id,max(TR.trc_date)"+
        " from gs_supp_buying_goods GO left outer join gs_supp_buying_group GR"+
        " on GO.sbg_buying_group_id=GR.f_id"+
        " left outer join gs_trace TR on TR.f_id=GR.sbp_trace_id"+
        " where TR.trc_date=("+
        "    select max(TR2.trc_date) from gs_supp_buying_group GR2 "+
        "    left outer join gs_trace TR2 on TR2.f_id=GR2.sbp_trace_id "+
        "    where GR2.f_id=GO.sbg_buying_group_id and TR2.trc_date<=? )"+
        " group by GO.sbg_goods_id";
        break;
      case CHARGED_DATE:
        sql = "select GO.sbg_goods_id,max(GR.sbp_charged_date)"+
        " from gs_supp_buying_goods GO left outer join gs_supp_buying_group GR"+
        " on GO.sbg_buying_group_id=GR.f_id"+
        " where GR.sbp_charged_date=("+
        "   select max(GR2.sbp_charged_date) from gs_supp_buying_group GR2 "+
        "    where GR2.f_id=GO.sbg_buying_group_id and GR2.sbp_charged_date<=? )"+
        " group by GO.sbg_goods_id";
        break;
      default:
        assert false;  // これを使用しないこと
        break;
      }
      // limitDate is bound to the single ? placeholder of whichever query was chosen.
      QueryResult qr = session.queryResult(sql, limitDate);
      Map<Long, Integer> result = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          Long goodsId = (Long)qr.getObject(0);
          EDate date = qr.getDate(1);
          if (log.isTraceEnabled()) log.trace("  "+goodsId+","+date);
          // Days from the found date to today. For example, a last qualifying delivery 45 days ago
          // maps the goods to 45, even if it was bought again inside the last dayCount days.
          result.put(goodsId, date.daysUntil(today));        
        }        
        return result;        
      } finally {qr.close();}
    }
    
    
    public Map<Long, Integer> sumAmountByGoods(
        DateSpan dateSpan,
        IntSpan     priceSpan,
        PurchaseDateType dateType) {
      
      ArrayList<Object> params = new ArrayList<Object>();
      
      // Only the date condition contributes bind values. The price range text from toSqlRange is
      // appended to the SQL directly.
      String datePred  = dateSpan.toSqlCondition(params);
      String pricePred = priceSpan.toSqlRange();
      
      StringBuilder sql = new StringBuilder();
      // The amount per goods is summed in SQL as unit price times quantity. The date filter is
      // appended next, according to dateType.
      sql.append(
        "select GO.sbg_goods_id, sum(GO.sbg_unit_price * GO.sbg_quantity)"+
        " from gs_supp_buying_goods GO left outer join gs_supp_buying_group GR"+
        " on GO.sbg_buying_group_id=GR.f_id");
      switch(dateType) {
      case DELIVERY_DATE:
        sql.append(" where GR.sbp_delivery_date"+datePred);
        break;
      case PROCESS_DATE:
        // Only the process-date case needs the trace join, because that date lives in gs_trace.
        sql.append(
          " left outer join gs_trace TR on TR.f_id=GR.sbp_trace_id"+
          " where TR.trc_date"+datePred);
        break;
      case CHARGED_DATE:
        sql.append(" where GR.sbp_charged_date"+datePred);
        break;
      default:
        assert false;  // これを使用しないこと
        break;
      }
      // The HAVING clause filters on the summed amount, not on individual lines.
      sql.append(" group by GO.sbg_goods_id"+
      " having sum(GO.sbg_unit_price * GO.sbg_quantity)"+pricePred);
      
      QueryResult qr = session.queryResult(sql.toString(),params.toArray());
      Map<Long, Integer> result = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          Long goodsId   = (Long)qr.getObject(0);
          Number price    = (Number)qr.getObject(1);
          // intValue drops any fractional part of the summed amount. For example, 1234.7 becomes
          // 1234.
          result.put(goodsId, price.intValue());
        }
        return result;
      } finally {
        qr.close();
      }
    }

    public Map<Long, Integer> sumQuantityByGoods(
        DateSpan dateSpan,
        IntSpan qtySpan,
        PurchaseDateType dateType) {
      ArrayList<Object> params = new ArrayList<Object>();
      
      // Built the same way as sumAmountByGoods, but sums quantity only. pricePred below holds the
      // quantity range.
      String datePred  = dateSpan.toSqlCondition(params);

      String pricePred = qtySpan.toSqlRange();
      
      StringBuilder sql = new StringBuilder();
      sql.append(
        "select GO.sbg_goods_id, sum(GO.sbg_quantity)"+
        " from gs_supp_buying_goods GO left outer join gs_supp_buying_group GR"+
        " on GO.sbg_buying_group_id=GR.f_id");
      switch(dateType) {
      case DELIVERY_DATE:
        sql.append(" where GR.sbp_delivery_date"+datePred);
        break;
      case PROCESS_DATE:
        sql.append(
          " left outer join gs_trace TR on TR.f_id=GR.sbp_trace_id"+
          " where TR.trc_date"+datePred);
        break;
      case CHARGED_DATE:
        sql.append(" where GR.sbp_charged_date"+datePred);
        break;
      default:
        assert false;  // これを使用しないこと
        break;
      }
      sql.append(" group by GO.sbg_goods_id"+
      " having sum(GO.sbg_quantity)"+pricePred);
      
      QueryResult qr = session.queryResult(sql.toString(),params.toArray());
      Map<Long, Integer> result = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          Long goodsId   = (Long)qr.getObject(0);
          Number quantity    = (Number)qr.getObject(1);
          // Summed quantities are also truncated to int by intValue.
          result.put(goodsId, quantity.intValue());
        }
        return result;
      } finally {
        qr.close();
      }
    }
    
    
    /**
     * 指定された商品セットのそれぞれの最終納品日を取得する
     * @return 商品ＩＤ＝＞納品日マップ
     */
    public Map<Long, EDate> getLastBuyingDates(Set<Long> goodsSet, PurchaseDateType dateType) {
      
      if (log.isTraceEnabled()) log.trace("getlastBuyingDate "+goodsSet.size()+","+dateType);
      // Only the delivery date is handled; the query below always uses sbp_delivery_date.
      assert dateType == PurchaseDateType.DELIVERY_DATE;    

      final Map<Long, EDate> dateMap = new HashMap<Long, EDate>();
      
      // The goods id array is passed as the single parameter for the "[" placeholder in the IN
      // list. The subquery takes the maximum delivery date over all lines of the same goods, so
      // each goods keeps only its latest delivery.
      session.queryAsync(
          null,
          "select GO.sbg_goods_id,GR.sbp_delivery_date from gs_supp_buying_goods GO "+
            "left outer join gs_supp_buying_group GR on GO.sbg_buying_group_id=GR.f_id "+
            "where GO.sbg_goods_id in ([) and "+
            "GR.sbp_delivery_date=( select max(GR2.sbp_delivery_date) "+
            "from gs_supp_buying_goods GO2 "+
            " left outer join gs_supp_buying_group GR2 on GO2.sbg_buying_group_id=GR2.f_id "+
            " where GO2.sbg_goods_id=GO.sbg_goods_id)"
            ,  
          new Object[]{goodsSet.toArray(new Long[0])},
          new QueryResult.RowCallback() {
            public void onRow(QueryResult qr) {
              Long id = (Long)qr.getObject(0);
              EDate date = qr.getDate(1);  
              if (log.isTraceEnabled()) log.trace("  "+id+","+date);
              // Filled from the row callback. Several lines on the same latest date put the same
              // date again, and goods with no lines get no entry.
              dateMap.put(id, date);
            }
          }); 
        
      return dateMap;
    }
    
    
    /**
     * 指定された商品の直近の仕入れ商品レコードを最大count件取得する
     */
    public SupplierBuyingGoods[] findRecentIds(Long goodsId, int count, PurchaseDateType dateType) {
      StringBuilder sql = new StringBuilder();
      // Ordered by date ascending with f_id as the tie-break. The newest rows therefore sit at the
      // end of the fetched list.
      sql.append("select GO.f_id from "+
          "gs_supp_buying_goods GO left outer join gs_supp_buying_group GR "+
          "on GO.sbg_buying_group_id=GR.f_id");
      switch(dateType) {
      case DELIVERY_DATE:
        sql.append(" where GO.sbg_goods_id="+goodsId);
        sql.append(" order by GR.sbp_delivery_date,GO.f_id descending");   
        break;
      case PROCESS_DATE:
        sql.append(
            " left outer join gs_trace T on T.f_id=GR.sbp_trace_id"+
            " where GO.sbg_goods_id="+goodsId+
            " order by T.trc_date,GO.f_id descending");   
        break;
      case CHARGED_DATE:
        sql.append(" where GO.sbg_goods_id="+goodsId);
        sql.append(" order by GR.sbp_charged_date,GO.f_id descending");            
        break;
      default:
        assert false;  // これを使用しないこと
        break;
      }
      QueryResult qr = session.queryResult(sql.toString());
      // Every matching id is fetched; the count limit is applied afterwards in memory.
      final ArrayList<Long> input = new ArrayList<Long>(count);
      try {          
        while(qr.next()) {
          Long id = (Long)qr.getObject(0);
          input.add(id);
        }
      } finally {qr.close();}
      final ArrayList<Long> output = new ArrayList<Long>();
      // count is capped by the number of rows, so a short history returns fewer records.
      count = Math.min(count, input.size());
      int index = input.size()-1;
      // Reads backwards from the end, newest first. For example, with 5 ids and count 3, indices
      // 4, 3 and 2 are taken.
      for (int i = 0; i < count; i++) {
        output.add(input.get(index--));
      }
      // Loads the chosen ids as full records in a single lookup.
      return getRecordsByIds(null, output);
    }
  }
  
}
