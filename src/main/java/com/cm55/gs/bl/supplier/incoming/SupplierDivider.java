/*
 * Splits an incoming supplier quantity of one goods into divisions: first customer allocations
 * taken from the open order chains of the ordered goods, then replenishment shares for depots
 * whose fill records ask for stock, and the rest as normal stock or, for service goods, a service
 * division. The divider caches one Reservation per ordered goods and one Shortage per goods, so
 * every DivisionSet built from the same divider draws down the same remaining quantities, and
 * cancelling a division gives its quantity back. A DivisionSet is computed fully in its
 * constructor, may then be edited through its own methods and each Division's setters, and finally
 * write turns the stock-increasing divisions into depot additions and records locations and
 * deliveries.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GsInventorySetting;
import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionInfo;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionSlot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction3;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 仕入商品を、以下の区分に分割する。
 * <ul>
 * <li>顧客受注引当</li>
 * <li>商品補充</li>
 * <li>通常在庫</li>
 * </ul>
 * <p>
 * 分割後、顧客は仕入商品の倉庫を個別に設定できる。
 * </p>
 */
public class SupplierDivider {

  private static final Logger log = LoggerFactory.getLogger(SupplierDivider.class);

  /** 入出庫関係中央処理 */
  protected Session session;

  /** フリー在庫への加算先 */
  protected Depot defaultDepot;

  /** 顧客引当商品の対象倉庫 */
  protected Depot allocDepot;

  /** 商品補充機能を有効にするか */
  protected boolean shortageEnabled;

  /** コンストラクタ */
  public SupplierDivider(Session session, IncomingSetting setting) {
    // Settings are read once here, so later changes to the IncomingSetting do not affect divisions
    // made by this divider.
    this.session = session;
    this.defaultDepot = setting.getStockDepot(session);
    this.allocDepot = setting.getAllocDepot(session);
    this.shortageEnabled = setting.isAutomaticFillUp();
    // NormalDivision starts from defaultDepot, so it must be present; allocDepot is not checked,
    // although GoodsOrderDivision reads its id when a slot is built.
    assert defaultDepot != null;
  }

  /** 指定された商品、仕入数量、注文商品情報をもとに{@link DivisionSet}を生成する */
  public DivisionSet createDivisionSet(Goods goods, GsQuantity supplyQuantity, SuppOrderGoods supplierOrderGoods) {
    // The divisions are computed at once and take quantities from the shared Reservation and
    // Shortage state, so creation order decides which set receives the remaining order and
    // replenishment quantities.
    return new DivisionSet(goods, supplyQuantity, supplierOrderGoods);
  }

  public void cancelDivisionSet(DivisionSet divisionSet) {
    // Each division returns its quantity to the shared Reservation or Shortage; after this the set
    // holds no goods and no division list and must not be used again.
    divisionSet.cancel();
  }

  /** 仕入数量のシミュレート済み割り振りを保持 */
  protected Map<SuppOrderGoods, Reservation> reservations = new HashMap<SuppOrderGoods, Reservation>();

  /** 仕入数量シミュレート */
  protected Reservation getReservation(SuppOrderGoods orderGoods) {
    // One Reservation is created per key and kept, so repeated calls for the same ordered goods
    // see the chain quantities that earlier sets already took.
    Reservation result = reservations.get(orderGoods);
    if (result != null)
      return result;
    reservations.put(orderGoods, result = new Reservation(orderGoods));
    return result;
  }

  /**
   * 注文商品に対するオーダーチェーンごとの未入荷数量を管理する。
   * {@link OrderChain}インスタンスとその{@link GsQuantity}をセットで管理し、数量が要求されると割り当てるとともに
   * 割り当てた数量を減じた {@link GsQuantity} をセットするという動作をする。
   */
  private final class Reservation {

    private SuppOrderGoods orderGoods;
    private Map<OrderChain, GsQuantity> chainQuantities;

