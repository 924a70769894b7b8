/*
 * Collects a supplier's unbilled purchase lines and deductions up to a cut-off date, lets a UI
 * check them in whole or in part, and writes the chosen ones as one debt note. The constructor
 * either loads full slots or only counts them into a Summary. Full slots are goods slots
 * grouped under buying-group slots, plus at most one deduction slot per group. Checking methods
 * change slot selections, clear the cached subtotals and dispatch change events through the
 * inherited EventBus; the price getters then recompute lazily from the current selection.
 * write turns the selection into note, goods and deduction records, a pay schedule and
 * updated group statuses inside one transaction.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.supplier.debt.DebtGoods;
import com.cm55.gs.db.supplier.debt.DebtNote;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.Trace;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DebtModel extends EventBus {

  private static final Logger logger = LoggerFactory.getLogger(DebtModel.class);

  // セッション
  Session session;

  /** 仕入先 */
  private Supplier supplier;

  /** 請求書上の日付範囲 */
  private EDate lastDate;

  /** 支払予定日 */
  private EDate payDate;

  /** 伝票番号 */
  private String debtNumber;

  /** 消費税 */
  private GsMoney taxPrice;

  /** 消費税クラス */
  private GsConsumptionTax consumptionTax;

  /** 仕入伝票スロットの配列。ソートされる */
  private GroupSlot[] groupSlots;

  /** 商品スロットの配列。ソートされる */
  private GoodsSlot[] goodsSlots;

  /** 値引スロット配列 */
  private DeductionSlot[] deductionSlots;

  /** 商品小計 */
  private GsMoney goodsPrice;

  /** 非課税小計 */
  private GsMoney nontaxablePrice;

  /** 値引小計 */
  private GsMoney deductionPrice;

  /** 差引計 */
  private GsPrice netPrice;

  /** 合計価格 */
  private GsMoney totalPrice;

  // 商品スロットのソート方法。初期値はnull
  private BuyingGroup.SortType sortType = null;

  /**
   * Set in both load modes; apart from the constructor fields it is the only state that summary
   * mode fills.
   */
  private Summary summary;

  /**
   * Every field the loaders read (session, supplier, lastDate, consumptionTax) is set before
   * loading starts. With summary true only counts are gathered and the slot arrays stay null, so
   * the slot, sort, price and write methods are usable only after a full load.
   */
  public DebtModel(
      ProgressInfo progressRoot, // 進捗情報
      Supplier supplier, // 仕入先
      EDate lastDate, // 請求書上の日付
      EDate payDate, // 支払予定日
      boolean summary
      ) {
    session = supplier.getSession();
    this.supplier = supplier;
    this.lastDate = lastDate;
    this.payDate = payDate;

    consumptionTax = GsConsumptionTax.loadFromSession(session);

    if (!summary) {
      loadFull(progressRoot);
    } else {
      loadSummary(progressRoot);
    }

  }

  private void loadFull(ProgressInfo progressRoot) {
    if (logger.isTraceEnabled()) logger.trace("init");

    // A local progress root lets callers pass null.
    if (progressRoot == null) progressRoot = new ProgressInfo();
    // Five units: two for the id search and record load, and one each for existing debt goods,
    // deductions and slot creation.
    ProgressInfo progArray = progressRoot.addChild(null,5);

    DebtGoods.DebtGoodsStore debtGoodsStore = (DebtGoods.DebtGoodsStore) session.getRelated(DebtGoods.class);

    Map<Long,GroupSlot> groupSlotMap = new HashMap<>();
    Map<Long,GoodsSlot> goodsSlotMap = new HashMap<>();

    // The factory shares groupSlotMap, and groupSlots is later taken from that map's values, so
    // group slots created for goods and for deductions both end up in that array.
    GroupSlotFactory debtGroupEnsurer = new GroupSlotFactory(this, groupSlotMap);

    ProgressInfo idProgress = progArray.addChild("全仕入商品調査", 2);
    // One unit of idProgress covers the id query; the second goes to the child handed to
    // getRecords.
    Long[] ids = findBuyingGoodsIds();
    idProgress.inc();

    SupplierBuyingGoods.BuyingGoodsStore buyingGoodsStore = (SupplierBuyingGoods.BuyingGoodsStore) session.getRelated(SupplierBuyingGoods.class);
    for (SupplierBuyingGoods buyingGoods: buyingGoodsStore.getRecords(idProgress.addChild(null, 1), ids)) {
      // Slots are keyed by the buying goods f_id, and those keys become the id list that the next
      // query is restricted to.
      goodsSlotMap.put(buyingGoods.f_id, new GoodsSlot(
        debtGroupEnsurer.getOrCreateSlot(buyingGoods.sbg_buying_group_id),
        buyingGoods
      ));
    }
    idProgress.done();

    ProgressInfo goodsProgress = progArray.addChild("請求商品レコード数", 1);
    // Existing debt goods ids for the loaded buying goods are handed to DebtGoodsRowHandler
    // together with the store and goodsSlotMap.
    session.queryAsync(goodsProgress,
      "select DE.f_id from gs_supp_debt_goods DE"
        +" left outer join gs_supp_buying_goods BU"
        +" on DE.sdg_buying_goods_id=BU.f_id"
        +" where BU.f_id in ([)"
      ,
      new Object[] {goodsSlotMap.keySet().toArray(new Long[0])},
      new DebtGoodsRowHandler(this, goodsProgress, debtGoodsStore, goodsSlotMap)
     );

    goodsProgress.done();
    // Array order follows the HashMap and carries no meaning until setSortOrder sorts it below.
    goodsSlots = goodsSlotMap.values().toArray(new GoodsSlot[0]);

    ProgressInfo deductionProgress = progArray.addChild("値引データ", 1);

    // 値引きデータを検索する。
    SupplierDeduction.SupplierDeductionStore store = (SupplierDeduction.SupplierDeductionStore) session.getRelated(SupplierDeduction.class);
    Long[] deductionIds = findDeductionIds();
    SupplierDeduction[] deductions = store.getRecords(deductionProgress, deductionIds);
    if (logger.isTraceEnabled()) logger.trace("deductions "+deductions.length);

    deductionSlots = new Converter<SupplierDeduction, DeductionSlot>(DeductionSlot.class) {
      @Override public DeductionSlot convert(SupplierDeduction rec) {
        BuyingGroup group = rec.findPayments();
        if (group == null) return new DeductionSlot(null, rec);
        return new DeductionSlot(debtGroupEnsurer.getOrCreateSlot(group.f_id), rec);
      }
    }.toTypedArray(deductions);

    deductionProgress.done();

    progArray.addChild("伝票スロット作成", goodsSlots.length+deductionSlots.length);

    // Built only after the deduction slots exist, so groups reached only through a deduction are
    // included.
    groupSlots = groupSlotMap.values().toArray(new GroupSlot[0]);

    // 商品スロットを支払日と伝票番号、伝票内序数によってソートする
    setSortOrder(BuyingGroup.SortType.CHARGED_DATE);

    // In full mode the counts are the loaded slot counts rather than separate count queries.
    summary = new Summary(supplier, goodsSlots.length, deductionSlots.length);

    progressRoot.done();

  }

  private void loadSummary(ProgressInfo info) {

    if (info == null) info = new ProgressInfo();

    // Runs the same two id queries as the full load but keeps only their lengths; no records or
    // slots are created.
    summary = new Summary(supplier, findBuyingGoodsIds().length, findDeductionIds().length);

    info.done();

  }

  /**
   * Selects this supplier's buying goods whose group was charged on or before lastDate, that are
   * not cash purchases and whose debt is not fully completed, so partly billed lines come back
   * too. lastDate is the bound parameter; the supplier id and the FULL ordinal are concatenated
   * into the text.
   */
  private Long[] findBuyingGoodsIds() {
    return session.queryArray(Long.class,
      "select SBG.f_id from gs_supp_buying_group SBP"
        +" left outer join gs_supp_buying_goods SBG on sbg_buying_group_id=SBP.f_id"
        +" where sbp_charged_date<=?"
        +" and sbg_cash_purchase=0"
        +"  and sbg_debt_completed<>"+CompletionMark.FULL.ordinal()
        +"  and sbp_supplier_id="+supplier.f_id
        ,
        lastDate
      );
  }

  /**
   * Selects deductions linked through a buying group's sbp_deduction_id to this supplier, charged
   * on or before lastDate and not yet on a debt note; writeDeduction sets sdd_debt_note_id, so a
   * written deduction drops out of later searches.
   */
  private Long[] findDeductionIds() {
    return session.queryArray(Long.class,
      "select SDD.f_id from gs_supp_deduction SDD"
        +" left outer join gs_supp_buying_group SBP on sbp_deduction_id=SDD.f_id"
        +" where sbp_supplier_id="+supplier.f_id
        +" and sbp_charged_date<=? "
        +" and sdd_debt_note_id is null"
      ,
      lastDate
      );
  }

  /**
   * 現在のソート方法を取得する。
   */
  public BuyingGroup.SortType getSortOrder() {
    return sortType;
  }

  /**
   * ソート方法を設定し、各スロット配列を並べ替える。
   */
  public void setSortOrder(BuyingGroup.SortType type) {
    // sortType starts as null, so the first call from loadFull always sorts; passing the current
    // type again skips both the sorting and the SortChanged.
    if (sortType == type) return;
    sortType = type;

    ChainedComparator<BuyingGroup> comparator = BuyingGroup.getComparator(sortType);

    Arrays.sort(groupSlots, new Comparator<GroupSlot>() {
      @Override public int compare(GroupSlot a, GroupSlot b) {
        return comparator.compare(a.getBuyingGroup(), b.getBuyingGroup());
      }
    });

    Arrays.sort(deductionSlots, new Comparator<DeductionSlot>() {
      @Override public int compare(DeductionSlot a, DeductionSlot b) {
        return comparator.compare(a.getBuyingGroup(), b.getBuyingGroup());
      }
    });

    // Goods slots are ordered by their group under the same comparator and then by sbg_sort_order,
    // so the lines of one slip stay together in slip order. With orders 2 and 5, the subtraction
    // gives -3.
    Arrays.sort(goodsSlots, new Comparator<GoodsSlot>() {
      @Override public int compare(GoodsSlot a, GoodsSlot b) {
        BuyingGroup aBuying = a.getBuyingGroup();
        BuyingGroup bBuying = b.getBuyingGroup();
        int r = comparator.compare(aBuying, bBuying);
        if (r != 0) return r;
        return a.getBuyingGoods().sbg_sort_order - b.getBuyingGoods().sbg_sort_order;
      }
    });

    // Dispatched only after all three arrays are sorted, so listeners that reread rows by index
    // see the new order.
    dispatch(new SortChanged());
  }

  /**
   * 仕入商品小計
   */
  public GsMoney getGoodsTotal() {
    calculateGoodsPrices();
    return goodsPrice;
  }

  /**
   * 非課税商品小計
   */
  public GsMoney getTaxFreeTotal() {
    calculateGoodsPrices();
    return nontaxablePrice;
  }


  /**
   * goodsPrice serves as the cache flag for both subtotals: null means stale, and
   * resetCachedPrices clears both together. Each line is the unit price times the selected
   * quantity, passed through ceilToMoney, so unselected lines add zero.
   */
  private void calculateGoodsPrices() {
    if (goodsPrice != null) return;
    goodsPrice = GsMoney.ZERO;
    nontaxablePrice = GsMoney.ZERO;
    for (GoodsSlot slot: goodsSlots) {
      GsMoney linePrice = slot.getBuyingGoods().sbg_unit_price.multiplyBy(slot.getSelectedQuantity()).ceilToMoney();

      switch(slot.getTaxType()) {
      // Return and each-deduction slips count as negative, and the empty default leaves every
      // other kind positive. For example, unit price 100 with 3 selected on a return slip adds
      // -300 to the goods subtotal.
      case RETURN: case EACH_DEDUCTION:
        linePrice = linePrice.negate();
      default:
      }

      goodsPrice = goodsPrice.add(linePrice);

      // 非課税行の場合、非課税にも加算
      if (slot.getBuyingGoods().sbg_nontaxable) {
        // Nontaxable lines stay inside goodsPrice as well; only getTaxableTotal subtracts them
        // again.
        nontaxablePrice = nontaxablePrice.add(linePrice);
      }
    }
  }

  /**
   * 値引小計
   */
  public GsMoney getDeductionTotal() {
    // Cached until resetCachedPrices clears it. Only checked deductions count, and each one is
    // negated, so a single deduction of 50 makes the subtotal -50.
    if (deductionPrice != null) return deductionPrice;
    deductionPrice = GsMoney.ZERO;
    for (DeductionSlot slot: deductionSlots) {
      if (!slot.checked) continue;
      deductionPrice = deductionPrice.add(slot.deduction.sdd_deduction.negate());
    }
    return deductionPrice;
  }

  public GsMoney getTaxableTotal() {
    // Goods plus the negative deduction subtotal minus the nontaxable lines. For example, goods
    // 1000, one checked deduction of 100 and nontaxable 200 give 1000 - 100 - 200 = 700.
    return getGoodsTotal().add(getDeductionTotal()).subtract(getTaxFreeTotal());
  }

  /**
   * 合計請求
   */
  public GsMoney getTotalWithTax() {
    if (totalPrice != null) return totalPrice;
    // Nontaxable lines are already inside the goods subtotal, so they are not added again. For
    // example, goods 1000, deductions -100 and tax 70 give 970.
    totalPrice = getGoodsTotal().add(getDeductionTotal()).add(getTax());
    return totalPrice;
  }

  /**
   * Called after any selection or tax change. With resetTax false, a tax set by setTax is
   * kept while the total is rebuilt from it. With true, the tax is dropped so the next getTax
   * recomputes it from the new selection. Every call dispatches a TotalChanged carrying the
   * flag.
   */
  private void resetCachedPrices(boolean resetTax) {
    goodsPrice = null;
    nontaxablePrice = null;
    deductionPrice = null;
    netPrice = null;
    totalPrice = null;
    if (resetTax) taxPrice = null;
    dispatch(new TotalChanged(resetTax));
  }

  public Supplier getSupplier() {
    return supplier;
  }

  /**
   * 消費税。set可能。
   */
  public GsMoney getTax() {
    if (logger.isTraceEnabled()) logger.trace("getTax "+taxPrice);
    if (taxPrice == null) {
      // Computed only when no value is held. It uses the taxable amount at today's date (new
      // EDate()), not lastDate or payDate, and is then passed through roundToMoney.
      taxPrice = consumptionTax.taxAmount(new EDate(), getTaxableTotal().toPrice()).roundToMoney();
    }
    return taxPrice;
  }

  /**
   * 消費税。set可能。
   * @param value
   */
  public void setTax(GsMoney value) {
    if (logger.isTraceEnabled()) logger.trace("setTax "+value);
    // A manual value overrides the computed tax until the next selection change, which calls
    // resetCachedPrices(true) and discards it.
    taxPrice = value;
    resetCachedPrices(false);
  }

  public EDate getLastChargedDate() {
    return lastDate;
  }

  /** Events are delivered through the given executor, e.g. the UI thread. */
  public void setExecutor(java.util.concurrent.Executor executor) {
    handle(executor::execute);
  }

  public EDate getPaymentDate() {
    return payDate;
  }

  public String getDebtNumber() {
    // Normalized again so that a blank stored value is reported as null.
    return StringUtil.blankToNull(debtNumber);
  }

  public void setDebtNumber(String value) {
    // Stored in normalized form; write writes this field directly.
    debtNumber = StringUtil.blankToNull(value);
  }

  public int getGroupCount() {
    return groupSlots.length;
  }

  /**
   * Row indices follow the current sort order and shift after setSortOrder.
   */
  public GroupSlot getGroupSlot(int row) {
    return groupSlots[row];
  }

  public int getGoodsCount() {
    return goodsSlots.length;
  }

  public GoodsSlot getGoodsSlot(int row) {
    return goodsSlots[row];
  }

  public void setAllGoodsChecked(ProgressInfo progRoot, boolean value) {
    // GoodsChanged is sent only when some slot changed, but cached prices and tax are
    // cleared, with a TotalChanged, on every call.
    if (applyGoodsChecked(progRoot, value)) {
      dispatch(new GoodsChanged());
    }
    resetCachedPrices(true);
  }

  private boolean applyGoodsChecked(ProgressInfo progRoot, boolean value) {

    if (progRoot == null) progRoot = new ProgressInfo();

    // スロットの数だけ処理カウンタを追加する
    ProgressInfo slotCounter = progRoot.addChild(null, goodsSlots.length);

    boolean changed = false;
    for (GoodsSlot slot: goodsSlots) {
      // The non-short-circuit |= makes sure every slot is set, even after the first change is
      // found.
      changed |= slot.setSelected(value);
      slotCounter.inc();
    }

    progRoot.done();

    return changed;

  }

  public void markGoods(ProgressInfo progRoot, int[] indices, boolean value) {
    if (applyGoodsCheckedAt(progRoot, indices, value)) {
      dispatch(new GoodsChanged());
    }
    resetCachedPrices(true);
  }

  private boolean applyGoodsCheckedAt(ProgressInfo progRoot, int[] indices, boolean value) {

    if (progRoot == null) progRoot = new ProgressInfo();

    ProgressInfo slotCounter = progRoot.addChild(null, indices.length);

    boolean changed = false;
    for (int index: indices) {
      // Indices are positions in the current goodsSlots order, as returned by getGoodsSlot; an
      // index out of range throws ArrayIndexOutOfBoundsException.
      changed |= goodsSlots[index].setSelected(value);
      slotCounter.inc();
    }

    progRoot.done();

    return changed;
  }


  public void setDeductionMarks(ProgressInfo progRoot, boolean value) {
    if (applyDeductionsChecked(progRoot, value)) {
      dispatch(new DeductionChanged());
    }
    resetCachedPrices(true);
  }

  private boolean applyDeductionsChecked(ProgressInfo progRoot, boolean value) {

    // No per-slot counter is added here; the progress node is simply closed.
    if (progRoot == null) progRoot = new ProgressInfo();

    boolean changed = false;
    for (DeductionSlot slot: deductionSlots) {
      if (slot.checked != value) {
        slot.checked = value;
        changed = true;
      }
    }

    progRoot.done();

    return changed;

  }

  /**
   * すべてを一括にチェック or アンチェックする。
   */
  public void selectAll(ProgressInfo progRoot, boolean value) {
    if (progRoot == null) progRoot = new ProgressInfo();
    // Two equal children, one for goods and one for deductions; each kind dispatches its own event
    // only when it changed.
    ProgressInfo progArray = progRoot.addChild(null,2);

    if (applyGoodsChecked(progArray.addChild("仕入商品", 1), value)) dispatch(new GoodsChanged());

    if (applyDeductionsChecked(progArray.addChild("値引", 1), value)) dispatch(new DeductionChanged());

    progRoot.done();

    // Prices and tax are reset once, after both kinds have been applied.
    resetCachedPrices(true);
  }

  public int getDeductionCount() {
    return deductionSlots.length;
  }

  public DeductionSlot getDeductionSlot(int row) {
    return deductionSlots[row];
  }

  public DebtNote write(ProgressInfo progRoot, Trace trace) {

    // Every write below goes through savept. commit runs only after all records and statuses are
    // written, while rollback in finally runs on every exit, including the early null return and
    // exceptions.
    Transaction savept = session.setSavePoint();

    try {
      if (logger.isTraceEnabled()) logger.trace("write");

      // どれにも値がなかったら、請求レコードが無かったことにする
      boolean something = false;
      // A goods slot counts only when its selected quantity is positive, the same test
      // writeDebtGoods uses.
      for (GoodsSlot slot: goodsSlots) {
        if (slot.hasQuantity()) {
          something = true;
          break;
        }
      }

      for (DeductionSlot slot: deductionSlots) {
        if (slot.checked) {
          something = true;
          break;
        }
      }

      // 請求対象の行がなかった
      if (!something) return null;

      // progRoot is used here without a null check, so unlike the checking methods this one needs
      // a real progress object once there is something to write.
      ProgressInfo progArray = progRoot.addChild(null,4);

      // 請求レコードを作成する
      ProgressInfo noteProgress = progArray.addChild("請求レコード", 1);
      DebtNote.DebtNoteStore noteStore = (DebtNote.DebtNoteStore) session.getRelated(DebtNote.class);
      DebtNote debtNote = noteStore.newRecord();
      debtNote.sdn_trace_id = trace.f_id;
      debtNote.sdn_supplier_id = supplier.f_id;
      debtNote.sdn_debt_number = debtNumber;
      debtNote.sdn_last_date = lastDate;

      // Totals come from the cached getters, so they match what the UI last showed, including any
      // tax set by setTax.
      debtNote.sdn_goods_price = getGoodsTotal();
      debtNote.sdn_discount_price = getDeductionTotal();
      debtNote.sdn_tax_price = getTax();
      debtNote.sdn_total_price = getTotalWithTax();

      // 支払予定を設定する。
      PaySchedule.PayScheduleStore paySchedStore = (PaySchedule.PayScheduleStore) session.getRelated(PaySchedule.class);
      // The pay schedule is created first so that its id can be stored on the note before the note
      // is written.
      debtNote.sdn_pay_schedule_id = paySchedStore.createSchedule(supplier, debtNote.sdn_total_price, payDate).f_id;

      debtNote.write(null);
      noteProgress.done();

      // 対象となる仕入伝票を拾い集める
      Set<BuyingGroup> buyingGroupSet = new HashSet<BuyingGroup>();

      // 請求[商品]レコードを作成する
      ProgressInfo goodsProgress = progArray.addChild("請求商品レコード", goodsSlots.length);
      // sortOrder advances only for slots that were written, so the note's goods rows are numbered
      // 0, 1, 2 without gaps, in the current sort order.
      int sortOrder = 0;
      for (GoodsSlot slot: goodsSlots) {
        if (slot.writeDebtGoods(debtNote, sortOrder)) {
          // The set records each affected buying group once, whether it was reached from goods or
          // from deductions.
          buyingGroupSet.add(slot.groupSlot.buyingGroup);
          sortOrder++;
        }
        goodsProgress.inc();
      }
      goodsProgress.done();

      if (logger.isTraceEnabled()) logger.trace("changing BuyingGoods statuses");

      // 値引きデータの請求書をセットする。
      ProgressInfo deductionProgress = progArray.addChild("値引レコード", deductionSlots.length);
      for (DeductionSlot slot: deductionSlots) {
        if (slot.writeDeduction(debtNote)) {
          buyingGroupSet.add(slot.getBuyingGroup());
        }
        deductionProgress.inc();
      }
      deductionProgress.done();

      ProgressInfo groupProgress = progArray.addChild("仕入商品伝票状態変更", buyingGroupSet.size());
      // 影響のある仕入伝票の状態を変更する
      for (BuyingGroup group: buyingGroupSet) {
        // Statuses are recalculated only after all goods and deduction records exist, so each
        // group sees the whole note.
        group.recalcStatus();
        groupProgress.inc();
      }

      groupProgress.done();

      savept.commit();

      progRoot.done();
      return debtNote;
    } finally {
      savept.rollback();
    }

  }

  /**
   * Wraps one buying goods line with its remaining quantity and current selection; the constructor
   * registers the slot in its group slot's set.
   */
  public class GoodsSlot implements Comparable<GoodsSlot> {

    private GoodsSlot(GroupSlot groupSlot, SupplierBuyingGoods buyingGoods) {
      this.groupSlot = groupSlot;
      groupSlot.slots.add(this);

      this.buyingGoods = buyingGoods;

      // totalQuantity starts at the bought quantity, and addDebtGoods reduces it for every earlier
      // debt line.
      totalQuantity = buyingGoods.sbg_quantity;
    }

    private SupplierBuyingGoods buyingGoods;

    private GroupSlot groupSlot;

    private DebtGoods debtGoods;

    private ArrayList<DebtGoods> debtGoodsList = new ArrayList<>();

    private CompletionMark status = CompletionMark.NONE;

    private GsQuantity totalQuantity = GsQuantity.ZERO;

    private GsQuantity selectedQuantity = GsQuantity.ZERO;

    private void assignDebtGoods(DebtGoods debtGoods) {
      // Holds a single debt goods record and copies its quantity as the selection; the assert
      // allows only one record per slot.
      assert this.debtGoods == null;
      this.debtGoods = debtGoods;
      selectedQuantity = debtGoods.sdg_quantity;
    }

    final void addDebtGoods(DebtGoods debtGoods) {
      debtGoodsList.add(debtGoods);
      // For example, 10 bought and 4 already billed leaves 6 selectable; any earlier billing makes
      // the base status HALF.
      totalQuantity = totalQuantity.subtract(debtGoods.sdg_quantity);
      status = CompletionMark.HALF;
    }

    /**
     * The kind of the owning slip, which calculateGoodsPrices uses to choose the sign of the line.
     */
    public BuyingGroup.GroupKind getTaxType() {
      return getBuyingGroup().getBuyingType();
    }


    public SupplierBuyingGoods getBuyingGoods() {
      return buyingGoods;
    }

    public BuyingGroup getBuyingGroup() {
      return groupSlot.buyingGroup;
    }

    public Goods getGoods() {
      return getBuyingGoods().getGoods();
    }

    @Override public int compareTo(GoodsSlot that) {
      // Natural order is by slip serial and then line order, independent of sortType.
      int r = this.getBuyingGroup().sbp_serial - that.getBuyingGroup().sbp_serial;
      if (r != 0) return r;
      return getBuyingGoods().sbg_sort_order - that.getBuyingGoods().sbg_sort_order;
    }

    public GsQuantity getTotalQuantity() {
      return totalQuantity;
    }

    public GsQuantity getSelectedQuantity() {
      return selectedQuantity;
    }

    public void setSelectedQuantity(GsQuantity value) {
      // The selection may not exceed the remaining quantity. Prices, tax and the group status
      // cache are reset here; GoodsChanged is left to other methods.
      assert totalQuantity.compareTo(value) >= 0;
      groupSlot.groupStatus = null;
      selectedQuantity = value;
      resetCachedPrices(true);
    }

    public CompletionMark getBaseStatus() {
      return status;
    }

    public CompletionMark computeStatus() {
      Goods g = getGoods();

      // With nothing selected, the base status stands (NONE, or HALF after earlier billing). For
      // example, with 6 remaining, selecting 3 gives HALF and selecting 6 gives FULL.
      if (selectedQuantity.isZero()) return status; // データに新規に値が入ることはない。
      if (selectedQuantity.compareTo(totalQuantity) < 0) return CompletionMark.HALF;
      return CompletionMark.FULL;
    }

    private boolean setSelected(boolean value) {

      GsQuantity newValue;
      if (value) {
        // Checking selects the whole remaining quantity, not the bought quantity.
        newValue =  totalQuantity;
      } else {
        newValue = GsQuantity.ZERO;
      }

      // 実際に変化が無かった場合は false を返す。
      if (selectedQuantity.hasSameSignificant(newValue)) return false;

      // Clearing the cached group status makes computeGroupStatus combine again; the caller resets
      // the prices.
      groupSlot.groupStatus = null;
      selectedQuantity = newValue;
      return true;
    }

    public boolean hasQuantity() {
      return selectedQuantity.isPositive();
    }

    private boolean writeDebtGoods(DebtNote debtNote, int sortOrder) {

      // An unselected slot writes nothing and returns false, so the caller does not advance its
      // order counter.
      if (!hasQuantity()) return false;

      // 請求商品レコードを作成する
      DebtGoods.DebtGoodsStore goodsStore = (DebtGoods.DebtGoodsStore) session.getRelated(DebtGoods.class);
      DebtGoods debtGoods = goodsStore.newRecord();
      debtGoods.sdg_debt_note_id = debtNote.f_id;
      debtGoods.sdg_buying_goods_id = buyingGoods.f_id;
      debtGoods.sdg_quantity = selectedQuantity;
      debtGoods.sdg_sort_order = sortOrder ++;
      debtGoods.write(null);

      // 仕入商品の状態を再計算する。
      buyingGoods.recalcStatus(false);
      return true;
    }

  }

  public class GoodsChanged { }

  public class DeductionChanged {

  }

  public class TotalChanged  extends ChangeEvent{
    /**
     * True when the event comes from a reset that also dropped the tax; false after setTax.
     */
    public boolean includesTax;

    private TotalChanged(boolean includesTax) {
      this.includesTax = includesTax;
    }
  }

  public class SortChanged extends ChangeEvent{
  }

  /**
   * Private common base for the tax and sort events.
   */
  private class ChangeEvent { }


  /**
   * 仕入伝票スロット
   */
  public class GroupSlot {

    GroupSlot(BuyingGroup buyingGroup) {
      this.buyingGroup = buyingGroup;
    }
    private BuyingGroup buyingGroup;
    private Set<GoodsSlot> slots = new HashSet<>();
    /**
     * Cached combination of the member statuses; null means it must be recomputed.
     */
    private CompletionMark groupStatus;

    /**
     * At most one per group slot, which the DeductionSlot constructor enforces.
     */
    private DeductionSlot deductionSlot;

    public BuyingGroup getBuyingGroup() {
      return buyingGroup;
    }

    public boolean hasSlots() {
      if (slots.size() > 0) return true;
      return false;
    }

    public CompletionMark computeGroupStatus() {

      if (groupStatus != null) return groupStatus;

      // Each member's computeStatus result is gathered and merged by CompletionMark.combine; the
      // result is kept until a member's selection change clears it.
      groupStatus = CompletionMark.combine(
        new Converter<GoodsSlot, CompletionMark>(CompletionMark.class) {
          @Override public CompletionMark convert(GoodsSlot o) {
            return o.computeStatus();
          }
        }.toTypedArray(slots.toArray(new GoodsSlot[0]))
      );
      return groupStatus;

    }

    /**
     * 仕入伝票スロットに属するすべてのスロットについて、一括でcheckedを設定する。
     * @param value
     * @return 変化があった場合 true
     */
    public boolean setAllSelected(boolean value) {

      // スロットの表示を切替、かつ伝票スロットの状態も変更する。
      boolean changed = false;
      // |= runs setSelected on every member; the event and the price reset follow only if some
      // member changed.
      for (GoodsSlot slot: slots) changed |= slot.setSelected(value);

      // 状態の変化があった場合
      if (changed) {
        dispatch(new GoodsChanged());
        resetCachedPrices(true);
      }
      return changed;
    }

    // ---------------- 値引伝票 -------------------
    public boolean hasDeduction() {
      if (deductionSlot != null) return true;
      return false;
    }

    /**
     * 請求書に値引伝票が同梱されているかどうかの状態を確認する。
     * * 値引伝票がないなら「対象外」 = NA
     * * 含む = FULL
     * * 含まない = NONE
     */
    public CompletionMark getDeductionStatus() {
      if (deductionSlot == null) return CompletionMark.NA;
      return deductionSlot.checked
        ? CompletionMark.FULL
        : CompletionMark.NONE;
    }

    public boolean setDeductionChecked(boolean value) {
      if (deductionSlot == null) return false;

      // Calls applyChecked rather than setDeducted, so the event and the reset below happen only
      // once, here.
      boolean changed = deductionSlot.applyChecked(value);

      // 状態の変化があった場合
      if (changed) {
        dispatch(new DeductionChanged());
        resetCachedPrices(true);
      }
      return changed;

    }

  }

  /**
   * Links one deduction to the group slot it belongs to; checked decides whether the deduction
   * goes on the note.
   */
  public class DeductionSlot {

    public final GroupSlot groupSlot;

    public final SupplierDeduction deduction;

    private boolean checked;

    public DeductionSlot(GroupSlot groupSlot, SupplierDeduction deduction) {
      assert groupSlot != null;
      this.groupSlot = groupSlot;
      // 仕入伝票スロットには値引スロットを一つしか割り当てられない。
      if (groupSlot.deductionSlot != null) throw new IllegalStateException();
      // Registering here is what lets hasDeduction and getDeductionStatus of the group slot see
      // this deduction.
      groupSlot.deductionSlot = this;
      this.deduction = deduction;
    }

    public BuyingGroup getBuyingGroup() {
      // Looked up from the deduction record on every call rather than taken from groupSlot.
      return deduction.findPayments();
    }

    public boolean isDeducted() {
      return checked;
    }

    public boolean setDeducted(boolean value) {

      boolean changed = applyChecked(value);

      if (changed) {
        dispatch(new DeductionChanged());
        resetCachedPrices(true);
      }
      return changed;

    }

    private boolean applyChecked(boolean value) {

      if (checked ==value) return false;

      checked = value;
      return true;
    }

    public boolean writeDeduction(DebtNote debtNote) {
      if (!checked) return false;
      // Setting the note id attaches the deduction to the note and removes it from later
      // findDeductionIds results.
      deduction.sdd_debt_note_id = debtNote.f_id;
      deduction.write(null);
      return true;
    }

  }

  /**
   * Counts of billable goods lines and deductions for one supplier, filled in both load modes.
   */
  public static class Summary {

    public final Supplier supplier;
    public final int goodsCount;
    public final int deductionCount;

    private Summary(Supplier supplier, int goodsCount, int deductionCount) {
      this.supplier = supplier;
      this.goodsCount = goodsCount;
      this.deductionCount = deductionCount;
    }

    public boolean isEmpty() {
      // Empty means there is nothing to bill for this supplier up to lastDate.
      if (goodsCount == 0 && deductionCount == 0) return true;
      return false;
    }

    @Override public String toString() {
      // The displayed text uses full-width spaces as separators.
      return supplier.getName()+" 　　商品行数："+goodsCount+"、値引行数："+deductionCount;
    }

  }

  public Summary getSummary() {
    return summary;
  }

}
