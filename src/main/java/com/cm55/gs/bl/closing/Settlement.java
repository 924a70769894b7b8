/*
 * Keeps the payments received against one sale total and works out whether they fall short or
 * exceed it, and whether an excess can be handed back as change or as a refund; it then writes
 * those payments to a customer trade. An instance starts empty from a session, or loaded from an
 * existing trade's receipts. Amounts are then set per payment method through setAmount and its
 * wrappers, and any real change of the total through updateTotal discards every entered receipt.
 * getStatus only reads the receipts and the total. writeTo comes last: it deletes pending
 * removals, splits excess into a change column, marks receipts reconciled, applies points, and
 * stores receipts plus allocation links.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReceiving.CustomerReceivingStore;
import com.cm55.gs.db.customer.CustomerReceiving.ReceivingState;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.PayAllocation.PayAllocationStore;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.PaymentMethod.PaymentMethodStore;
import com.cm55.gs.db.customer.PaymentMethod.PaymentSystem;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Record.EntityStateKind;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 請求計算
 * 
 * 
 */
public class Settlement {

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(Settlement.class);

  /**
   * Source of the receiving, payment-method and allocation stores, taken from the constructor
   * argument or from the trade's session.
   */
  private Session session;

  /**
   * Amount the receipts are compared against; a negative value is a refund sale, which getStatus
   * handles before any other rule.
   */
  private GsMoney salesTotal;

  /**
   * Points multiplier applied in writeTo; it starts at 1 and setRewardsSale can only raise it.
   */
  private int rewardsSale = 1;

  /**
   * Receipts currently counted toward the sale; the sum of their crc_amount and crc_change is
   * entrustedTotal.
   */
  private ArrayList<CustomerReceiving> entrustedRecords = new ArrayList<>();

  /**
   * Receipts dropped by clear or removeRecord, held until flushRemoved deletes the ones that were
   * already stored.
   */
  private ArrayList<CustomerReceiving> removedRecords = new ArrayList<>();

  /**
   * Starts with no receipts and a zero total, so the first updateTotal with a nonzero price sets
   * the total.
   */
  public Settlement(Session session) {
    if (log.isTraceEnabled())
      log.trace("OnSalesReceiving from session");
    this.session = session;
    this.salesTotal = GsMoney.ZERO;
  }

  /**
   * Loads the receipts that share the trade's trace id and takes the trade's sales price as the
   * total, so a settled trade can be edited again.
   */
  public Settlement(CustomerTrade custTrade) {
    if (log.isTraceEnabled())
      log.trace("OnSalesReceiving from GsCustTrade");

    session = custTrade.getSession();
    CustomerReceivingStore receivingStore = session.getRelated(CustomerReceiving.class);
    // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and the editing
    // methods add and remove entries.
    entrustedRecords = new ArrayList<>(Arrays.asList(receivingStore.findByTraceId(custTrade.ctd_trace_id)));
    this.salesTotal = custTrade.ctd_sales_price;
  }

  public void setRewardsSale(int value) {
    if (log.isTraceEnabled())
      log.trace("setRewardsSale " + value);
    // Keeps the largest value seen, so calls with 3 and then 2 leave the multiplier at 3.
    rewardsSale = Math.max(value, rewardsSale);
  }

  public void updateTotal(GsMoney price) {
    if (log.isTraceEnabled())
      log.trace("totalChanged " + price);

    // An identical total returns early, so the receipts already entered survive.
    if (salesTotal.equals(price))
      return;
    salesTotal = price;

    // A real change of total invalidates every payment entered so far, so all of them move to
    // removedRecords.
    clear();
  }

  public void clear() {

    for (CustomerReceiving rec : entrustedRecords) {
      removedRecords.add(rec);
    }
    entrustedRecords = new ArrayList<>();
  }