    private Reservation(SuppOrderGoods orderGoods) {
      // The order is loaded by id only when trace logging is on.
      if (log.isTraceEnabled())
        log.trace("Reservation orderGoods:" + session.getById(orderGoods.f_id)); // 意味はないが注文を実体化しておく。

      this.orderGoods = orderGoods;
      // Only chains of this ordered goods that are still in ORDERED state are loaded; each starts
      // with its full coc_quantity as still open.
      OrderChain.OrderChainFinder chainStore = session.getRelated(OrderChain.class);
      // 有効な未引当、未入荷のチェーンをすべて取得。すでに引当済みのものは独自に引き当てられないから
      OrderChain[] chains = chainStore.getWhere(null,
          "coc_supp_order_goods_id=" + orderGoods.f_id + " and coc_order_state=" + OrderChain.OrderChainState.ORDERED.ordinal());

      // チェーンごとの数量を設定。そのうちの数量だけオーダーされている、ということである。
      chainQuantities = new HashMap<OrderChain, GsQuantity>();
      for (OrderChain chain : chains) {
        if (log.isTraceEnabled())
          log.trace("got chain " + chain);
        chainQuantities.put(chain, chain.coc_quantity);
      }
    }

    /**
     * 指定された数量をうめるための、オーダーチェーンから成る{@link OrderDivision}配列を返す。
     * 合致する数量がなかった場合は空の配列を返す。
     */
    private Division[] satisfy(GsQuantity quantity) {
      // Chains are visited in HashMap order, not in load order. Example: open chains of 3 and 5
      // and a request of 6 give divisions of 3 and 3, leaving 0 and 2, though which chain goes
      // first is not fixed. No chains gives an empty array.
      if (log.isTraceEnabled())
        log.trace("Reservation.satisfy " + quantity);
      ArrayList<Division> list = new ArrayList<Division>();
      for (OrderChain chain : chainQuantities.keySet()) {
        GsQuantity unsatisfied = chainQuantities.get(chain);
        if (unsatisfied.compareTo(GsQuantity.ZERO) <= 0)
          continue;
        GsQuantity extract = unsatisfied.min(quantity);
        Division division;
        // Service goods get ServiceOrderDivision, whose slot carries no depot or location; other
        // goods get GoodsOrderDivision.
        if (orderGoods.getGoods().gds_is_service) {
          division = new ServiceOrderDivision(this, chain, extract);
        } else {
          division = new GoodsOrderDivision(this, chain, extract);
        }
        list.add(division);
        chainQuantities.put(chain, unsatisfied.subtract(extract));
        // GsQuantity values are reassigned rather than changed, so the local variable has to take
        // the result of subtract.
        quantity = quantity.subtract(extract); // quantityは不変
        if (quantity.compareTo(GsQuantity.ZERO) <= 0)
          break;
      }
      return list.toArray(new Division[0]);
    }

    private void restore(OrderChain chain, GsQuantity quantity) {
      // Called when an OrderDivision is cancelled, adding its quantity back to the chain's open
      // amount.
      chainQuantities.put(chain, chainQuantities.get(chain).add(quantity));
    }

  }

  /**
   * One Shortage per goods, built on first use and then shared by all sets for that goods.
   */
  private Map<Goods, Shortage> shortages = new HashMap<Goods, Shortage>();

  /**
   * 指定された商品に対する{@link Shortage}を取得する。
   * 各商品に対する一つのShortage
   */
  private Shortage getShortage(Goods goods) {
    if (log.isTraceEnabled())
      log.trace("getShortageFor " + goods.getFullName());
    Shortage shortage = shortages.get(goods);
    if (shortage != null)
      return shortage;
    shortages.put(goods, shortage = new Shortage(goods));
    return shortage;
  }

  /**
   * 商品補充を管理する。そのうち一定数量は商品補充に充てられる。
   * すなわち商品補充された倉庫へ格納される。
   */
  private class Shortage {

    /** 商品 */
    private Goods goods;

    /** 倉庫ごとの商品補充数量 */
    private Map<Depot, GsQuantity> depotQuantities;

    /** フリー在庫 */
    private GsQuantity freeQuantity;

