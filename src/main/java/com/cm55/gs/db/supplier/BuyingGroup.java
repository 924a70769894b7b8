/*
 * Persists one purchase slip from a supplier and keeps its derived state in step with its line
 * items. Kind, incoming status and billing status are stored as enum ordinals in int columns and
 * read back through values(). The related supplier, order, trace, deduction and line items are
 * looked up through the record's session on each call. apply removes the slip together with its
 * lines inside one transaction and marks the delivery date for recounting. recalcStatus rebuilds
 * both status columns from the lines and the deduction, then writes the row, and static
 * comparators give three sort orders that each end at the serial number.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.db.util.CounterService;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 仕入伝票
 */
@Table2(
  tableName="gs_supp_buying_group",
  entityType=BuyingGroup.BuyingGroupStore.class,
  uniqueKeys = {
    "0:sbp_delivery_number",                    // 納品伝票番号
    "1:sbp_deleted",                            // 削除済み
    "2:sbp_supplier_id",                        // 仕入先ＩＤ
    "3:sbp_charged_date",                       // 自社計上日
    "4:sbp_delivery_date"                       // 納品伝票日付
  },
  sequence="sbp"
)
public class BuyingGroup extends Record {
  
  // Used only for trace output, and each call is guarded by isTraceEnabled so the message strings
  // are not built otherwise.
  private static final Logger log = LoggerFactory.getLogger(BuyingGroup.class);

  /** 伝票種別 */
  public enum GroupKind {

    /** 通常 */
    NORMAL("通常"),

    /** 返品 */
    RETURN("返品"),

    /** 総額値引き */
    TOTAL_DEDUCTION("値引"),
    
    /** ある仕入項目に対する値引き */
    EACH_DEDUCTION("指定値引");

    public final String desc;
    GroupKind(String desc) { this.desc = desc; }
    /**
     * Built in values() order, so descriptions[i] is the label of the constant whose ordinal is i,
     * matching the index stored in sbp_buying_type.
     */
    public static final String[] descriptions = new Converter<GroupKind,String>(String.class) {
      @Override
      public String convert(GroupKind type) { return type.desc; }
    }.toTypedArray(values());
  }

  @Column(comment="トレース", references=Trace.class)
  public Long sbp_trace_id;
  
  // Generated on insert; every sort order uses it as the last key, so two slips compare equal
  // there only when their serials match.
  @Column(comment="シリアル番号。自社仕入伝票No.", autoIncrement=true)
  public int sbp_serial;

  @Column(comment="削除済み")
  public boolean sbp_deleted;
  
  /** 仕入先ＩＤ */
  @Column(references=Supplier.class, comment="仕入先ＩＤ")
  public Long sbp_supplier_id;
  
  /** 発注伝票ＩＤ。ＮＵＬＬの場合もあり */
  @Column(references=OrderGroup.class, comment="発注のある場合、発注伝票ＩＤ", nullable=true)
  public Long sbp_order_group_id;

  /** 仕入先側納品伝票日付 */
  @Column(comment="仕入先側納品伝票日付")
  public EDate sbp_delivery_date;

  /** 仕入先側伝票番号 */
  @Column(size=40, comment="仕入先側納品伝票番号")
  public String sbp_delivery_number;

  /** 仕入区分 */
  @Column(comment="仕入区分")
  public int sbp_buying_type;
  
  // Stored in a Double column although held as GsMoney; sbp_biz_expense holds the part of this
  // total that counts as expense.
  @Column(type=Double.class, comment="税別仕入計。税がある場合は特殊商品として登録")
  public GsMoney sbp_total_price=GsMoney.ZERO;

  @Column(type=Double.class, comment="仕入計のうち経費部分")
  public GsMoney sbp_biz_expense=GsMoney.ZERO;
  
  /** 自社計上日 */
  @Column(comment="自社計上日")
  public EDate sbp_charged_date;
  
  @Column(comment="変更履歴", nullable=true)
  public byte[] sbp_history;
  
  /** メモ */
  @Column(size=0, comment="メモ", nullable=true)
  public String sbp_remarks;
  
  /** 入荷状態 */
  @Column(comment="入荷状態")
  public int sbp_incoming_completed;
  
  /** 仕入単価異常レコード */
  @Column(references=SupplierPriceDiffTable.class, comment="仕入単価異常レコード", nullable=true)
  public Long sbp_price_diff_id;
  
