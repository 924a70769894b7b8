/*
 * Holds one supplier buying group (仕入グループ) while it is being edited, along with its rows of buying
 * goods, and writes the group back to the session. Nested subclasses set up the state in their
 * constructors: a new group, a group built from an order group, or an existing group loaded again.
 * The order-based subclasses build a map of order slots first, so each row's quantity can be
 * checked against what the order has left. The screen edits rows by index through the row methods,
 * then calls writeBuyingGroup. That call saves the group, its deduction and its rows in a fixed
 * order, then marks delivery dates for recounting. The last delivery number and charged date are
 * kept in static fields, so each new group is prefilled from the previous save for the same
 * supplier.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 仕入処理
 */
public abstract class AbstractBuyingGroup extends EventBus {
  private static final Logger logger = LoggerFactory.getLogger(AbstractBuyingGroup.class);

  /**
   * Prefix for the refusal messages from getDeleteError, getUpdateError and getModifyError, used
   * when any part of a row already has a debt completion mark.
   */
  private static final String billedNotice = "一部またはすべてが被請求済みです。";

  protected Session session;
  protected Supplier supplier;
  protected OrderGroup orderGroup;
  /**
   * Keyed by order-goods id; null unless initOrderSlots ran, so every reader checks for null
   * first.
   */
  protected Map<Long, OrderSlot> orderSlots;
  /**
   * Order slots that can be bought again through buyOrderSlot; initOrderSlots leaves it empty, and
   * it only fills when deleteRow gives back a row linked to an order.
   */
  protected Set<OrderSlot> pendingOrderSlots;
  protected GsConsumptionTax consumptionTax;
  protected BuyingGroup buyingGroup;
  protected ArrayList<BuyingGoodsSlot> buyingGoodsSlots;
  /**
   * Delivery date as loaded, set only by ExistingBuyingGroup, so writeBuyingGroup can mark both
   * the old and the new date for recount when the date changes.
   */
  protected EDate deliveryDate;
  /**
   * Created lazily by getDeductionHelper; writeBuyingGroup only saves a deduction when this is
   * non-null, so the screen must have asked for it first.
   */
  protected DeductionEditor deductionHelper;

  public AbstractBuyingGroup(Session session) {
    this.session = session;
    this.consumptionTax = GsConsumptionTax.loadFromSession(session);
  }

  /** 仕入先を取得します */
  public Supplier getSupplier() {
    return supplier;
  }

  /** 仕入グループを取得します */
  public BuyingGroup getBuyingGroup() {
    return buyingGroup;
  }

  /** グループタイプを取得させます */
  public BuyingGroup.GroupKind getType() {
    return getBuyingGroup().getBuyingType();
  }

  /** 値引き用スロットを取得します。無い場合はnullです */
  public DeductionEditor getDeductionHelper() {
    // Only NORMAL and TOTAL_DEDUCTION groups carry a group-level deduction; RETURN and
    // EACH_DEDUCTION always get null and never create an editor.
    switch (buyingGroup.getBuyingType()) {
      case NORMAL, TOTAL_DEDUCTION -> {}
      case RETURN, EACH_DEDUCTION -> {
        return null;
      }
      default -> {assert(false);}
    };

    if (deductionHelper != null) return deductionHelper;
    deductionHelper = new DeductionEditor(getSupplier(), buyingGroup.getDeduction());
    // The handler is registered by its method name as a string, so renaming deductionValueChanged
    // below without changing this string would stop the forwarding.
    deductionHelper.addListener(DeductionEditor.ValueChangeEvent.class, this, "deductionValueChanged");
    return deductionHelper;
  }

  @EventHandler
  public void deductionValueChanged() {
    // Passes the editor's value change on to listeners of this bus, so the screen can redraw
    // totals without listening to the editor itself.
    dispatch(new DeductionChangedEvent());
  }

  public class DeductionChangedEvent {

  }

  /** 商品ごとの発注スロットを検索します */
  public OrderSlot[] findSlotsByGoods(Long goodsId) {
    // Returns an empty array for groups not based on an order, where the pending set was never
    // created.
    if (pendingOrderSlots == null) return new OrderSlot[0];
    ArrayList<OrderSlot> list = new ArrayList<>();
    for (OrderSlot slot: pendingOrderSlots) {
      if (slot.orderGoods.getGoods().f_id.equals(goodsId)) {
        list.add(slot);
      }
    }
    return list.toArray(new OrderSlot[0]);
  }