    /** 商品補充合計 */
    private GsQuantity totalQuantity;

    /** フリー在庫なしの商品補充合計 */
    private GsQuantity nonFreeQuantity;

    /**
     * コンストラクタ。<br/>
     * 商品補充をシミュレートする。
     * これは単に計算しているだけで、一切のデータ動作は起こさない。
     * 商品補充モードに関わらず、倉庫ごとの商品補充分と、それが満たされた後のフリー在庫に対する入庫、という一貫動作をする。
     */
    private Shortage(Goods goods) {
      if (log.isTraceEnabled())
        log.trace("Shortage creation for " + goods.getFullName() + " " + goods.f_id);

      // Example: depot X suggests 4, depot Y suggests 3, and depots without an active fill record
      // hold 5 in total; then totalQuantity is 7, freeQuantity 5 and nonFreeQuantity 2.
      this.goods = goods;
      DbUtil.BasicStoreAccess prefStore = session.getRelated(DbUtil.class);
      GsInventorySetting setting = prefStore.getInstance(GsInventorySetting.class, true);
      Depot.DepotStore depotStore = session.getRelated(Depot.class);
      DepotInventory.DepotInventoryStore invStore = session.getRelated(DepotInventory.class);
      DepotFill.DepotFillStore depotFillStore = session.getRelated(DepotFill.class);

      depotQuantities = new HashMap<Depot, GsQuantity>();
      freeQuantity = GsQuantity.ZERO;
      totalQuantity = GsQuantity.ZERO;
      // 全ての倉庫について
      for (Depot depot : depotStore.getAll(null)) {

        // その倉庫における現在の在庫数量
        GsQuantity inventory = GsQuantity.ZERO;
        // A depot without an inventory record counts as holding zero.
        DepotInventory depotInv = invStore.find(depot.f_id, goods.f_id);
        if (depotInv != null)
          inventory = depotInv.div_quantity;
          
        if (log.isTraceEnabled())
          log.trace(" inventory " + depot.dpt_name + "," + inventory);

        DepotFill depotFillRec = depotFillStore.findByDepotAndGoods(depot.f_id, goods.f_id);
        // A depot with no fill record, or one whose dfl_display is false, only adds its current
        // stock to freeQuantity and asks for no replenishment.
        if (depotFillRec == null || !depotFillRec.dfl_display) {  // DepotFillがないか、有効でないものはフリー在庫に入れる
          freeQuantity = freeQuantity.add(inventory);
          continue;
        }
        // The fill record computes the replenishment from the current inventory and the inventory
        // setting's underAction.
        GsQuantity suggested = depotFillRec.getReplenishQuantity(inventory, setting.underAction);
        if (log.isTraceEnabled())
          log.trace(" suggested " + suggested);
        
        if (suggested.compareTo(GsQuantity.ZERO) <= 0)
          continue;
        // The key is the depot taken from the fill record, and only positive suggestions are
        // stored.
        depotQuantities.put(depotFillRec.getDepot(), suggested);
        totalQuantity = totalQuantity.add(suggested);
      }
      // Free stock is offset against the total replenishment and the result is kept at or above
      // zero, so only nonFreeQuantity of the incoming goods is offered for replenishment.
      nonFreeQuantity = totalQuantity.subtract(freeQuantity).max(GsQuantity.ZERO);
    }

    /**
     * 指定された数量をうめるための、倉庫ごとの{@link ShortageDivision}配列を返す。
     * 合致する数量がなかった場合は空の配列を返す。
     */
    private ShortageDivision[] satisfy(GsQuantity quantity) {
      // Depots with nothing left open are skipped, and HashMap order decides which depot is served
      // first; each selected depot's open amount is reduced at once.
      if (log.isTraceEnabled())
        log.trace("Shortage.satisfy " + quantity);
      ArrayList<ShortageDivision> list = new ArrayList<ShortageDivision>();
      for (Depot depot : depotQuantities.keySet()) {
        GsQuantity unsatisfied = depotQuantities.get(depot);
        if (log.isTraceEnabled())
          log.trace(" " + depot + " unsatisfied:" + unsatisfied);
        if (unsatisfied.compareTo(GsQuantity.ZERO) <= 0) {
          continue;
        }
        GsQuantity extract = unsatisfied.min(quantity);
        depotQuantities.put(depot, unsatisfied.subtract(extract));
        list.add(new ShortageDivision(this, depot, extract));
        quantity = quantity.subtract(extract); // quantityは不変
        if (quantity.compareTo(GsQuantity.ZERO) <= 0)
          break;
      }
      return list.toArray(new ShortageDivision[0]);
    }