  /** 値引きレコード */
  @Column(references=SupplierDeduction.class, comment="値引レコードID", nullable=true)
  public Long sbp_deduction_id;

  /** 現金仕入か */
  @Column(comment="現金仕入")
  public boolean sbp_cash_purchase;
  
  /** 現金仕入の場合の税額。 */
  @Column(type=Integer.class, comment="現金仕入時の税額")
  public GsMoney sbp_cash_tax=GsMoney.ZERO;
  
  /** 請求状態 */
  @Column(comment="請求状態。ただし現金仕入でないときのみ")
  public int sbp_debt_completed;  
      
  // Reads the stored ordinal back as a kind, so 2 gives TOTAL_DEDUCTION. Reordering the constants
  // would change the meaning of stored rows, and a value outside 0..3 throws
  // ArrayIndexOutOfBoundsException.
  public GroupKind getBuyingType() {
    return GroupKind.values()[sbp_buying_type];
  }
  
  // Stores the kind as its ordinal, the form that getBuyingType expects.
  public void setState(GroupKind type) {
    this.sbp_buying_type = type.ordinal();
  }
  
  /** 仕入か逆仕入か */
  public boolean isReverse() {
    // Every kind except NORMAL counts as reverse: returns and both deduction kinds.
    switch (getBuyingType()) {
    case NORMAL: return false;
    case RETURN:
    case TOTAL_DEDUCTION:
    case EACH_DEDUCTION:
      return true;
    default: assert false; return false;
    }
  }
  
  public SupplierDeduction getDeduction() {
    return getSession().getById(sbp_deduction_id);
  }
  
  public Supplier getSupplier() {
    // Returns null without touching the store when no supplier id is set.
    if (sbp_supplier_id==null) return null;
    Supplier.SupplierStore supplierDao = getSession().getRelated(Supplier.class);
    return supplierDao.getRecord(sbp_supplier_id);
  }
  
  public OrderGroup getOrderGroup() {
    // An order link is optional, so a slip entered without an order yields null here.
    if (sbp_order_group_id==null) return null;
    OrderGroup.OrderGroupStore dao = getSession().getRelated(OrderGroup.class);
    return dao.getRecord(sbp_order_group_id);
  }
  
  public Trace getTrace() {
    Trace.TraceStore traceDao = getSession().getRelated(Trace.class);
    return traceDao.getRecord(sbp_trace_id);
  }
  