  /** 新規の仕入商品を追加します */
  public void addBuyingGoods(Goods goods, GsQuantity quantity, GsPrice unitPrice, String extraName) {
    // A non-null extraName makes a new GoodsExtra record for this goods; it is written only when
    // the row is written, through BuyingGoodsSlot.write.
    GoodsExtra goodsExtra = null;
    if (extraName != null) {
      var geDao = session.getRelated(GoodsExtra.class);
      goodsExtra = geDao.newRecord();
      goodsExtra.goe_name = extraName;
      goodsExtra.goe_goods_id = goods.f_id;
    }

    // 仕入商品レコードを作成
    var sbgDao = session.getRelated(SupplierBuyingGoods.class);
    SupplierBuyingGoods buyingGoods = sbgDao.newRecord();

    buyingGoods.sbg_buying_group_id = buyingGroup.f_id;
    buyingGoods.sbg_goods_id = goods.f_id;
    buyingGoods.sbg_nontaxable = goods.gds_nontaxable;
    buyingGoods.sbg_quantity = quantity;
    if (goodsExtra != null) buyingGoods.sbg_goods_extra_id = goodsExtra.f_id;

    // ユーザから単価が指定されている場合
    if (unitPrice != null && unitPrice.isNonZero()) {
      buyingGoods.sbg_unit_price = unitPrice;
      // ユーザから単価が指定されていない場合...商品マスタから求める
    } else {
      PurchasePrice.PurchasePriceStore pDao = session.getRelated(PurchasePrice.class);

      // 仕入日を算出する。デフォルトでは仕入グループの納品日
      EDate date = buyingGroup.sbp_delivery_date;

      // しかし発注に基づく仕入である場合……発注日が仕入日
      if (orderGroup != null) {
        date = orderGroup.getSuppOrder().getTrace().trc_date;
      }
      // 商品単価
      buyingGoods.sbg_unit_price = pDao.getPrice(supplier.f_id, date, goods.f_id);
      // A zero purchase price means none was found for this supplier and date, so the goods'
      // standard purchase price in effect on that date is used instead.
      if (buyingGoods.sbg_unit_price.isZero()) {
        PriceSlot.PriceSlotDao psDao = session.getRelated(PriceSlot.class);
        buyingGoods.sbg_unit_price = psDao.valueOfKind(buyingGoods.getGoods(), PriceKind.StdPurchase, date).getBody();
      }
    }
    // 情報セットを保存
    buyingGoodsSlots.add(new BuyingGoodsSlot(buyingGoods, goodsExtra));
  }

  /** 仕入商品を注文済みからコピーします */
  public void buyOrderSlot(OrderSlot orderSlot) {
    // Precondition: the slot must still be pending; it is removed at the end, so the same order
    // line cannot be bought twice until deleteRow returns it.
    assert (pendingOrderSlots.contains(orderSlot));

    var sbgDao = session.getRelated(SupplierBuyingGoods.class);
    SupplierBuyingGoods buyingGoods = sbgDao.newRecord();

    buyingGoods.sbg_order_goods_id = orderSlot.orderGoods.f_id;
    buyingGoods.sbg_buying_group_id = buyingGroup.f_id;
    buyingGoods.sbg_goods_id = orderSlot.orderGoods.getGoods().f_id;
    buyingGoods.sbg_nontaxable = orderSlot.orderGoods.sog_nontaxable;
    buyingGoods.sbg_goods_extra_id = orderSlot.orderGoods.sog_goods_extra_id;
    // The unit price is taken from sog_adjust_price here, as OrderBuyingGroup does for its first
    // rows.
    buyingGoods.sbg_unit_price = orderSlot.orderGoods.sog_adjust_price;
    // The whole remaining quantity is offered, e.g. ordered 10 with 4 bought in other groups gives
    // 6.
    buyingGoods.sbg_quantity = orderSlot.getRemainingQuantity();
    buyingGoodsSlots.add(new BuyingGoodsSlot(buyingGoods));
    pendingOrderSlots.remove(orderSlot);
  }

  /** 削除・入力できるかどうか */
  public String getDeleteError(int row) {
    var buyingGoods = getBuyingGoods(row);
    // A row with any debt completion mark (partly or fully billed) is refused first; a positive
    // done quantity means goods have already arrived for it.
    if (buyingGoods.getDebtCompleted() != CompletionMark.NONE) return billedNotice + "削除できません";
    if (buyingGroup != null) {
      if (buyingGoods.sbg_done.isPositive()) return "既に入荷済みです。削除できません";
    }
    return null;
  }

  /** 該当仕入商品を削除します */
  public void deleteRow(int row) {
    // Callers must check getDeleteError before this; the assertions only catch a missed check
    // while assertions are enabled.
    assert (getDeleteError(row) == null);

    // 仕入商品スロットセットを削除する
    var buyingGoodsSlot = buyingGoodsSlots.remove(row);
    SupplierBuyingGoods buyingGoods = buyingGoodsSlot.buyingGoods;

    // 既に請求済みのものがある場合には削除できない
    assert (buyingGoods.getDebtCompleted() == CompletionMark.NONE);

    // 注文商品との関連がある場合には、注文商品マップに戻しておく
    if (buyingGoods.sbg_order_goods_id != null) {
      // A row linked to an order returns its order slot to the pending set, so buyOrderSlot can
      // add it back later.
      var orderSlot = orderSlots.get(buyingGoods.sbg_order_goods_id);
      assert (!pendingOrderSlots.contains(orderSlot));
      pendingOrderSlots.add(orderSlot);
    }
    // 仕入商品スロットを削除する（ただし、tempの場合にはDBには書き込まれていない・・）
    buyingGoodsSlot.delete();
  }

  /** セルの更新可能性を得る */
  public String getUpdateError(int row) {
    SupplierBuyingGoods buyingGoods = getBuyingGoods(row);
    if (buyingGoods.getDebtCompleted() != CompletionMark.NONE) return billedNotice + "変更できません";
    return null;
  }

  /** 変更できなければそのメッセージ・変更可能ならnullを返します */
  public String getModifyError(int row) {
    SupplierBuyingGoods buyingGoods = getBuyingGoods(row);
    if (buyingGoods.getDebtCompleted() != CompletionMark.NONE) return billedNotice + "変更できません";
    return null;
  }