    /**
     * 指定された倉庫の未充足の商品補充数量から指定数量を減じる。
     */
    private void restore(Depot depot, GsQuantity quantity) {
      // Takes the given quantity from the depot's open amount; the depot must be a key of
      // depotQuantities.
      GsQuantity unsatisfied = depotQuantities.get(depot);
      depotQuantities.put(depot, unsatisfied.subtract(quantity));
    }

    /**
     * 指定された倉庫の未充足の商品補充数量に指定数量を返還する。
     */
    private void reserve(Depot depot, GsQuantity quantity) {
      // Gives a quantity back to the depot's open amount, used when a ShortageDivision is
      // cancelled or made smaller.
      depotQuantities.put(depot, depotQuantities.get(depot).add(quantity));
    }

  }

  /**
   * 「仕入商品」を区分に分割した集合である。
   */
  public class DivisionSet {

    /** 商品 */
    private Goods goods;

    /** 商品EXTRA */
    private GoodsExtra goodsExtra;

    /** 総数量。 */
    private final GsQuantity divideQuantity;

    /**
     * Kept in creation order: order allocations, then replenishment, then stock or service.
     */
    private ArrayList<Division> divisions;

    /**
     * 一部数量が満たされない商品補充となる場合true
     */
    private boolean partialFilling;

    /**
     * 指定された商品数量を指定された注文商品をもとに分割する。
     * 仕入数量はその一部である場合も全部である場合もあるが、ある顧客が発注した「注文商品」を指定し、
     * その中に発注された商品数量は指定数量より多くなることはない。
     */
    private DivisionSet(Goods goods, GsQuantity divideQuantity, SuppOrderGoods orderGoods) {
      // The constructor parameter hides the divideQuantity field; the field keeps the full total
      // while the parameter is reduced below as divisions are taken.
      assert orderGoods == null || orderGoods.getGoods() == goods;

      // 注文に伴う名称
      if (orderGoods != null)
        this.goodsExtra = orderGoods.getGoodsExtra();

      if (log.isTraceEnabled()) {
        log.trace("DivisionSet " + goods.getFullName() + "," + divideQuantity + "," + orderGoods + ","
            + (orderGoods == null ? null : orderGoods.f_id));
      }
      this.goods = goods;
      this.divideQuantity = divideQuantity;
      this.divisions = new ArrayList<Division>();
      // The finally block links every division back to this set even when an early return ends the
      // split.
      try {

        if (orderGoods != null) {
          if (log.isTraceEnabled())
            log.trace("発注あり");
          Reservation reservation = getReservation(orderGoods);
          if (log.isTraceEnabled())
            log.trace("order exists reservation " + reservation);
          // Customer orders are served first; if they cover everything, no replenishment or stock
          // division is made.
          for (Division division : reservation.satisfy(divideQuantity)) {
            divisions.add(division);
            divideQuantity = divideQuantity.subtract(division.quantity);
            if (log.isTraceEnabled()) {
              log.trace("after " + divideQuantity + "," + division.quantity);
            }

          }
          if (divideQuantity.compareTo(GsQuantity.ZERO) <= 0) {
            return;
          }
        }

        // Service goods never take part in replenishment; any remainder becomes one
        // ServiceDivision.
        if (this.isService()) {
          divisions.add(new ServiceDivision(goods, divideQuantity));
        } else {
          if (shortageEnabled) {
            Shortage shortage = getShortage(goods);

            // 一部数量が満たされない商品補充となる場合 
            partialFilling = divideQuantity.isPositive() && !shortage.totalQuantity.equals(shortage.nonFreeQuantity) && divideQuantity.compareTo(shortage.nonFreeQuantity) > 0;

            if (log.isTraceEnabled())
              log.trace("Shortage total:" + shortage.totalQuantity + ", free:" + shortage.freeQuantity + ", w/o free:" + shortage.nonFreeQuantity + ", partialFilling:" + partialFilling);

            if (shortage.nonFreeQuantity.isPositive()) {
              // Replenishment is capped by both nonFreeQuantity and the remaining quantity.
              GsQuantity filling = shortage.nonFreeQuantity.min(divideQuantity);
              for (ShortageDivision division : shortage.satisfy(filling)) {
                divisions.add(division);
                divideQuantity = divideQuantity.subtract(division.quantity);
                if (divideQuantity.compareTo(GsQuantity.ZERO) <= 0) {
                  return;
                }
              }
            }
          }
          // Whatever is left after orders and replenishment goes to a NormalDivision in the default
          // or found depot.
          divisions.add(new NormalDivision(goods, divideQuantity));
        }
      } finally {
        for (Division division : divisions)
          division.divisionSet = this;
      }
    }