  /** 預り総額を取得する */
  public GsMoney entrustedTotal() {
    GsMoney amount = GsMoney.ZERO;
    for (CustomerReceiving rec : entrustedRecords) {
      // crc_change is added back because arrangeChange moves excess out of crc_amount into
      // crc_change, so the sum is always the full amount handed over.
      amount = amount.add(rec.crc_amount);
      amount = amount.add(rec.crc_change);
    }
    if (log.isTraceEnabled())
      log.trace("entrustedTotal:" + amount);
    return amount;
  }

  /** 実際に受け取った金額。つまりおつりをのぞく */
  public GsMoney receivedTotal() {
    // Capped at the sales total, so 10000 entrusted against 8000 sales gives 8000.
    GsMoney value = entrustedTotal().min(salesTotal);
    if (log.isTraceEnabled())
      log.trace("receivedTotal:" + value);
    return value;
  }

  public GsMoney changeDue() {
    // A positive result is excess and a negative one is shortfall; 10000 entrusted on 8000 sales
    // gives 2000.
    return entrustedTotal().subtract(salesTotal);
  }

  public String toReceiptText() {
    GsPrice amount = GsPrice.ZERO;

    StringBuilder buf = new StringBuilder();

    // Each receipt is written as method name, full-width colon and that receipt's receivedTotal,
    // followed by a full-width space; the status message is appended at the end.
    for (CustomerReceiving rec : getRecords()) {
      buf.append(rec.getMethod().cpm_name + "：" + rec.depositAmount().toString() + "　");
      amount.addMoney(rec.crc_amount);
    }

    // おつり
    SettlementStatus status = getStatus();
    buf.append(status.toMessage());
    return buf.toString();
  }

  public CustomerReceiving[] getRecords() {
    // Returns a snapshot array, so the loops in getStatus and writeTo read a fixed set of
    // receipts.
    return entrustedRecords.toArray(new CustomerReceiving[0]);
  }

  public int count() {
    return entrustedRecords.size();
  }

  public CustomerReceiving getRecord(int index) {
    return entrustedRecords.get(index);
  }

  /** システムタイプに基づいて、預り情報を検索する */
  public CustomerReceiving findRecordBySystem(PaymentSystem system) {
    // Resolves the payment method registered for the system type, then matches receipts on that
    // method's id.
    PaymentMethodStore payMethodStore = session.getRelated(PaymentMethod.class);
    return findRecordByMethod(payMethodStore.findBySystem(system));
  }

  /** 支払方法に基づいて、預り情報を検索する */
  public CustomerReceiving findRecordByMethod(PaymentMethod method) {
    for (CustomerReceiving rec: entrustedRecords) {
      // Returns the first receipt whose method id matches, or null when there is none.
      if (rec.getMethod().f_id.equals(method.f_id))
        return rec;
    }
    return null;
  }

  public void setCash(GsMoney amount) {
    setAmountBySystem(PaymentSystem.CASH, amount);
  }

  public GsMoney getCashAmount() {
    // Zero when there is no cash receipt; after arrangeChange, crc_amount no longer includes the
    // change.
    CustomerReceiving rec = findRecordBySystem(PaymentSystem.CASH);
    if (rec == null)
      return GsMoney.ZERO;
    return rec.crc_amount;
  }

  /**
   * 支払方法への金額設定
   */
  public void setAmountBySystem(PaymentSystem system, GsMoney amount) {
    PaymentMethodStore payMethodStore = session.getRelated(PaymentMethod.class);
    setAmount(payMethodStore.findBySystem(system), amount);
  }

  public void setAmount(PaymentMethod method, GsMoney amount) {
    if (log.isTraceEnabled())
      log.trace("setReceiving " + method.cpm_name + "," + amount);
    // Negative amounts are not expected; a zero amount removes the method's receipt instead of
    // storing zero.
    assert (amount.compareTo(GsMoney.ZERO) >= 0);

    if (amount.isZero()) {
      removeByMethod(method);
      return;
    }

    int index = -1;

    // 同一支払い方法を探す
    for (int idx = entrustedRecords.size() - 1; idx >= 0; idx--) {
      if (entrustedRecords.get(idx).crc_method_id.equals(method.f_id)) {
        index = idx;
        break;
      }
    }

    CustomerReceiving rec;
    if (index >= 0) {
      rec = entrustedRecords.get(index);
    } else {
      CustomerReceivingStore recStore = session.getRelated(CustomerReceiving.class);
      // A method not yet present gets a new record, flagged as on-sales and appended at the end of
      // the list.
      rec = recStore.newRecord();
      entrustedRecords.add(rec);
      rec.crc_method_id = method.f_id;
      rec.crc_on_sales = true;
    }
    // Overwrites rather than adds, so setting 5000 cash twice leaves 5000.
    rec.crc_amount = amount;
  }