  /** 仕入数量を変更します */
  public String setQuantity(int row, GsQuantity quantity) {
    // Precondition: getModifyError(row) is null. The returned string is a warning about a
    // corrected value, not a refusal; the quantity is always stored.
    assert (getModifyError(row) == null);

    String warning = null;
    BuyingGoodsSlot goodsSlot = buyingGoodsSlots.get(row);

    // 仕入商品を取得
    var buyingGoods = goodsSlot.buyingGoods;
    assert (buyingGoods.getDebtCompleted() == CompletionMark.NONE);

    // Rows with no order, or groups with no order map, skip the upper limit from the order.
    if (orderSlots != null) {
      // 発注スロットが存在するなら、その発注を取得
      var orderSlot = orderSlots.get(buyingGoods.sbg_order_goods_id);

      // 発注がある場合、発注済のあり残数と比較
      if (orderSlot != null) {
        // 残数を超える場合、警告及び残数にする
        if (quantity.compareTo(orderSlot.getRemainingQuantity()) > 0) {
          warning = "発注数量以上の値を補正しました";
          quantity = orderSlot.getRemainingQuantity();
        }
      }
    }

    // 入荷済みの場合、入荷済数と比較
    if (buyingGoods.sbg_done.isPositive()) {
      // 入荷済未満の場合、警告及び入荷済数
      if (quantity.compareTo(buyingGoods.sbg_done) < 0) {
        warning = "入荷済数量未満の値を補正しました";
        quantity = buyingGoods.sbg_done;
      }
    }
    // 取得した数量で更新
    buyingGoods.sbg_quantity = quantity;
    return warning;
  }

  /** 注文マップを作成します */
  protected void initOrderSlots() {
    if (logger.isTraceEnabled()) {
      logger.trace("createOrderingMap");
    }
    // 発注グループベースでなければ作成しない
    if (orderGroup == null) return;

    // 該当仕入グループから発注されたすべての発注商品スロットを取得
    // 発注グループから発注商品のインスタンスを取得する
    orderSlots = new HashMap<>();

    // Every order line starts at a bought quantity of zero; lines with no matching rows in the
    // query keep that zero.
    for (var orderGoods: orderGroup.getOrderGoodsArray()) {
      OrderSlot slot = new OrderSlot(orderGoods);
      slot.orderGoods = orderGoods;
      slot.buyingQuantity = GsQuantity.ZERO;
      orderSlots.put(orderGoods.f_id, slot);
    }

    // 該当発注商品スロットの各々について、仕入れられた数量を取得する。
    // この仕入れ過去の仕入グループは別
    QueryResult qr = session.queryResult("select OGO.f_id,sum(BGO.sbg_quantity) from gs_supp_order_goods OGO " +
        "left outer join gs_supp_buying_goods BGO on OGO.f_id=BGO.sbg_order_goods_id " +
        "where OGO.sog_order_group_id=" + orderGroup.f_id + " " +
        " and BGO.sbg_buying_group_id<>" + buyingGroup.f_id +
        " group by OGO.f_id");
    try {
      while (qr.next()) {
        // 発注商品ID
        Long orderGoodsId = (Long)qr.getObject(0);
        // 総計
        GsQuantity quantity = new GsQuantity(qr.getNumber(1));
        // スロットを取得・新たな数量を設定
        OrderSlot slot = orderSlots.get(orderGoodsId);
        assert (slot != null);
        slot.buyingQuantity = quantity;

        // 正当性アサーション
        assert (slot.buyingQuantity.compareTo(slot.orderGoods.sog_adjust_qty) <= 0);
      }
    } finally {
      qr.close();
    }

    // 以前入庫済みの入庫を追加する
    var sinDao = (SupplierIncoming.SupplierIncomingFinder)session.getRelated(SupplierIncoming.class);
    // Incomings already received for these order lines but not yet linked to any buying goods;
    // each is attached to its order slot and counts toward getDoneQuantity.
    Long[] ids = session.queryArray(Long.class, "select f_id from gs_supp_incoming where sin_order_goods_id in ([) and sin_buying_goods_id is null", (Object)orderSlots.keySet().toArray(new Long[0]));
    SupplierIncoming[] incomings = sinDao.getRecords((ProgressInfo)null, ids);
    for (var incoming: incomings) {
      orderSlots.get(incoming.sin_order_goods_id).incomings.add(incoming);
    }

    // 以前この仕入グループに取り込んだ入庫を取得する
    ids = session.queryArray(Long.class, 
        "select SIN.f_id from gs_supp_buying_group SBP left outer join gs_supp_buying_goods SBG on SBP.f_id=SBG.sbg_buying_group_id left outer join gs_supp_incoming SIN on SBG.f_id=sin_buying_goods_id where SBP.f_id=" + buyingGroup.f_id + " and SIN.f_id is not null");
    incomings = sinDao.getRecords((ProgressInfo)null, ids);
    for (var incoming: incomings) {
      if (incoming.sin_order_goods_id != null) orderSlots.get(incoming.sin_order_goods_id).incomings.add(incoming);
    }

    // 残りがあるマップをここで記憶しておく・・後で商品追加する時由来
    pendingOrderSlots = new HashSet<>();

  }

  /** 仕入商品数を取得します */
  public int getCount() {
    return buyingGoodsSlots.size();
  }

  /** 該当行の仕入商品スロットを取得します */
  public SupplierBuyingGoods getBuyingGoods(int row) {
    return buyingGoodsSlots.get(row).buyingGoods;
  }