    public boolean isService() {
      return goods.gds_is_service;
    }

    public String getGoodsName() {
      String extraName = null;
      if (goodsExtra != null)
        extraName = goodsExtra.goe_name;
      return Goods.getDisplayName(getGoods(), extraName);
    }

    /** 一部のみが補充に充てられた場合trueを返す */
    public boolean isPartialFilling() {
      return partialFilling;
    }

    public int addDivision(GsQuantity quantity) {
      // 未区分分を超えてはならない。
      quantity = getUnallocatedQuantity().min(quantity);
      if (quantity.compareTo(GsQuantity.ZERO) <= 0)
        return -1;

      NormalDivision division = new NormalDivision(this.goods, quantity);
      division.divisionSet = this;
      divisions.add(division);
      return divisions.size() - 1;
    }

    public void removeDivision(int row) {
      // The cast means only rows holding a NormalDivision may be removed; any other division type
      // throws ClassCastException.
      NormalDivision division = (NormalDivision) divisions.remove(row);
      division.cancel();
    }

    private void cancel() {
      for (Division division : divisions)
        division.cancel();
      // After cancel, goods and the division list are gone, so every getter that uses them fails.
      goods = null;
      this.divisions = null;
    }

    public Goods getGoods() {
      return this.goods;
    }

    public int getDivisionCount() {
      return divisions.size();
    }

    public Division getDivision(int index) {
      return this.divisions.get(index);
    }

    public Division[] getDivisions() {
      // Returns a new array, so changing it does not change the set.
      return this.divisions.toArray(new Division[0]);
    }

    public GsQuantity getDivideQuantity() {
      return divideQuantity;
    }

    /** 区分された数量 */
    public GsQuantity getAllocatedQuantity() {
      GsQuantity value = GsQuantity.ZERO;
      // Cancelled or resized divisions are counted by their current quantity, so
      // getUnallocatedQuantity grows when divisions shrink.
      for (Division div : divisions)
        value = value.add(div.quantity);
      return value;
    }

    /** 未区分の数量 */
    public GsQuantity getUnallocatedQuantity() {
      return getDivideQuantity().subtract(getAllocatedQuantity());
    }

    protected void onDivisionAdded(Division division) {
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      for (Division division : getDivisions()) {
        builder.append(division.toString() + "\n");
      }
      return builder.toString();
    }

    public DivisionInfo getDivisionInfo() {
      DivisionInfo info = new DivisionInfo();
      // One slot per division, in list order.
      for (Division division : divisions)
        info.addSlot(division.getDivisionSlot());
      return info;
    }