  /**
   * 指定した預かり情報を削除。
   */
  public void removeRecord(int row) {
    if (log.isTraceEnabled())
      log.trace("removeReceiving " + row);
    // A row outside the list throws from List.remove; the removed receipt waits in removedRecords
    // for deletion at write time.
    CustomerReceiving rec = entrustedRecords.remove(row);
    removedRecords.add(rec);
  }

  public boolean removeCash() {
    return removeBySystem(PaymentSystem.CASH);
  }

  /**
   * 指定システムの預かり情報を削除。1つしかないので、なければfalseを返す
   */
  public boolean removeBySystem(PaymentSystem system) {
    PaymentMethodStore payMethodStore = session.getRelated(PaymentMethod.class);
    return removeByMethod(payMethodStore.findBySystem(system));
  }

  /**
   * 指定金種の預かり情報を削除。なければfalseを返す
   */
  public boolean removeByMethod(PaymentMethod method) {
    if (log.isTraceEnabled())
      log.trace("removeReceiving");
    // Removes only the first receipt with the method's id, and takes it straight out of the list.
    for (int i = 0; i < entrustedRecords.size(); i++) {
      CustomerReceiving rec = entrustedRecords.get(i);
      if (rec.crc_method_id.equals(method.f_id)) {
        entrustedRecords.remove(i);
        removedRecords.add(rec);
        return true;
      }
    }
    return false;
  }