  public BuyingGoodsSlot getSlot(int row) {
    return buyingGoodsSlots.get(row);
  }

  /** スロットの発注を取得します·発注がなければnull·発注マップがなくてもnull */
  public OrderSlot getOrderSlot(int row) {
    if (orderSlots == null) return null;
    // A row without an order has a null sbg_order_goods_id, so the map lookup gives null.
    return orderSlots.get(getBuyingGoods(row).sbg_order_goods_id);
  }

  /** 仕入れグループの合計を計算します */
  public void recalcTotals() {
    // 商品についての合計を再計算する
    BuyingGroup buyingGroup_ = buyingGroup;
    // 請求の商品合計は0
    buyingGroup_.sbp_total_price = GsMoney.ZERO;
    // 請求の作業費合計も0
    buyingGroup_.sbp_biz_expense = GsMoney.ZERO;

    // すべての仕入商品について
    for (BuyingGoodsSlot goodsSlot : buyingGoodsSlots) {
      // 仕入商品を取得する
      SupplierBuyingGoods goods = goodsSlot.buyingGoods;
      // 該当仕入商品の価格を取得
      GsMoney line = goods.sbg_unit_price.multiplyBy(goods.sbg_quantity).ceilToMoney();
      buyingGroup_.sbp_total_price = buyingGroup_.sbp_total_price.add(line);
      // Lines for goods flagged as business expense are also added to sbp_biz_expense, so that
      // amount is a part of sbp_total_price, not separate from it.
      if (goods.getGoods().gds_biz_expense) {
        buyingGroup_.sbp_biz_expense = buyingGroup_.sbp_biz_expense.add(line);
      }
    }
  }

  /** 指定されたグループの売値合計を計算 */
  public GsPrice calcSellingTotal(EDate date) {
    PriceSlot.PriceSlotDao priceStore = session.getRelated(PriceSlot.class);
    GsPrice total = GsPrice.ZERO;

    for (var goodsSlot: buyingGoodsSlots) {
      var buyingGoods = goodsSlot.buyingGoods;
      var goods = buyingGoods.getGoods();

      var price = priceStore.valueOfKind(goods, PriceKind.Selling, date);
      total = total.add(price.getTotal().multiplyBy(buyingGoods.sbg_quantity));
    }
    return total;
  }

  /** 仕入を書き込みます */
  public String writeBuyingGroup(Terminal terminal, Staff staff, Object sender) {
    if (logger.isTraceEnabled()) logger.trace("write");
    // Returns a message on the first failed check and writes nothing; null means the write went
    // ahead.
    switch (buyingGroup.getBuyingType()) {
      case NORMAL -> {
        if (buyingGoodsSlots.size() == 0) return "納品商品がありません";
      }
      case RETURN -> {
        if (buyingGoodsSlots.size() == 0) return "返品商品がありません";
      }
      case TOTAL_DEDUCTION -> {
        // A total deduction group has no rows, and getDeductionHelper must have been called before
        // writing.
        assert (buyingGoodsSlots.size() == 0);
        assert (deductionHelper != null);
        if (deductionHelper.getDeductionAmount().isNotPositive()) return "値引額が指定されていません";
      }
      case EACH_DEDUCTION -> {
        if (buyingGoodsSlots.size() == 0) return "値引き商品がありません";
      }
      default -> {assert(false);}
    };

    if (buyingGroup.sbp_delivery_date == null) return "納品日が指定されていません";
    if (buyingGroup.sbp_delivery_number == null) return "納品書番号が指定されていません";

    if (deductionHelper != null) {
      String error = deductionHelper.getValidationMessage();
      if (error != null) return error;
    }

    // このセットにある履歴を保存する。
    // newはnull
    Trace oldTrace = buyingGroup.getTrace();

    // 今回のトレースを確保し、保存する
    Trace.TraceStore traceStore = session.getRelated(Trace.class);
    Trace trace = traceStore.createTrace(terminal, staff);
    buyingGroup.sbp_trace_id = trace.f_id;

    // 値引きについては、保存前に更新していないので
    // 一旦nullにしておく
    buyingGroup.sbp_deduction_id = null;

    // 仕入れグループの合計を再計算しておく
    recalcTotals();

    // 仕入れグループをいったん保存しておく
    // 値引きがある場合、deductionIdはまだnullである
    buyingGroup.write(sender);
    if (logger.isTraceEnabled()) logger.trace(" buyingGroup written");

    // The deduction is saved after the group, and the group is written a second time only when
    // saveDeduction gives back an id.
    if (deductionHelper != null) {
      // helperが値引きを保存し、保存したIDを取得する
      Long deductionId = deductionHelper.saveDeduction();

      // 値引きIDの保存が必要な場合、それを行う
      if (deductionId != null) {
        buyingGroup.sbp_deduction_id = deductionId;
        buyingGroup.write(sender);
      }
    }

    // 仕入れ商品を保存する
    int sortOrder_ = 0;
    // Rows get their sort order from their current list position, so deletions and additions close
    // up into 0, 1, 2, and so on.
    for (BuyingGoodsSlot goodsSlot : buyingGoodsSlots) {
      goodsSlot.write(sortOrder_++);
    }

    // 仕入れグループのステータスを再計算し保存する
    buyingGroup.recalcStatus();
    if (logger.isTraceEnabled()) logger.trace(" buyingGroup recalcStatus");

    // さきほど取得した履歴を破棄しておく
    if (oldTrace != null) oldTrace.delete(sender);

    // 発注グループのステータスを再計算し保存する
    if (orderGroup != null) {
      orderGroup.recalcStatus();
      if (logger.isTraceEnabled()) logger.trace(" orderGroup recalcStatus");
    }

    // Records the delivery number so the next new group for this supplier is prefilled with the
    // next number.
    rememberDelivery(supplier.f_id, buyingGroup.sbp_delivery_date, buyingGroup.sbp_delivery_number);

    // Kept in a static field: every later new group, for any supplier, starts with this charged
    // date.
    chargedDate = buyingGroup.sbp_charged_date;

    // An unchanged date is marked once; a changed date marks both old and new. New groups have no
    // loaded date, so only the new date is marked.
    if (ObjectUtil.equals(deliveryDate, buyingGroup.sbp_delivery_date)) {
      if (deliveryDate != null) RecountMark.mark(session, deliveryDate);
    } else {
      // 再計算マーク
      if (deliveryDate != null) RecountMark.mark(session, deliveryDate);
      if (buyingGroup.sbp_delivery_date != null) RecountMark.mark(session, buyingGroup.sbp_delivery_date);
    }
    return null;
  }