    public Transaction3 write(SupplierIncoming incoming, UndeliveredModel.Slot aInfo) {
      Transaction3 txs = new Transaction3();

      if (log.isTraceEnabled())
        log.trace("DivisionSet.write " + incoming + "," + aInfo);
      // The slot's quantity is expected to match the total this set divided.
      assert this.divideQuantity.hasSameSignificant(aInfo.getQuantity());
      for (Division division : divisions) {

        if (log.isTraceEnabled()) {
          log.trace("division " + division + ", incInv:" + division.isStockIncrease());
        }
        // 在庫増加の場合
        if (division.isStockIncrease()) {
          if (log.isTraceEnabled()) {
            log.trace(" .... INC");
          }
          PriceSet unitCost = aInfo.getUnitCost();
          // 商品在庫を追加する。
          txs.addId(new AddToDepot(session, goods.f_id, division.quantity, aInfo.getEarliestLimit(), division.depot.f_id, unitCost, MoveType.STORAGE).getRecordId());
        }
        // 商品位置の紐付け
        division.writeAdditional(incoming);
      }
      txs.tryExecute(session);
      return txs;
    }
  }

  /**
   * ある商品の区分（つまり引当、商品補充、在庫）
   */
  public abstract class Division implements Comparable<Division> {

    /**
     * 0 for orders, 1 for replenishment, 2 for stock and 3 for service, giving the order used by
     * compareTo.
     */
    private int sortIndex;

    /** この商品区分を含む区分集合 */
    protected DivisionSet divisionSet;

    /** 数量 */
    protected GsQuantity quantity;

    /**
     * 倉庫。商品が新規在庫になる場合は格納される倉庫。
     * サービスの場合は使用しない。
     */
    protected Depot depot;

    /** 商品の倉庫内位置。指定されていない場合はnull */
    protected DepotLocation location;

    private Division(int sortIndex, Depot depot, GsQuantity quantity) {
      this.sortIndex = sortIndex;
      this.depot = depot;
      this.location = null;
      this.quantity = quantity;
    }

    /** 在庫状態を未定として、すべて0にするとともに、depotを変更できないようにする */
    protected void cancel() {
      // Quantity becomes zero, so a cancelled division no longer counts toward the allocated
      // total.
      this.depot = null;
      this.quantity = GsQuantity.ZERO;
    }

    /** 在庫増加である場合trueを返す */
    public abstract boolean isStockIncrease();

    public Depot getDepot() {
      return depot;
    }

    /**
     * 倉庫を設定する。
     */
    public String setDepot(Depot depot) {
      // A location belongs to one depot, so changing the depot drops the location; null means
      // accepted, and subclasses return a message to refuse.
      this.depot = depot;
      this.location = null;
      return null;
    }

    public String setLocation(DepotLocation loc) {
      // The depot is taken from the location so the two always agree; if the depot change is
      // refused, the location is not set.
      String error = setDepot(loc.getDepot());
      if (error != null)
        return error;
      this.location = loc;
      return null;
    }

    /**
     * ロケーションを表現する文字列を返す。
     */
    public String describeLocation() {
      // Service sets show no place; otherwise the location's full number or the depot's locations
      // for this goods are shown.
      if (divisionSet.isService()) {
        return "----";
      }
      if (location != null)// ロケーションが指定されていればそれの正式番号
        return "[ﾛｹ] " + location.getFullNumber();
      else
        return "[ﾃﾞﾎﾟ] " + depot.describeLocations(divisionSet.goods.f_id);
    }


    /** 数量 */
    public GsQuantity getQuantity() {
      return quantity;
    }

    /** 数量設定 */
    public String setQuantity(GsQuantity value) {
      // 子クラスで直し用のものはこの判定を変える
      GsQuantity max = quantity.add(divisionSet.getUnallocatedQuantity());
      if (value.compareTo(GsQuantity.ONE) < 0 || value.compareTo(max) > 0) {
        return "設定可能な数量は 1～" + max + " です";
      }
      this.quantity = value;
      return null;
    }

    /**
     *区分名称を返す
     */
    public abstract String getRemarks();