  /**
   * 請求計算のステータスを取得する。
   */
  public SettlementStatus getStatus() {
    GsMoney entrustedTotal = entrustedTotal();

    // overOrShort is always entrusted minus sales; the rest of the method only sets refundable and
    // changeGiven, stopping at the first rule that applies.
    SettlementStatus status = new SettlementStatus(entrustedTotal.subtract(salesTotal));

    // 払い戻しの場合
    if (salesTotal.isNegative()) {
      // 預かり0なら返金可
      if (entrustedTotal.isZero()) {
        if (log.isTraceEnabled())
          log.trace("返金かつ入金なし");
        status.refundable = true;
      } else {
        status.refundable = false;
      }
      return status;
    }

    // 預かりを販売合計以下にすると、もはや返金不可となる。したがって、預かり総額では判定しない。
    // 返金不可
    if (entrustedTotal.compareTo(salesTotal) <= 0) {
      if (log.isTraceEnabled())
        log.trace("入金合計が販売合計以下");
      status.refundable = false;
      return status;
    }

    // また預かりに現金があるとき、それを消費すると返金不可とまるなる場合、返金不可とする。
    CustomerReceiving rec = findRecordBySystem(PaymentSystem.CASH);
    if (rec != null) {
      entrustedTotal = entrustedTotal.subtract(rec.depositAmount());
      if (salesTotal.compareTo(entrustedTotal) <= 0) {
        status.refundable = false;
        return status;
      }
    }

    // 同様に他の預かりを消費すると返金不可となる場合も同様
    GsMoney change = entrustedTotal.subtract(salesTotal);
    for (CustomerReceiving other : entrustedRecords) {
      if (other.getMethod().isSystem(PaymentSystem.CASH))
        continue;
      if (log.isTraceEnabled())
        log.trace("釣り以下か？ " + other.depositAmount() + "," + change);
      if (other.depositAmount().compareTo(change) <= 0) {
        status.refundable = false;
        return status;
      }
    }

    // tempPrice starts at the sales total and loses every non-cash receipt that cannot give
    // change, leaving what the change-able receipts must cover.
    GsMoney tempPrice = salesTotal;
    if (log.isTraceEnabled())
      log.trace("販売合計：" + salesTotal + ", 入金合計：" + tempPrice);

    // 釣り可能なものとそうでないもので分類する。
    int changeAbleCount = 0;
    GsMoney changeAbleTotal = GsMoney.ZERO;

    for (CustomerReceiving record : getRecords()) {
      if (record.getMethod().isSystem(PaymentSystem.CASH))
        continue;
      if (record.getMethod().cpm_change_able) {
        changeAbleCount++;
        changeAbleTotal = changeAbleTotal.add(record.depositAmount());
      } else {
        tempPrice = tempPrice.subtract(record.depositAmount());
      }
    }

    if (log.isTraceEnabled()) {
      log.trace("釣り不可での消込後：" + tempPrice);
      log.trace("釣り可能：" + changeAbleCount + "," + changeAbleTotal);
    }

    // それでもマイナスなら何か釣り不可があれば逆にそれを加算して超えるかチェックも必要
    // 例えば釣り不可のクレジットカード500円に対し、売上が800円で、ポイント10000、現金が5000とかだと釣り可能に判定されるが
    // 結局支払いに破綻をきたす。
    if (tempPrice.isNegative()) {
      if (log.isTraceEnabled())
        log.trace("釣り不可で販売合計を超える");
      // 現金の場合には本来なら、おつり可能もしくは却って不足が生じる
      status.refundable = false;
      return status;
    }

    // 残額がゼロで、なお釣り可能なものがあるなら返金不可とする。
    if (tempPrice.isZero() && changeAbleCount > 0) {
      status.refundable = false;
      return status;
    }
    // 釣り可能なものがひとつ以下なら、不足を生じないので、これを可能とする。
    if (changeAbleCount <= 1) {
      status.refundable = true;
      status.changeGiven = true;
      return status;
    }

    // 釣り可能な入金が複数あり、それらの合計以上の金額があれば、残額を釣り可能な入金で支払えばよい。
    if (log.isTraceEnabled())
      log.trace("残額を釣り可能な入金で支払う場合");
    // After subtracting all change-able totals, each change-able receipt is tested for being
    // needed; with sales 8000 and receivedTotal values 5000 and 4000, tempPrice is -1000, and both
    // -1000+5000 and -1000+4000 stay positive, so the status is refundable.
    tempPrice = tempPrice.subtract(changeAbleTotal);
    assert (tempPrice.compareTo(GsMoney.ZERO) <= 0);

    // 順次
    for (CustomerReceiving record : getRecords()) {
      if (record.getMethod().isSystem(PaymentSystem.CASH))
        continue;
      if (!record.getMethod().cpm_change_able)
        continue;
      if (log.isTraceEnabled())
        log.trace("check " + record.depositAmount() + "," + tempPrice);

      if (tempPrice.add(record.depositAmount()).compareTo(GsMoney.ZERO) <= 0) {
        status.refundable = false;
        return status;
      }
    }

    // Every change-able receipt is needed, so the excess is given back as change.
    status.refundable = true;
    status.changeGiven = true;
    return status;

  }

  /**
   * 請求計算のステータス
   * 
   */
  public static class SettlementStatus {

    /** 過不足金額をセットする。「不足」の場合、マイナスの金額となる */
    private final GsMoney overOrShort;

    /** 返金可能かどうか */
    private boolean refundable;

    /** 超過分をおつりとして扱うかどうか */
    private boolean changeGiven;

    /** コンストラクタ */
    public SettlementStatus(GsMoney overOrShort) {
      this.overOrShort = overOrShort;
    }

    public GsMoney getOverOrShort() {
      return overOrShort;
    }

    public boolean isRefundable() {
      return refundable;
    }

    public boolean isChangeGiven() {
      return changeGiven;
    }