  // 仕入先ごとの前回入力値
  private static HashMap<Long, DeliveryRecord> deliveryRecords = new HashMap<>();
  private static EDate chargedDate = new EDate();

  // 次回のための記録
  private static void rememberDelivery(Long supplierId, EDate deliveryDate, String deliveryNumber) {
    deliveryRecords.put(supplierId, new DeliveryRecord(deliveryDate, deliveryNumber));
  }

  // 該当仕入先の前回の入力情報を取得する。無ければ標準値
  private static DeliveryRecord findDeliveryRecord(Long supplierId) {
    // A supplier with no remembered record gets a fresh EDate and a null delivery number.
    DeliveryRecord result = deliveryRecords.get(supplierId);
    if (result == null) result = new DeliveryRecord();
    return result;
  }

  private static class DeliveryRecord {
    EDate date;
    String deliveryNumber;
    DeliveryRecord() {
      this.date = new EDate();
    }
    /**
     * Stores the next delivery number: "12" becomes "13", and a number that does not parse as an
     * int becomes null, leaving the field empty.
     */
    DeliveryRecord(EDate date, String deliveryNumber) {
      this.date = date;
      try {
        int i = Integer.parseInt(deliveryNumber);
        deliveryNumber = "" + (i+1);
      } catch(Exception e) {
        deliveryNumber = null;
      }
      this.deliveryNumber = deliveryNumber;
    }
  }

  /** 新規を作成(注文付き) */
  private static class OrderBuyingGroup extends AbstractBuyingGroup {

    /**
     * The order is the source of the supplier and the prefill, and the group is linked to the
     * order group by id.
     */
    private OrderBuyingGroup(OrderGroup orderGroup) {
      super(orderGroup.getSession());

      if (logger.isTraceEnabled())
        logger.trace("Assoc");
      this.orderGroup = orderGroup;

      // 注文を取得する
      this.supplier = orderGroup.getSuppOrder().getSupplier();

      DeliveryRecord deliveryRecord = findDeliveryRecord(supplier.f_id);

      // デフォルトのグループ
      BuyingGroup.BuyingGroupStore bDao = session.getRelated(BuyingGroup.class);
      this.buyingGroup = bDao.newRecord();

      buyingGroup.sbp_supplier_id = orderGroup.getSuppOrder().sor_supplier_id;
      buyingGroup.sbp_order_group_id = orderGroup.f_id;
      // The serial is the current row count of the buying group table.
      buyingGroup.sbp_serial = bDao.countRows();
      buyingGroup.sbp_charged_date = chargedDate;
      buyingGroup.sbp_delivery_date = deliveryRecord.date;
      buyingGroup.sbp_delivery_number = deliveryRecord.deliveryNumber;

      // 注文マップを作成する
      initOrderSlots();

      // 発注商品を新規に列挙する
      SuppOrderGoods.Store ogDao = session.getRelated(SuppOrderGoods.class);
      SuppOrderGoods[] orderGoodsArray = ogDao.findByOrderGroupId(orderGroup.f_id);
      // 仕入商品Daoを取得する
      var sbgDao = session.getRelated(SupplierBuyingGoods.class);
      this.buyingGoodsSlots = new ArrayList<>();

      // すべての発注商品について
      // この時点では、まだ元になった仕入は無い
      int sortOrder_ = 0;
      // Makes one row for each order line with something left; fully bought lines are skipped,
      // e.g. ordered 5 and bought 5 elsewhere gives no row.
      for (SuppOrderGoods orderGoods : orderGoodsArray) {
        // 該当発注商品マップを取得する
        OrderSlot orderSlot = orderSlots.get(orderGoods.f_id);
        // すべて仕入済みなら何もしない
        if (orderSlot.getRemainingQuantity().isNotPositive()) continue;
        // 発注商品用の仕入商品を作成する
        var buyingGoods = sbgDao.newRecord();
        // 発注商品によって、どの仕入がなされるべきかを示す
        buyingGoods.sbg_order_goods_id = orderSlot.orderGoods.f_id;
        buyingGoods.sbg_buying_group_id = buyingGroup.f_id;
        buyingGoods.sbg_goods_id = orderSlot.orderGoods.sog_goods_id;
        buyingGoods.sbg_nontaxable = orderSlot.orderGoods.sog_nontaxable;

        // 仕入商品にある数量(仮)は、発注商品の発注数量マイナス既に仕入済み数量
        buyingGoods.sbg_quantity = orderSlot.getRemainingQuantity();

        buyingGoods.sbg_goods_extra_id = orderSlot.orderGoods.sog_goods_extra_id;
        // 仕入商品にある単価（仮）は発注商品のそれ
        buyingGoods.sbg_unit_price = orderSlot.orderGoods.sog_adjust_price;
        // The done quantity is the sum of the incomings attached in initOrderSlots, so setQuantity
        // will not let the row go below what has already arrived.
        buyingGoods.sbg_done = orderSlot.getDoneQuantity();
        buyingGoods.sbg_sort_order = sortOrder_++;
        // 一時仕入商品スロットを作成
        BuyingGoodsSlot slot = new BuyingGoodsSlot(buyingGoods);
        // リストに追加
        buyingGoodsSlots.add(slot);
      }
    }