    /**
     * ソートのための比較。
     * 
     * <ul>
     * <li>注文
     * <li>商品補充
     * <li>在庫
     * </ul>
     * という順番で、その後は倉庫順。
     */
    public int compareTo(Division that) {
      // Differences in sortIndex come first, then depot number.
      int r = this.sortIndex - that.sortIndex;
      if (r != 0)
        return r;
      return this.depot.dpt_number - that.depot.dpt_number;
    }

    @Override
    public String toString() {
      return describeLocation() + " " + quantity + "個　" + getRemarks();
    }

    protected void writeAdditional(SupplierIncoming incoming) {
      if (log.isTraceEnabled()) {
        Goods goods = incoming.getGoods();
        log.trace("Division.writeAdditional ... " + goods.getFullName() + "," + location);
      }
      // 場所を覚える
      if (location != null) {
        GoodsLocation.GoodsLocationStore store = session.getRelated(GoodsLocation.class);
        try {
          store.getOrCreate(this.location.f_id, incoming.sin_goods_id);
        } catch (Exception e) {
          // 商品倉庫の位置登録で問題が生じても無視する。
        }
      }
    }

    /**
     * この区分に対する、SupplierIncomingのスロットを返す。
     */
    public DivisionSlot getDivisionSlot() {
      // Depot and location ids stay null when they are not set, and no order chain id is given.
      Long depotId = null;
      Long locId = null;
      if (depot != null)
        depotId = depot.f_id;
      if (location != null)
        locId = location.f_id;
      return new DivisionSlot(quantity, depotId, locId, null);
    }
  }




  /**
   * サービスの区分
   */
  public class ServiceDivision extends Division {

    /*
     * サービスの場合は入庫という概念は存在しない。
     */
    @Override
    public boolean isStockIncrease() {
      return false;
    }

    private ServiceDivision(Goods goods, GsQuantity quantity) {
      // A service division has sortIndex 3 and no depot.
      super(3, null, quantity);
      // サービスの場合は倉庫なし。
    }

    @Override
    public String getRemarks() {
      return "※サービス";
    }

  }

  /**
   * 通常倉庫への入庫区分
   */
  public class NormalDivision extends Division {

    @Override
    public boolean isStockIncrease() {
      return true;
    }

    private NormalDivision(Goods goods, GsQuantity quantity) {
      // The division starts at the default depot but moves to the first hidden depot that already
      // has a location record for this goods.
      super(2, SupplierDivider.this.defaultDepot, quantity);
      Depot.DepotStore depotStore = session.getRelated(Depot.class);
      GoodsLocation.GoodsLocationStore goodsLocStore = session.getRelated(GoodsLocation.class);
      // 既に登録されている商品であれば、既存のロケーションに出し入れすると判断する。
      for (Depot aDepot : depotStore.findHidden()) {
        GoodsLocation locs[] = goodsLocStore.findByDepotAndGoods(aDepot.f_id, goods.f_id);
        if (locs.length > 0) {
          this.depot = aDepot;
          break;
        }
      }
    }

    @Override
    public String setQuantity(GsQuantity value) {
      return super.setQuantity(value);
    }

    @Override
    public String getRemarks() {
      return "通常在庫";
    }
  }

  /**
   * 顧客受注(通常商品の引当) <br/>
   * 
   * <p>
   * これは数量が変更できないタイプのもの。
   * </p>
   */
  private class OrderDivision extends Division {

    /** 顧客注文とそのうち引当可能を管理するReservation */
    protected Reservation reservation;

    /** 顧客注文 */
    protected OrderChain orderChain;

    protected OrderDivision(Reservation reservation, OrderChain orderChain, GsQuantity quantity) {
      // Customer allocations use sortIndex 0 and allocDepot as their depot.
      super(0, SupplierDivider.this.allocDepot, quantity); // 顧客引当の場合はallocDepotを格納倉庫とする。
      this.reservation = reservation;
      this.orderChain = orderChain;
    }

    @Override
    public boolean isStockIncrease() {
      return false;
    }