    public String toMessage() {
      // 一致の場合
      if (overOrShort.isZero())
        return "";

      // 不足の場合
      if (overOrShort.isNegative())
        return "不足 " + overOrShort.negate().toString() + " 円";

      // 超過の場合
      if (!refundable)
        return "超過 " + overOrShort.toString() + " 円（お釣り・返金できません）";

      // Refundable excess without changeGiven only comes from the refund-sale branch of getStatus,
      // so it is shown as a refund amount.
      if (!changeGiven)
        return "返金額：" + overOrShort.toString();

      return "お釣り：" + overOrShort.toString();
    }

    /**
     * 処理された場合に成功するかどうかの判定。</br>
     * 一致までは厳密でなくてもよい
     */
    public boolean isSettledOk() {

      // 不足全般にOK
      if (overOrShort.compareTo(GsMoney.ZERO) <= 0)
        return true;
      // 返却可能なら。つまり過払いもそれはそれでOKで、過払いが許容されるかどうかで判定
      return refundable;
    }



    /**
     * 処理された場合に完全に一致するかどうかの判定。
     */
    public boolean isSettledExact() {

      // 不足全般に不可
      if (overOrShort.compareTo(GsMoney.ZERO) < 0)
        return false;
      // 過不足がゼロ
      if (overOrShort.isZero())
        return true;
      // 返却可能なら。つまり過払いもそれはそれでOKで、過払いが許容されるかどうかで判定
      return refundable;

    }
  }

  public void delete() {
    // When the total differs from zero, this moves every receipt to removedRecords; if the total
    // is already zero, the receipts are not cleared before the flush.
    updateTotal(GsMoney.ZERO);
    flushRemoved();
  }

  /** 取り除かれた預かり情報をすべて削除し、その上で預かり情報をお客さんの取引に書き込む */
  public void writeTo(CustomerTrade custTrade) {

    if (log.isTraceEnabled()) {
      log.trace("write...");
      for (CustomerReceiving rec : entrustedRecords)
        log.trace(" " + rec);
    }

    // 取り除かれた支払い方法を削除
    flushRemoved();
    // つり銭の調整
    arrangeChange();

    // Stores the link from each receipt to the trade, made of trace id, receipt id and amount,
    // after removals and change arrangement have fixed the final amounts.
    PayAllocationStore payAllocStore = session.getRelated(PayAllocation.class);

    // ポイント操作
    CustomerRewardSummary rewardsOperateModel = null;
    // The points model is created only when the trade has a customer.
    if (custTrade.ctd_customer_id != null) {
      rewardsOperateModel = new CustomerRewardSummary(custTrade.getCustomer());
    }
    
    // ポイント付与設定を得ておく
    CustomerReward.Setting rewardsSetting = CustomerReward.Setting.load(session);

    for (CustomerReceiving rec : getRecords()) {

      // 支払方法
      PaymentMethod method = rec.getMethod();

      // 範囲チェック
      assert (rec.getState() == ReceivingState.INVALID);

      // 確定ステータスにして、領収記録もセット
      rec.setState(ReceivingState.RECONCILED);
      // The trade's trace id stored here is what the Settlement(CustomerTrade) constructor
      // searches on later.
      rec.crc_customer_id = custTrade.ctd_customer_id;
      rec.crc_trace_id = custTrade.ctd_trace_id;

      // Points come from crc_amount, which excludes change, times rewardsSale; a base of 50 at
      // multiplier 2 gives 100. Eligible customers get them in crc_point_amount and their balance
      // is adjusted, with negative points consumed. Other customers have the points recorded in
      // crc_suspended_point.
      if (method.cpm_add_points) {

        // ポイントの計算
        GsMoney rewards = CustomerReward.calcPoints(session, method, rec.crc_amount);

        // ポイント倍率を掛ける
        rewards = rewards.multiply(rewardsSale);

        // デバッグ用
        if (log.isTraceEnabled())
          log.trace("method:" + method.cpm_name + ", amount:" + rec.crc_amount + ", rewards:" + rewards);

        // 顧客の取得
        Customer customer = custTrade.getCustomer();

        // 付与対象ならcrc_point_amountに。それ以外はcrc_suspended_pointに
        boolean addRewardsTarget = rewardsSetting.isApplicable(customer);

        if (addRewardsTarget) {
          rec.crc_point_amount = rewards;
          if (rewards.isPositive()) {
            rewardsOperateModel.addRewards(rewards);
          } else {
            rewardsOperateModel.useRewards(rewards.negate());
          }
        } else {
          rec.crc_suspended_point = rewards;
        }
      }

      // A receipt paid in points deducts its amount from the customer's points.
      if (method.isSystem(PaymentSystem.POINTS)) {
        // ポイント使用の場合
        rewardsOperateModel.useRewards(rec.crc_amount);
      }

      // DBへの保存
      rec.write(null);

      // リンクの保存
      payAllocStore.add(rec.crc_trace_id, rec.f_id, rec.crc_amount, custTrade.f_id);
    }

  }