    @Override
    public String writeBuyingGroup(Terminal terminal, Staff staff, Object sender) {
      {
        // Nothing is linked when the base write refuses, so incomings stay unlinked if validation
        // fails.
        String error = super.writeBuyingGroup(terminal, staff, sender);
        if (error != null)
          return error;
      }

      // 商品スロットを逐次保存していく
      for (BuyingGoodsSlot goodsSlot : buyingGoodsSlots) {
        var bg = goodsSlot.buyingGoods;
        OrderSlot orderSlot = orderSlots.get(bg.sbg_order_goods_id); // 商品スロットの注文スロットを取得
        if (orderSlot == null)
          continue; // 発注で無いものは無視
        // Every incoming gathered for the order line is linked to this row and written, so later
        // loads find it through sin_buying_goods_id.
        for (SupplierIncoming inc : orderSlot.incomings) {
          // すべてのorderSlotのincomingsに対して
          assert (inc.sin_buying_goods_id == null);
          // このBuyingGroupにリンクしたincomingはありえない
          inc.sin_buying_goods_id = bg.f_id;
          inc.write(null);
        }
      }
      return null;
    }

  }

  /** 新規を作成 */
  private static class NewBuyingGroup extends AbstractBuyingGroup {
    private NewBuyingGroup(Supplier supplier) {
      super(supplier.getSession());
      this.supplier = supplier;
      DeliveryRecord dCand = findDeliveryRecord(supplier.f_id);

      // デフォルトのグループ
      BuyingGroup.BuyingGroupStore bDao = session.getRelated(BuyingGroup.class);

      this.buyingGroup = bDao.newRecord();
      buyingGroup.sbp_supplier_id = supplier.f_id;
      buyingGroup.sbp_serial = bDao.countRows();
      buyingGroup.sbp_delivery_date = dCand.date;
      buyingGroup.sbp_delivery_number = dCand.deliveryNumber;
      buyingGroup.sbp_charged_date = chargedDate;

      this.buyingGoodsSlots = new ArrayList<>();
    }
  }

  /** 既存を編集 */
  public static class ExistingBuyingGroup extends AbstractBuyingGroup {
    public ExistingBuyingGroup(BuyingGroup buyingGroup) {
      super(buyingGroup.getSession());
      this.buyingGroup = buyingGroup;

      this.supplier = buyingGroup.getSupplier();
      this.orderGroup = buyingGroup.getOrderGroup();

      // 注文がある場合は注文スロットマップを作成
      if (orderGroup != null) initOrderSlots();

      // 仕入商品から入力済の仕入グループスロットを取得
      SupplierBuyingGoods.BuyingGoodsStore buyingGoodsStore = session.getRelated(SupplierBuyingGoods.class);
      this.buyingGoodsSlots = new ArrayList<>();
      SupplierBuyingGoods[] records = buyingGoodsStore.findByBuyingGroup(buyingGroup.f_id);

      for (SupplierBuyingGoods buyingGoods : records) {
        // スロットに追加
        this.buyingGoodsSlots.add(new BuyingGoodsSlot(buyingGoods));
      }

      // Remembers the stored delivery date so writeBuyingGroup can mark it for recount when the
      // user changes it.
      deliveryDate = buyingGroup.sbp_delivery_date;

    }
  }

  /**
   * Unbought quantity for one goods, keyed by order group serial, e.g. {12: 5} means order group
   * 12 still has 5 not bought.
   */
  public static class UnbuyingGoods {
    public Long goodsId;
    /**
     * Keys are order group serials and values are unbought quantities; a goods appears only when
     * some order left a positive quantity.
     */
    public Map<Integer, GsQuantity> map;
    private UnbuyingGoods(Long goodsId) {
      this.goodsId = goodsId;
      this.map = new HashMap<>();
    }

    /** 未仕入数量の合計 */
    public GsQuantity getTotalQuantity() {
      GsQuantity total = GsQuantity.ZERO;
      for (var qty: map.values()) total = total.add(qty);
      return total;
    }

    public String describe() {
      StringBuilder buf = new StringBuilder();
      for (var e: map.entrySet()) {
        buf.append("発注番号：" + e.getKey() + "、未仕入数量：" + e.getValue() + "\n");
      }
      return buf.toString();
    }