    /** 数量は受注数量引当なので変えられない */
    @Override
    public String setQuantity(GsQuantity value) {
      // Always refused, so an allocation's quantity changes only through cancel.
      return "顧客引当数量は変更できません";
    }

    private Customer getCustomer() {
      return getCustomerOrder().getCustomer();
    }

    private CustomerTrade getCustomerOrder() {
      return orderChain.getCustTradeGoods().getCustomerTrade();
    }

    @Override
    protected void cancel() {
      // The quantity must go back to the Reservation before the base cancel sets it to zero.
      reservation.restore(orderChain, quantity);
      reservation = null;
      orderChain = null;
      super.cancel();
    }

    @Override
    public String getRemarks() {
      Customer customer = getCustomer();
      // The text uses the customer code, the name and the date of the customer trade's trace.
      return customer.cst_code + "：" + customer.getName() + "様　" + getCustomerOrder().getTrace().trc_date + "受注";
    }

    @Override
    protected void writeAdditional(SupplierIncoming incoming) {
      super.writeAdditional(incoming);
      if (log.isTraceEnabled())
        log.trace("AllocDivision.writeAdditional " + incoming);
      // 状態が変化し、追加の商品が入荷している事を知らせる。
      // 状態変更を記録する。
      orderChain.deliver(incoming, quantity, depot);
    }

  }

  /**
   * 顧客受注を引き当て可能なもの
   */
  private final class GoodsOrderDivision extends OrderDivision {

    private GoodsOrderDivision(Reservation reservation, OrderChain orderChain, GsQuantity quantity) {
      super(reservation, orderChain, quantity);
    }

    @Override
    public DivisionSlot getDivisionSlot() {
      Long locId = null;
      if (location != null)
        locId = location.f_id;
      // The depot id is read directly, so this division needs a depot; the slot also carries the
      // order chain id.
      return new DivisionSlot(quantity, depot.f_id, locId, orderChain.f_id);
    }
  }

  /**
   * サービス商品の顧客受注を引き当て可能なもの
   */
  private final class ServiceOrderDivision extends OrderDivision {

    private ServiceOrderDivision(Reservation reservation, OrderChain orderChain, GsQuantity quantity) {
      super(reservation, orderChain, quantity);
    }

    @Override
    public DivisionSlot getDivisionSlot() {
      // Service allocations record only the quantity and the order chain.
      return new DivisionSlot(quantity, null, null, orderChain.f_id);
    }
  }

  /**
   * 商品補充（不足商品）
   */
  private final class ShortageDivision extends Division {

    private Shortage shortage;

    @Override
    public boolean isStockIncrease() {
      return true;
    }

    private ShortageDivision(Shortage shortage, Depot depot, GsQuantity quantity) {
      // Replenishment divisions use sortIndex 1 and the depot chosen by Shortage.satisfy.
      super(1, depot, quantity);
      this.shortage = shortage;
    }

    /** キャンセルしたら、未充足の商品補充数量に数量をもどす */
    @Override
    protected void cancel() {
      // The quantity goes back to the depot's open amount before the base cancel clears the depot
      // and quantity.
      shortage.reserve(depot, quantity);
      shortage = null;
      super.cancel();
    }

    /** 補充倉庫の変更は許可しない */
    @Override
    public String setDepot(Depot depot) {
      // Only the same depot instance is accepted, so setLocation works only for a location inside
      // the replenishment depot.
      if (this.depot == depot)
        return null;
      return "補充デポの変更はできません";
    }

    /** 数量変更はshortageに返還しつつ処理する */
    @Override
    public String setQuantity(GsQuantity value) {
      // The old quantity is kept before the base check changes it. Example: open amount 0, old 3,
      // new 2 gives 0 plus 3 minus 2, leaving 1 open in the depot.
      GsQuantity prev = this.quantity;
      String result = super.setQuantity(value);
      if (result != null)
        return result;
      shortage.reserve(depot, prev);
      shortage.restore(depot, quantity);
      return null;
    }

    @Override
    public String getRemarks() {
      return "商品補充";
    }

  }

}