  /** 削除する。関連する仕入商品明細も含めて削除する。 */
  @SuppressWarnings("resource")
  public void apply(Object sender) {
    
    // トランザクションを開始する
    Transaction savept = getSession().setSavePoint();
    
    // Line items go first, then the slip; the deduction is read while the slip still exists and is
    // detached from its diffs after the delete. If any step throws, commit is skipped and the
    // finally rollback still runs.
    try {
      
      // 仕入商品明細を削除する
      for (SupplierBuyingGoods buyingGoods:getBuyingGoods()) buyingGoods.delete(sender);
      
      // 値引きを取得してから本人を削除する
      SupplierDeduction deduction = getDeduction();
      
      // 仕入伝票を削除する
      delete(sender);
      
      // 値引を切り離す
      if (deduction!=null) deduction.detachDiffs(sender);
      
      // 納品日を再集計対象としてマークする
      RecountMark.mark(getSession(), sbp_delivery_date);
      
      // コミットする
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /** 伝票に含まれる仕入項目を取得する */
  public SupplierBuyingGoods[] getBuyingGoods() {
    // Queries the store on every call, and recalcStatus and getSalesTotal each call it again
    // rather than keeping the array.
    SupplierBuyingGoods.BuyingGoodsStore dao = getSession().getRelated(SupplierBuyingGoods.class);
    return dao.findByBuyingGroup(f_id);    
  }
  
  // Uses the same ordinal scheme as getBuyingType. The private setters below are called only from
  // recalcStatus, so both columns stay derived values.
  public CompletionMark getDebtCompleted() {
    return CompletionMark.values()[sbp_debt_completed];
  }
  private void setDebtCompleted(CompletionMark type) {
    sbp_debt_completed = type.ordinal();
  }
  
  public CompletionMark getIncomingCompleted() {
    return CompletionMark.values()[sbp_incoming_completed];
  }
  private void setIncomingCompleted(CompletionMark type) {
    sbp_incoming_completed = type.ordinal();
  }
  
  public static class BuyingGroupStore extends Store<BuyingGroup> {
    public BuyingGroupStore(Session session,TableMapping mapping) {
      super(session,mapping);
    }

    /**
     * Returns the next number of a counter keyed by the table name instead of counting rows, so
     * the result is not a row count.
     */
    public int countRows() {
      CounterService counterHandler = InjectorHolder.get(CounterService.class);
      return counterHandler.nextNumber(mapping.getTableName());     
    }
  }
    
  // Rebuilds both status columns and writes the row. Incoming applies when the slip has lines and
  // its kind is not EACH_DEDUCTION: done 0 gives NONE, quantity 10 with done 10 gives FULL, and
  // done 4 of 10 gives HALF. Otherwise the mark is NA. Billing combines every line's debt mark,
  // plus the deduction's mark when one is linked.
  public void recalcStatus() {
    if (log.isTraceEnabled()) log.trace("recalcStatus");
   
    // 入荷計算
    if (getBuyingGoods().length>0&&getBuyingType()!=GroupKind.EACH_DEDUCTION) {
      // One aggregate query returns the row count, total quantity and total done at indexes 0, 1
      // and 2.
      Number[] numbers = getSession().queryNumbers(
        "select count(*),sum(sbg_quantity),sum(sbg_done) from gs_supp_buying_goods where sbg_buying_group_id="+f_id
      );
      if (log.isTraceEnabled()) log.trace("got incoming "+numbers[0]+","+numbers[1]+","+numbers[2]);
      
      // 何行か商品があるなら
      if (numbers[0].intValue()>0) {
        
        // 対象数量 累計 
        GsQuantity quantityTotal = new GsQuantity(numbers[1]);
        
        // 入荷済数量 累計 
        GsQuantity doneTotal = new GsQuantity(numbers[2]);
        
        // 入荷済数がゼロならNONE
        if (doneTotal.isZero()) setIncomingCompleted(CompletionMark.NONE);
        
        // 数量と入荷数が一致したらFULL
        else if (quantityTotal.hasSameSignificant(doneTotal)) setIncomingCompleted(CompletionMark.FULL);

        // 中間ならば
        else setIncomingCompleted(CompletionMark.HALF);
        
      } else {
        // 商品がなければnone
        setIncomingCompleted(CompletionMark.NONE);
      }
    } else {
      // 商品がないか指定値引ならNA
      setIncomingCompleted(CompletionMark.NA);
    }
    
    // 請求計算
    CompletionMark goodsCompletedType = CompletionMark.combine(
      new Converter<SupplierBuyingGoods, CompletionMark>(CompletionMark.class) {
        @Override
        public CompletionMark convert(SupplierBuyingGoods buyingGoods) {
          if (log.isTraceEnabled()) log.trace("debt "+buyingGoods.getGoods().getFullName()+"="+buyingGoods.getDebtCompleted());
          return buyingGoods.getDebtCompleted();
        }
      }.toTypedArray(
        getBuyingGoods()
      )
    );
    if (log.isTraceEnabled()) log.trace(" ... "+goodsCompletedType);
    
    // 値引きの請求状態
    CompletionMark totalCompletedType;
    if (sbp_deduction_id!=null) {
      // A deduction counts as billed once it carries a debt note id and as unbilled otherwise,
      // before it is combined with the lines' status.
      CompletionMark deductionCompletedType = getDeduction().sdd_debt_note_id!=null?CompletionMark.FULL:CompletionMark.NONE;
      totalCompletedType = CompletionMark.combine(new CompletionMark[] {
        goodsCompletedType,
        deductionCompletedType
      });  
    } else {
      totalCompletedType = goodsCompletedType;
    }
    setDebtCompleted(totalCompletedType);
    // Persists the recalculated columns; without this the new statuses exist only in memory.
    write(null); 
  }
  
  /**
   * この仕入伝票の商品の売価合計を計算する。
   * @param date 単価の決まる日付
   * @return 売価合計
   */
  public GsPrice getSalesTotal(EDate date) {
    if (log.isTraceEnabled()) log.trace("getSalesTotal "+date);
    PriceSlot.PriceSlotDao priceStore = getSession().getRelated(PriceSlot.class);
    GsPrice total = GsPrice.ZERO;
    // Each line adds its selling price on the given date times its quantity, so a price of 100 on
    // 3 units adds 300. With no lines the total stays ZERO.
    for (SupplierBuyingGoods buyingGoods:getBuyingGoods()) {
      Goods goods = buyingGoods.getGoods();
      Price price = priceStore.valueOfKind(goods, PriceKind.Selling, date);
      
      total = total.add(price.getTotal().multiplyBy(buyingGoods.sbg_quantity)); 
    }
    return total;
  }
  
  public static enum SortType {

    DELIVERY_NO("納品No."),
    DELIVERY_DATE("納品日"),
    CHARGED_DATE("計上日");

    public final String desc;
    SortType(String desc) {
      this.desc = desc;
    }
    public static final String[] descriptions = new Converter<SortType,String>(String.class) {
      @Override
      public String convert(SortType type) { return type.desc; }
    }.toTypedArray(values());
  }
  // Appends lower-priority keys after the chosen one: delivery number then serial for the two date
  // sorts, and serial alone for DELIVERY_NO.
  public static ChainedComparator<BuyingGroup> getComparator(SortType sortType) {
    
    ChainedComparator<BuyingGroup> serialComparator = BuyingGroup.serialComparator();
    ChainedComparator<BuyingGroup> deliveryNoComparator = BuyingGroup.deliveryNoComparator();
    ChainedComparator<BuyingGroup> deliveryDateComparator = BuyingGroup.deliveryDateComparator();
    ChainedComparator<BuyingGroup> chargedDateComparator = BuyingGroup.chargedDateComparator();
    
    ChainedComparator<BuyingGroup> comparator;
    switch(sortType) {
    case DELIVERY_NO: comparator = deliveryNoComparator.append(serialComparator); break;
    case DELIVERY_DATE: comparator =  deliveryDateComparator.append(deliveryNoComparator).append(serialComparator); break;
    case CHARGED_DATE: comparator = chargedDateComparator.append(deliveryNoComparator).append(serialComparator); break;
    default: comparator = null; assert false; break;
    }
    return comparator;
  }
  
  public static ChainedComparator<BuyingGroup> serialComparator() {
    return new ChainedComparator<BuyingGroup>() {
      @Override
      protected int doCompare(BuyingGroup a, BuyingGroup b) {
        return a.sbp_serial-b.sbp_serial;
      }      
    };
  }
  public static ChainedComparator<BuyingGroup> deliveryNoComparator() {
    return new ChainedComparator<BuyingGroup>() {
      @Override
      protected int doCompare(BuyingGroup a, BuyingGroup b) {
        // Numbers are parsed as Long so "9" sorts before "12", which plain string order would
        // reverse. A value that fails to parse, null included, counts as non-numeric and sorts
        // before any numeric one, so "A1" comes before "5". Two non-numeric values fall back to
        // string order, with null compared as "null".
        Long aNo=null, bNo=null;
        try { aNo = Long.parseLong(a.sbp_delivery_number); } catch(Exception ignored){}
        try { bNo = Long.parseLong(b.sbp_delivery_number); } catch(Exception ignored){}        
        if (aNo!=null&&bNo!=null) return (int)Math.signum(aNo-bNo);
        if (aNo==null&&bNo!=null) return -1;
        if (bNo==null&&aNo!=null) return 1;
        // 両方とも数値でなければ文字列として比較する
        return String.valueOf(a.sbp_delivery_number).compareTo(String.valueOf(b.sbp_delivery_number));
      }
    };
  }
  public static ChainedComparator<BuyingGroup> deliveryDateComparator() {
    return new ChainedComparator<BuyingGroup>() {
      @Override
      protected int doCompare(BuyingGroup a, BuyingGroup b) {
        // Compares the dates directly, so both slips are expected to have the date set.
        return a.sbp_delivery_date.compareTo(b.sbp_delivery_date);
      }      
    };
  }  
  public static ChainedComparator<BuyingGroup> chargedDateComparator() {
    return new ChainedComparator<BuyingGroup>() {
      @Override
      protected int doCompare(BuyingGroup a, BuyingGroup b) {
        return a.sbp_charged_date.compareTo(b.sbp_charged_date);
      }      
    };
  }
}