    @Override
    public String toString() {
      return describe();
    }
  }

  /** 仕入を作成(過去の発注によって、過去に実際に仕入たものを除く)を作成 */
  public static class UnbuyingBuyingGroup extends NewBuyingGroup {

    /** 商品IDごとの未仕入情報を格納します */
    protected Map<Long, UnbuyingGoods> unbuyingByGoods = new HashMap<>();

    /**
     * The unbought map is loaded once, at construction; later saves do not refresh it.
     */
    public UnbuyingBuyingGroup(Supplier supplier) {
      super(supplier);

      // 未仕入を作成
      loadUnbuying();
    }

    Map<Long, UnbuyingGoods> getUnbuyingByGoods() {
      return unbuyingByGoods;
    }

    public UnbuyingGoods getUnbuying(Long goodsId) {
      return unbuyingByGoods.get(goodsId);
    }

    private void loadUnbuying() {

      long start = System.currentTimeMillis();
      // Groups order lines by order group serial and goods for this supplier, leaving out order
      // groups whose buying is fully completed, and keeps only groups with no bought quantity at
      // all.
      String sql =
          "select sgr_serial, sog_goods_id, sum(sog_adjust_qty), sum(sbg_quantity) from " +
              "gs_supp_order SOR " +
              "left outer join gs_supp_order_group SGR on sgr_supp_order_id=SOR.f_id " +
              "left outer join gs_supp_order_goods SOG on sog_order_group_id=SGR.f_id " +
              "left outer join gs_supp_buying_goods SBG on sbg_order_goods_id=SOG.f_id " +
              "where sor_supplier_id=" + supplier.f_id + " and " +
              "sgr_buying_completed<>" + CompletionMark.FULL.ordinal() +
              " group by sgr_serial, sog_goods_id " +
              "having sum(sbg_quantity) is null";

      QueryResult qr = session.queryResult(sql);
      try {
        while (qr.next()) {
          // 発注グループシリアル, 発注商品
          int serial = qr.getInt(0);
          Long goodsId = (Long)qr.getObject(1);

          // 発注数量を得る
          GsQuantity order = new GsQuantity(qr.getNumber(2));
          // 仕入数量を得る。nullの場合には0に補正
          GsQuantity buying = GsQuantity.ZERO;
          // A null bought sum is treated as zero, so the difference is the full ordered quantity.
          Number bv = qr.getNumber(3);
          if (bv != null) buying = new GsQuantity(bv);

          // オーダと仕入の差分があればそれを格納
          GsQuantity diff = order.subtract(buying);
          // Groups whose bought quantity equals or exceeds the ordered quantity are skipped, so
          // the map only holds positive amounts.
          if (diff.isNotPositive()) continue;

          // 商品IDで未仕入マップを得る
          var byGoods = unbuyingByGoods.get(goodsId);
          if (byGoods == null) {
            byGoods = new UnbuyingGoods(goodsId);
            unbuyingByGoods.put(goodsId, byGoods);
          }
          // The key is the order group serial; a second row with the same serial and goods
          // replaces the earlier value.
          byGoods.map.put(serial, diff);
        }
      } finally {
        qr.close();
      }
      if (logger.isTraceEnabled()) {
        long end = System.currentTimeMillis();
        logger.trace("createUnbuying " + (end - start) + ", " + unbuyingByGoods.size());
      }
    }

  }

  /** 仕入商品スロットを保持 */
  public static class BuyingGoodsSlot {
    /** 該当するソースがある場合の、仕入商品インスタンスです */
    public final SupplierBuyingGoods buyingGoods;
    /** 該当するソースがある場合の、商品エクストラです */
    public final GoodsExtra goodsExtra;

    /**
     * Used for a newly added goods, where the extra is a new record not yet reachable from the
     * buying goods.
     */
    private BuyingGoodsSlot(SupplierBuyingGoods buyingGoods, GoodsExtra goodsExtra) {
      this.buyingGoods = buyingGoods;
      this.goodsExtra = goodsExtra;
      if (logger.isTraceEnabled()) {
        logger.trace("BuyingGoodsSlot for NEW:" + buyingGoods + ", " + goodsExtra);
      }
    }

    /**
     * Used for rows copied from an order or loaded back from the database; the extra is looked up
     * from the buying goods record.
     */
    private BuyingGoodsSlot(SupplierBuyingGoods buyingGoods) {
      this.buyingGoods = buyingGoods;
      this.goodsExtra = buyingGoods.getGoodsExtra();
      if (logger.isTraceEnabled()) {
        logger.trace("BuyingGoodsSlot for EXIST:" + buyingGoods + ", " + goodsExtra);
      }
    }

    /** 商品名を表すテキストを得ます */
    public String getDisplayName() {
      return Goods.getDisplayName(buyingGoods.getGoods(), goodsExtra == null ? null : goodsExtra.goe_name);
    }

    /** 書き込みます */
    private void write(int sortOrder) {
      if (logger.isTraceEnabled())
        logger.trace("write " + buyingGoods + ", " + goodsExtra);
      // The extra is written before the buying goods that point to it.
      if (goodsExtra != null) {
        goodsExtra.write(null);
      }

      // ソート順序を設定しておく
      buyingGoods.sbg_sort_order = sortOrder;
      buyingGoods.recalcStatus(false);
    }

