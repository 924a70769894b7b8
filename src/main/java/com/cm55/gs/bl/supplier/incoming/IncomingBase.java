/*
 * Base for incoming entry: it collects arrival slots for goods, lets rows be removed, and saves
 * everything in one pass. addArrival appends either a plain slot, when there is no undelivered
 * info, or a slot taken from undelivered info; a parent slot is followed by its child slots.
 * delete removes a row together with the children that follow it. saveAll first applies edited
 * quantities of existing records held in quantities. Then, if any slot needs it, it writes one new
 * incoming group and one incoming per slot, collecting division work in a Transaction3 that it
 * runs and returns.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.SupplierDivider.DivisionSet;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.ChildArrival;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.ParentArrival;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.Slot;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.SlotState;
import com.cm55.gs.bl.supplier.incoming.UndeliveredModel.UndeliveredInfo;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.EDate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract public class IncomingBase  {
  
  private static final Logger logger = LoggerFactory.getLogger(IncomingBase.class);

  /**
   * Shared by the divider, the store lookups and every record written during saveAll.
   */
  protected Session session;

  /**
   * デフォルト仕入先
   */
  protected Supplier defaultSupplier;

  /**
   * 到着情報リスト
   */
  protected ArrayList<Slot> arrivals = new ArrayList<Slot>();

  // 設定モデル
  private final SupplierDivider settingModel;

  /**
   * 新規追加分ではなく、すでに追加されていたincoming
   */
  protected Map<SupplierIncoming, GsQuantity> quantities = new HashMap<SupplierIncoming, GsQuantity>();


  protected IncomingBase(Session session, Supplier defaultSupplier, 
      IncomingSetting setting) {
    this.session = session;
    this.defaultSupplier = defaultSupplier;
    // Built once from the setting and shared by every UndeliveredModel made through createModel.
    settingModel = new SupplierDivider(session, setting);
  }
  
  /**
   * モデルを作成する
   */
  protected UndeliveredModel createModel(Supplier supplier) {
    return new UndeliveredModel(supplier, settingModel);
  }

  public Supplier getDefaultSupplier() {
    return defaultSupplier;
  }

  /**
   * 到着要素数を返す
   */
  public int size() {
    return arrivals.size();
  }

  public Slot getSlot(int index) {
    return arrivals.get(index);
  }

  /**
   * 入荷リストのなかにエントリを追加する
   */
  protected Slot addArrival(UndeliveredModel undeliveredModel, UndeliveredInfo undInfo, Goods goods, boolean registered, GsQuantity quantity, EDate limitDate) {

    // Preconditions, checked only when assertions are enabled: model and goods are non-null and
    // the quantity is strictly positive.
    assert undeliveredModel!= null;
    assert goods != null;
    assert quantity.isPositive();

    if (logger.isTraceEnabled()) {
      logger.trace("internalAdd " + goods.getFullName()
          + "," + registered + "," + undInfo + "," + quantity + "," + limitDate);
    }

    //-----------------------------------------------------------------------
    // エントリがない場合
    //-----------------------------------------------------------------------
    if (undInfo == null) {
      // エントリがないなら、まさに新規
      if (logger.isTraceEnabled()) logger.trace("No UndInfo suspending");

      // Without undelivered info the arrival becomes a SuspendedSlot for the model's supplier,
      // carrying the limit date and added alone with no children.
      Slot aInfo = undeliveredModel.new SuspendedSlot(undeliveredModel.getSupplier(), goods, quantity);
      aInfo.setLimitDate(limitDate);
      arrivals.add(aInfo);

      return aInfo;
    }
    
    
    //-----------------------------------------------------------------------
    // エントリが既にあるなら、それを分配する。
    //-----------------------------------------------------------------------
    
    assert quantity.compareTo(undInfo.getRemaining()) <= 0;

    // エントリがあれば仕入れる。その際に、未到着分を分配して仕入れる
    Slot arrivalInfo = undInfo.takeArrival(quantity, true);

    // The quantity has been asserted not to exceed undInfo's remaining amount; takeArrival returns
    // the slot that receives it, and that slot's state decides whether children follow.
    if (logger.isTraceEnabled()) logger.trace("arrivalInfo:" + arrivalInfo);

    // 期限の設定
    arrivalInfo.setLimitDate(limitDate);
    // A PARENT slot is followed directly by its child slots; delete relies on this adjacency to
    // remove the children with their parent.
    arrivals.add(arrivalInfo);
    
    // 親商品ならば、子供も追加する
    if (arrivalInfo.getState() == SlotState.PARENT) {
      ParentArrival parentArrival = (ParentArrival)arrivalInfo;
      for (ChildArrival childArrival:parentArrival.getChildren()) {
        arrivals.add(childArrival);
      }
    }        

    return arrivalInfo;
  }

  /**
   * arrivalsから削除する
   */
  public void delete(int row) {

    // The removed slot's quantity is zeroed first. For a PARENT, each ChildArrival that slides
    // into the same index is removed until a non-child or the end is reached. For example,
    // deleting row 3 whose parent has two children removes old rows 3, 4 and 5.
    Slot info = arrivals.remove(row);
    info.setQuantity(GsQuantity.ZERO);

    // 親商品アレイバルでなければ、そのまま
    if (info.getState() != SlotState.PARENT) return;

    while (row < arrivals.size()) {
      info = arrivals.get(row);
      if (!(info instanceof ChildArrival)) return;
      arrivals.remove(row);
    }
  }

  /**
   * エントリの内容を登録する
   */
  public Transaction3 saveAll(Trace trace) {

    //-----------------------------------------------------------------------
    // 既存のincomingがエントリから消えているものは削除、変化しているものは更新する。
    // 新規のエントリは後で追記する。
    //-----------------------------------------------------------------------
    Iterator<Map.Entry<SupplierIncoming, GsQuantity>> it = quantities.entrySet().iterator();
    // Existing records are compared by significant quantity. Unchanged ones are skipped, zero
    // deletes the record, and any other value overwrites sin_quantity and writes it. This runs
    // before the group check, so these edits are saved even when saveAll returns null.
    while (it.hasNext()) {
      Map.Entry<SupplierIncoming, GsQuantity> entry = it.next();
      SupplierIncoming rec = entry.getKey();
      GsQuantity quantity = entry.getValue();

      assert quantity.isNotNegative();

      // 入荷数が変わっていなければ、何もしない
      if (rec.sin_quantity.hasSameSignificant(quantity)) continue;

      // ゼロになったら削除、それ以外はupdate
      if (quantity.isZero()) {
        rec.delete(null);
      } else {
        rec.sin_quantity = quantity;
        rec.write(null);
      }
    }

    //-----------------------------------------------------------------------
    // 下記を満たす要素があればtrue
    // １．状態がSUSPENDかつ、オーナーがnull
    // ２．状態がSUSPEND以外
    //-----------------------------------------------------------------------
    boolean groupNeeded = false;
    // Stops at the first slot needing a new group: an unowned SUSPEND slot, or any NORMAL, PARENT
    // or CHILD slot. Owned SUSPEND slots never set the flag, and if only those exist the method
    // returns null.
    for (Slot aInfo:arrivals) {
      switch (aInfo.getState()) {
      case SUSPEND:
        // 状態がSUSPENDかつ、オーナーがnullか
        if (aInfo.getOwner() == null) {
          groupNeeded = true;
          break;
        }
        break;
      case NORMAL:
      case PARENT:
      case CHILD:
        // 状態がSUSPEND以外
        groupNeeded = true;
        break;
      default:
        assert false;
      }
      if (groupNeeded) break;
    }
    
    // 新規のエントリの書き込む必要がなければ
    if (groupNeeded == false) return null;


    //-----------------------------------------------------------------------
    // 新規のエントリを書き込み、orderGoods、buyingGoodsのquantityを書き込む
    //-----------------------------------------------------------------------

    // グループを書き込む
    SupplierIncomingGroup.SupplierIncomingGroupStore groupStore = (SupplierIncomingGroup.SupplierIncomingGroupStore)session.getRelated(SupplierIncomingGroup.class);
    // One new group per save holds every new incoming; its supplier id stays unset when there is
    // no default supplier, and the trace id ties it to the caller's trace.
    SupplierIncomingGroup group = groupStore.newRecord();
    if (defaultSupplier != null) group.sig_supplier_id = defaultSupplier.f_id;
    group.sig_trace_id = trace.f_id; 

    group.write(null);

    Transaction3 transactions = new Transaction3();

    // 到着情報ごとに書き込む
    for (Slot aInfo:arrivals) writeIncoming(group, aInfo, transactions);
    // Every slot goes to writeIncoming, which skips owned SUSPEND slots. The division work merged
    // along the way is run by tryExecute, and the Transaction3 is returned.
    transactions.tryExecute(session);
    return transactions;
  }

  /**
   * グループが新規追加された後の入荷情報の書き込みを行う
   */
  private void writeIncoming(SupplierIncomingGroup group, Slot arrivalInfo, Transaction3 transactions) {

    if (logger.isTraceEnabled()) logger.trace("writeIncoming " + group + "," + arrivalInfo);

    // オーナーのあるSUSPENDであれば何もしない
    if ((arrivalInfo.getState() == SlotState.SUSPEND) && (arrivalInfo.getOwner() != null)) {
      // Owned SUSPEND slots write nothing, matching the condition that excluded them from the
      // group check in saveAll.
      return;
    }

    SupplierIncoming.SupplierIncomingFinder incStore = (SupplierIncoming.SupplierIncomingFinder)session.getRelated(SupplierIncoming.class);
    SupplierIncoming incoming = incStore.newRecord();

    // Fields common to every state are filled first, and the record starts out suspended.
    incoming.sin_supplier_id = arrivalInfo.getSupplier().f_id;
    incoming.sin_goods_id = arrivalInfo.getGoods().f_id;
    incoming.sin_quantity = arrivalInfo.getQuantity();
    incoming.sin_group_id = group.f_id;

    // 追加情報
    incoming.sin_goods_extra_id = arrivalInfo.getGoodsExtraId();

    incoming.sin_suspended = true;

    // 期限設定
    incoming.sin_earliest_limit = arrivalInfo.getEarliestLimit();

    //-----------------------------------------------------------------------
    // SUSPENDなら保留として書き込んで終了
    //-----------------------------------------------------------------------
    if (arrivalInfo.getState() == SlotState.SUSPEND) {
      // A SUSPEND slot is stored as a suspended record with no buying, order or division data.
      incoming.sin_suspended = true;
      incoming.write(null);
      return;
    }

    //-----------------------------------------------------------------------
    // SUSPENDでないなら商品関係の処理をする
    //-----------------------------------------------------------------------
    incoming.sin_suspended = false;

    // デポ商品仕分け設定
    incoming.setDivInfo(arrivalInfo.getDivInfo());
    
    // 正常ないしは親の場合、事業者取引ないし、注文共通の処理をする
    if ((arrivalInfo.getState() == SlotState.NORMAL || arrivalInfo.getState() == SlotState.PARENT)) {

      // Only NORMAL and PARENT slots link buying or order goods, and at least one link is
      // asserted. CHILD slots skip this block and receive only division info and their division
      // set.
      SupplierBuyingGoods buyingGoods = arrivalInfo.getBuyingGoods();
      SuppOrderGoods orderGoods = arrivalInfo.getOrderGoods();

      assert (buyingGoods != null || orderGoods != null);

      //-----------------------------------------------------------------------
      // 事業者取引がある場合の処理
      //-----------------------------------------------------------------------
      if (buyingGoods != null) {
        if (logger.isTraceEnabled()) logger.trace("buyingGoods sbg_done" + buyingGoods.sbg_done + ", sbg_quantity" + buyingGoods.sbg_quantity);
        // 仕入の設定
        buyingGoods.sbg_done = buyingGoods.sbg_done.add(arrivalInfo.getQuantity());
        assert buyingGoods.sbg_done.compareTo(buyingGoods.sbg_quantity) <= 0;
        buyingGoods.write(null);
        buyingGoods.recalcStatus(true);
        incoming.sin_buying_goods_id = buyingGoods.f_id;
      }

      //-----------------------------------------------------------------------
      // 注文商品がある場合の処理
      //-----------------------------------------------------------------------
      if (orderGoods != null) {
        if (logger.isTraceEnabled()) logger.trace("orderGoods sog_done:" + orderGoods.sog_done + ", sog_adjust_qty:" + orderGoods.sog_adjust_qty);
        // Same for the order goods, with sog_adjust_qty as the upper bound; the group is refreshed
        // after the write.
        orderGoods.sog_done = orderGoods.sog_done.add(arrivalInfo.getQuantity());
        assert (orderGoods.sog_done.compareTo(orderGoods.sog_adjust_qty) <= 0);
        orderGoods.write(null);
        orderGoods.refreshOrderGroup();

        incoming.sin_order_goods_id = orderGoods.f_id;
      }
    }

    //-----------------------------------------------------------------------
    // 現在のインレコードの分配を設定する
    //-----------------------------------------------------------------------
    incoming.write(null);
    // The record is written once before the division set is applied, so divisionSet.write receives
    // an already written record. It is written again after setDivInfo to store the division info,
    // and the returned work is merged into the save's Transaction3.
    DivisionSet divisionSet = arrivalInfo.getDivisionSet();

    if (divisionSet != null) {
      // 分配情報を設定
      incoming.setDivInfo(divisionSet.getDivisionInfo());

      transactions.merge(divisionSet.write(incoming, arrivalInfo));
    }
    if (logger.isTraceEnabled()) logger.trace("incoming.write");
    incoming.write(null);
  }

}