  /**
   * 釣りを調整する。
   */
  private void arrangeChange() {
    GsMoney change = changeDue();

    if (log.isTraceEnabled())
      log.trace("arrangeChange " + change);

    // 釣りがないなら何もなし
    if (change.compareTo(GsMoney.ZERO) <= 0) {
      return;
    }

    // 入金種類がないなら、現金の返金として処理
    if (entrustedRecords.size() == 0) {
      CustomerReceivingStore receivingStore = session.getRelated(CustomerReceiving.class);
      PaymentMethodStore methodStore = session.getRelated(PaymentMethod.class);
      CustomerReceiving rec = receivingStore.newRecord();
      rec.crc_amount = change.negate(); // 釣り銭なのでマイナスにセットする
      rec.crc_method_id = methodStore.findBySystem(PaymentSystem.CASH).f_id;
      rec.crc_on_sales = true;
      rec.crc_change = GsMoney.ZERO;

      entrustedRecords.add(rec);
      return;
    }

    // 一旦おつりはクリア
    for (CustomerReceiving rec : entrustedRecords) {
      // Folds earlier change back into crc_amount so that repeated calls start from the amounts
      // handed over.
      rec.crc_amount = rec.crc_amount.add(rec.crc_change);
      rec.crc_change = GsMoney.ZERO;
    }

    // 現金から釣りを付与できる場合
    for (CustomerReceiving rec : entrustedRecords) {
      if (!rec.getMethod().isSystem(PaymentSystem.CASH))
        continue;

      assert (rec.crc_amount.compareTo(change) > 0);
      rec.crc_amount = rec.crc_amount.subtract(change);
      rec.crc_change = change;
      return;
    }

    // 釣り可能な支払い方法から釣りを付与できる場合
    for (CustomerReceiving rec : entrustedRecords) {
      if (!rec.getMethod().cpm_change_able)
        continue;

      assert (rec.crc_amount.compareTo(change) > 0);
      rec.crc_amount = rec.crc_amount.subtract(change);
      rec.crc_change = change;
      return;
    }

    assert (false);

  }

  /** 保留削除分をフラッシュ */
  private void flushRemoved() {

    // 新規削除でステータスがNEWLYになっているものは削除しない。
    for (int i = removedRecords.size() - 1; i >= 0; i--) {
      // Records still NEWLY were never stored, so they only leave the list; the backward loop
      // keeps indexes valid while removing.
      CustomerReceiving rec = removedRecords.get(i);
      if (rec.getEntityState() == EntityStateKind.NEWLY) {
        removedRecords.remove(i);
      }
    }

    assert (removedRecords.size() == 0);
    for (CustomerReceiving rec : removedRecords) {
      // Allocation links are deleted before the receipt they point to.
      for (PayAllocation alloc : rec.getPayAllocs()) {
        alloc.delete(null);
      }
      rec.delete(null);
    }
    // Reset so that a later flush does not repeat the deletions.
    removedRecords = new ArrayList<>();
  }

  private void doNothing() {

  }

}