    /** 削除します */
    private void delete() {
      // 発注がある場合には商品エクストラは消さない
      boolean ordered = buyingGoods.getOrderGoods() != null;

      // 既存で有れば消す
      if (buyingGoods.getEntityState() == Record.EntityStateKind.EXISTING) {
        buyingGoods.delete(null);
        if (logger.isTraceEnabled()) logger.trace("GsSuppBuyingGoods deleted");
      }

      // 商品エクストラは他ソースからの参照がないので消す
      if (goodsExtra != null && ordered == false) {
        // 既存で有れば消す。
        if (goodsExtra.getEntityState() == Record.EntityStateKind.EXISTING) {
          goodsExtra.delete(null);
          if (logger.isTraceEnabled()) logger.trace("GsGoodsExtra deleted");
        }
      }
    }

  }

  /** 発注に基づく既存の仕入を編集 */
  public static class OrderedBuyingGroup extends AbstractBuyingGroup {

    public OrderedBuyingGroup(BuyingGroup buyingGroup) {
      super(buyingGroup.getSession());
      this.buyingGroup = buyingGroup;
      this.supplier = buyingGroup.getSupplier();
      this.orderGroup = buyingGroup.getOrderGroup();
      initOrderSlots();
      SupplierBuyingGoods.BuyingGoodsStore buyingGoodsStore = session.getRelated(SupplierBuyingGoods.class);
      this.buyingGoodsSlots = new ArrayList<>();
      SupplierBuyingGoods[] records = buyingGoodsStore.findByBuyingGroup(buyingGroup.f_id);
      for (SupplierBuyingGoods buyingGoods : records) {
        this.buyingGoodsSlots.add(new BuyingGoodsSlot(buyingGoods));
      }
    }
  }

  /** 発注商品ごとの未仕入情報を格納 */
  public static class OrderSlot {
    /** 既存の(修正)発注 */
    protected SuppOrderGoods orderGoods;
    /** 仕入済の数量 */
    protected GsQuantity buyingQuantity;

    /** 一つの仕入商品に対しては、複数の商品入庫から取り込むことができる。 */
    protected ArrayList<SupplierIncoming> incomings;

    /**
     * buyingQuantity is left unset here; initOrderSlots sets it to zero right after construction,
     * and getRemainingQuantity needs it set.
     */
    private OrderSlot(SuppOrderGoods orderGoods) {
      incomings = new ArrayList<>();
      this.orderGoods = orderGoods;
    }

    public SuppOrderGoods getOrderGoods() {
      return orderGoods;
    }

    /** この発注商品に至る顧客を得る */
    public CustomerTradeGoods[] getCustomers() {
      var db = orderGoods.getSession();
      var ocStore = (OrderChain.OrderChainFinder)db.getRelated(OrderChain.class);
      return ocStore.findTradeGoodsByOrderGoods(orderGoods.f_id);
    }

    /** この注文商品の入庫済の数量 */
    public GsQuantity getDoneQuantity() {
      GsQuantity value = GsQuantity.ZERO;
      for (SupplierIncoming inc : incomings) {
        value = value.add(inc.sin_quantity);
      }
      return value;
    }

    /** （該当商品に対する）未仕入の数量(発注済の数量 - 仕入済の数量)を取得する */
    public GsQuantity getRemainingQuantity() {
      // Adjusted order quantity minus the quantity bought in other groups, e.g. 10 − 4 = 6; zero
      // or less means nothing is left.
      return orderGoods.sog_adjust_qty.subtract(buyingQuantity);
    }

    @Override
    public String toString() {
      return "商品名：" + orderGoods.getGoodsDisplayName() + " 未仕入：" + getRemainingQuantity();
    }

  }

  /** 全商品値引きの仕入れグループを構成します */
  public static class TotalDeductionBuyingGroup extends NewBuyingGroup {
    public TotalDeductionBuyingGroup(Supplier supplier) {
      super(supplier);
      // The kind is set only after NewBuyingGroup has built the record, and it decides which
      // checks writeBuyingGroup and getDeductionHelper apply.
      buyingGroup.setState(BuyingGroup.GroupKind.TOTAL_DEDUCTION);
    }

  }

  /** 商品値引きの仕入れグループを構成します */
  public static class EachDeductionBuyingGroup extends NewBuyingGroup {
    public EachDeductionBuyingGroup(Supplier supplier) {
      super(supplier);
      buyingGroup.setState(BuyingGroup.GroupKind.EACH_DEDUCTION);
    }
  }

  /** 返品の仕入れグループを構成します */
  public static class ReturnBuyingGroup extends NewBuyingGroup {
    public ReturnBuyingGroup(Supplier supplier) {
      super(supplier);
      buyingGroup.setState(BuyingGroup.GroupKind.RETURN);
    }
  }

  /** 返品の注文仕入れグループを構成します */
  public static class ReturnOrderBuyingGroup extends OrderBuyingGroup {
    public ReturnOrderBuyingGroup(OrderGroup orderGroup) {
      super(orderGroup);
      // An order-based group starts as NORMAL from OrderBuyingGroup; this switches it to RETURN
      // after the rows have been made from the order's remaining quantities.
      buyingGroup.setState(BuyingGroup.GroupKind.RETURN);
    }
  }

  /** 注文の仕入れグループを構成します */
  public static class PlainOrderBuyingGroup extends OrderBuyingGroup {
    public PlainOrderBuyingGroup(OrderGroup orderGroup) {
      super(orderGroup);
    }
  }

}
