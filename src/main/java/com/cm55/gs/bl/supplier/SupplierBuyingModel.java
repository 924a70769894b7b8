/*
 * Lists purchase goods lines that still have quantity left to process, optionally for one supplier
 * and under an order filter. load lazily builds the SQL conditions: it excludes return and
 * per-deduction groups and fully processed lines, adds the order-link condition chosen by
 * OrderFilter, and adds the supplier condition if a supplier is set. It then fetches the matching
 * ids, loads their records and wraps each in a Slot. Changing the filter or the
 * supplier clears the cache, and size or getSlot reloads on demand. Each item reads its
 * quantities, dates and order details from the line, its group and its linked order goods.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.GroupKind;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderChain.OrderChainState;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierBuyingGoods.BuyingGoodsStore;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

/**
 * 仕入商品のリスト。
 */
public class SupplierBuyingModel {

  private static final Logger logger = LoggerFactory.getLogger(SupplierBuyingModel.class);

  protected Session session;

  protected Slot[] items;

  /**
   * By default only lines with no linked order goods are listed.
   */
  protected OrderFilter orderFilter = OrderFilter.UNORDERED;

  protected Supplier supplier;

  public SupplierBuyingModel(Session session) {
    this.session = session;
  }

  public void setOrderFilter(OrderFilter orderFilter) {
    this.orderFilter = orderFilter;
    reset();
  }

  public OrderFilter getOrderFilter() {
    return orderFilter;
  }

  /**
   * A null supplier drops the supplier condition, so lines of every supplier are listed.
   */
  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    reset();
  }

  public Supplier getSupplier() {
    return supplier;
  }

  public int getSlotCount() {
    load();
    return items.length;
  }

  public Slot getSlot(int row) {
    load();
    return items[row];
  }

  protected void reset() {
    items = null;
  }

  protected void load() {
    if (items != null) return;

    if (logger.isTraceEnabled()) logger.trace("ensure");

    Where where = new Where();

    // 返品と都度控除は無視
    where.andWhere("SBP.sbp_buying_type<>"+GroupKind.RETURN.ordinal());
    where.andWhere("SBP.sbp_buying_type<>"+GroupKind.EACH_DEDUCTION.ordinal());
    // 全部処理済みなら無視
    where.andWhere("SBG.sbg_done < SBG.sbg_quantity");
    switch (orderFilter) {
      case UNORDERED: {
        where.andWhere("SBG.sbg_order_goods_id is null");
        break;
      }
      case ORDERED: {
        where.andWhere("SBG.sbg_order_goods_id is not null");
        break;
      }
      // ALL adds no condition on the order link.
      default: {
        assert orderFilter == OrderFilter.ALL;
      }
    }

    if (supplier != null) {
      where.andWhere("SBP.sbp_supplier_id="+supplier.f_id);
    }

    // The group is left-outer-joined to each line, and where supplies all the conditions added
    // above.
    String sql = "select SBG.f_id from gs_supp_buying_goods SBG left outer join gs_supp_buying_group SBP on SBP.f_id=SBG.sbg_buying_group_id"+where;

    if (logger.isTraceEnabled()) logger.trace("sql:"+sql);

    Long[]ids = session.queryArray(Long.class, sql);

    if (logger.isTraceEnabled()) logger.trace("ids:"+ids.length);

    BuyingGoodsStore buyingGoodsStore = (BuyingGoodsStore)session.getRelated(SupplierBuyingGoods.class);
    // Items follow the order of the loaded records, since the query sets no ordering.
    SupplierBuyingGoods[] buyingGoods = buyingGoodsStore.getRecords((ProgressInfo)null, ids);
    items = new Slot[buyingGoods.length];
    for (int i = 0; i < buyingGoods.length; i++) {
      items[i] = new Slot(buyingGoods[i]);
    }
  }

  /**
   * 発注状態
   */
  public enum OrderFilter {
    UNORDERED("発注無し・仕入済み"),
    ORDERED("発注済み・仕入済み"),
    ALL("すべて");

    public final String desc;
    OrderFilter(String desc) {this.desc = desc;}

    /**
     * The labels are built in declaration order, so descriptions[i] belongs to values()[i].
     */
    public static final String[] descriptions = new Converter<OrderFilter,String>(String.class) {
      @Override public String convert(OrderFilter type) {
        return type.desc;
      }
    }.toTypedArray(values());
  }

  public class Slot {

    protected SupplierBuyingGoods buyingGoods;

    protected BuyingGroup buyingGroup;

    private Slot(SupplierBuyingGoods buyingGoods) {
      this.buyingGoods = buyingGoods;
      // The group is read once, when the item is built, and kept for the item's lifetime.
      buyingGroup = buyingGoods.getBuyingGroup();
    }

    public SupplierBuyingGoods getBuyingGoods() {
      return buyingGoods;
    }

    public BuyingGroup getBuyingGroup() {
      return buyingGroup;
    }

    public GsQuantity getQuantity() {
      return buyingGoods.sbg_quantity;
    }

    /**
     * Example: a quantity of 10 with 4 done gives 6.
     */
    public GsQuantity getRemainingQuantity() {
      return getQuantity().subtract(buyingGoods.sbg_done);
    }

    public Supplier getSupplier() {
      return buyingGroup.getSupplier();
    }

    public Goods getGoods() {
      return buyingGoods.getGoods();
    }

    public EDate getDeliveryDate() {
      return buyingGroup.sbp_delivery_date;
    }

    public String getDeliveryNumber() {
      return buyingGroup.sbp_delivery_number;
    }

    /**
     * Returns null when the line has no linked order. Otherwise it returns the date of the order's
     * trace.
     */
    public EDate getOrderDate() {
      SuppOrderGoods orderGoods = buyingGoods.getOrderGoods();
      if (orderGoods == null) return null;
      Trace trace = orderGoods.getSuppOrder().getTrace();
      return trace.trc_date;
    }

    /**
     * Sums only the chains still in the ORDERED state. Example: one ORDERED chain of 3 and another
     * chain of 2 in a different state give 3. A line with no linked order gives zero.
     */
    public GsQuantity getOrderedQuantity() {
      SuppOrderGoods orderGoods = buyingGoods.getOrderGoods();
      if (orderGoods == null) return GsQuantity.ZERO;
      GsQuantity result = GsQuantity.ZERO;
      for (OrderChain chain:orderGoods.getChains()) {
        if (chain.getState() == OrderChainState.ORDERED) {
          result = result.add(chain.coc_quantity);
        }
      }
      return result;
    }
  }
}
