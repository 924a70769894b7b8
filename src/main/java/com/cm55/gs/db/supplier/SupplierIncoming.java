/*
 * Records one goods arrival from a supplier, with links to the supplier order goods and buying
 * goods lines, a group, a suspended flag, and a serialized division of the arrival into stock
 * targets and customer orders. getDivInfo reads sin_div_info, turns the legacy DivInfo format into
 * DivisionInfo, and attaches the record's goods so each DivisionSlot can reach a session;
 * setDivInfo writes the division back. DivisionSlot's toString resolves location, depot and
 * customer names through that session. SupplierIncomingFinder finds records by order goods or by
 * the suspended flag, and SupplierIncomingTable declares the schema stages loaded together with an
 * incoming record.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.IdSource.SchemaEntry;
import com.cm55.util.ByteCodec;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 仕入先の入荷データ。
 * 入荷商品、入荷数量、そして在庫の増加/移動情報を保持する。
 */
@Table2(table = "gs_supp_incoming", finder = SupplierIncoming.SupplierIncomingFinder.class,
  description = "仕入先からの入荷レコード",
  index = "0:sin_suspended", prefix = "sin")
public class SupplierIncoming extends Record {

  private static final Log log = LogFactory.getLog(SupplierIncoming.class);

  /**
   * sin_type stores the ordinal of this enum, so NORMAL is 0, PARENT 1 and CHILD 2, and the
   * constant order must stay fixed.
   */
  public static enum DivisionType {
    NORMAL("通常"),
    PARENT("分割親"),
    CHILD("分割子"),
    ;
    public final String desc;
    DivisionType(String desc) { this.desc = desc; }

    // 文字列配列
    public static final String[] descriptions = new Converter<DivisionType, String>(String.class) {
      @Override
      public String convert(DivisionType x) {
        return x.desc;
      }

    }.toTypedArray(values());
  }

  /**
   * 仕入先情報
   */
  @Column(ref = Supplier.class, description="仕入先ID")
  public Long sin_supplier_id;

  /**
   * 入荷商品
   */
  @Column(ref = Goods.class, description="入荷商品ID")
  public Long sin_goods_id;

  /**
   * 入荷数量
   */
  @Column(description="数量", type=Double.class)
  public GsQuantity sin_quantity;

  /**
   * 商品への発注データ。
   */
  @Column(ref = SuppOrderGoods.class, nullable = true, description="発注商品レコードへの参照。発注の無い場合はnull")
  public Long sin_order_goods_id;

  /**
   * 仕入商品への参照。
   */
  @Column(ref = SupplierBuyingGoods.class, nullable = true, description="仕入商品レコードへの参照。仕入未処理の場合はnullだが、\n必ずnull以外の値になることが期待される。")
  public Long sin_buying_goods_id;

  /**
   * グループ
   */
  @Column(ref = SupplierIncomingGroup.class)
  public Long sin_group_id;

  /**
   * 処理中状態の場合はtrue。処理済みに成った場合にfalseに成る。
   */
  @Column(description="保留")
  public boolean sin_suspended = true;

  /**
   * 簡易に登録された仕入レコードか否か。
   */
  @Column(description="簡易登録フラグ。sin_goods_idは簡易登録商品を示す")
  public boolean sin_simple_register = false;

  /**
   * 「入荷分割」情報。複数の在庫や発注へ分割されることがある。
   */
  @Column(description="振分情報", nullable = true)
  public byte[] sin_div_info;

  /**
   * タイプ。入荷分割の参照関係を示す。
   * NORMAL:単一のSupplierIncoming。
   * PARENT:入荷分割の親。
   * CHILD:入荷分割の子。
   */
  @Column(description="タイプ")
  public int sin_type;

  /**
   * 商品のオプション
   */
  @Column(ref = GoodsExtra.class, nullable = true)
  public Long sin_goods_extra_id;

  /**
   * 期限管理をする場合、入荷した商品中の最早期限日
   */
  @Column(nullable = true, description="期限管理をする場合、入荷した商品中の最早期限日")
  public EDate sin_earliest_limit;

  /**
   * 仕入先情報
   */
  public Supplier getSupplier() {
    return (Supplier)getSession().getById(sin_supplier_id);
  }

  /**
   * 商品のサブクラス
   */
  public GoodsExtra getGoodsExtra() {
    return (GoodsExtra)getSession().getById(sin_goods_extra_id);
  }

  /**
   * 商品のサブクラス名称
   */
  public String getGoodsExtraName() {
    GoodsExtra goodsExtra = getGoodsExtra();
    // When getGoodsExtra yields null, null is returned, and getGoodsDisplayName then passes null
    // as the extra name.
    if (goodsExtra != null) return goodsExtra.goe_name;
    return null;
  }

  /**
   * オプションつきの商品表示
   */
  public String getGoodsDisplayName() {
    return Goods.getDisplayName(getGoods(), getGoodsExtraName());
  }

  /**
   * タイプを設定する
   */
  public void setType(DivisionType type) {
    sin_type = type.ordinal();
  }

  /**
   * タイプを取得する
   * @return タイプ。記録されていない場合はNORMAL
   */
  public DivisionType getType() {
    // An int field starts at 0, so a type never set reads as NORMAL; a value of 3 or more throws
    // ArrayIndexOutOfBoundsException.
    return DivisionType.values()[sin_type];
  }

  /**
   * 仕入れ者に対する商品発注情報
   */
  public SuppOrderGoods getOrderGoods() {
    return (SuppOrderGoods)getSession().getById(sin_order_goods_id);
  }

  /**
   * 仕入商品情報
   */
  public SupplierBuyingGoods getBuyingGoods() {
    return (SupplierBuyingGoods)getSession().getById(sin_buying_goods_id);
  }

  /**
   * 分割状況を取得する。
   *
   *  注意: 旧式のDivInfoが格納されている場合は新式のDivisionInfoに変換して返す。
   *  記録が無い場合は空のDivisionInfoを返す。
   */
  public DivisionInfo getDivInfo() {

    // The stored bytes may hold either the legacy DivInfo or a DivisionInfo, and the runtime type
    // decides which path is taken.
    Object obj = ByteCodec.deserialize(sin_div_info);
    if (log.isTraceEnabled()) {
      log.trace("getDivInfo " + obj);
    }
    DivisionInfo divisionInfo;
    if (obj instanceof DivInfo) {
      divisionInfo = convertLegacyDivInfo((DivInfo)obj);
    } else {
      divisionInfo = (DivisionInfo)obj;
    }

    // A missing record becomes an empty DivisionInfo, so callers never receive null.
    if (divisionInfo == null) divisionInfo = new DivisionInfo();
    // Goods are attached on every read because the goods fields are transient.
    // DivisionSlot.toString and delete both assert that goods is set.
    divisionInfo.attachGoods(getGoods());
    return divisionInfo;
  }



  /**
   * 分割状況を設定する
   */
  public void setDivInfo(DivisionInfo data) {
    // Stores the info as bytes through MapCodec; getDivInfo reads them back with ByteCodec.
    this.sin_div_info = MapCodec.serializeToBytes(data);
  }

  /**
   * 商品
   */
  public Goods getGoods() {
    return (Goods)getSession().getById(sin_goods_id);
  }

  /**
   * グループ
   * @return グループ
   */
  public SupplierIncomingGroup getGroup() {
    SupplierIncomingGroup.SupplierIncomingGroupStore supplierIncomingGroupStore =
      (SupplierIncomingGroup.SupplierIncomingGroupStore)getSession().getStore(SupplierIncomingGroup.class);
    return supplierIncomingGroupStore.findById(sin_group_id);
  }



  public void onDelete(Object conn) {

    // The division info is read before delete, so its slots are processed while the record still
    // exists.
    DivisionInfo divInfo = getDivInfo();
    if (divInfo != null) divInfo.deleteSlots(getSession());
    delete(conn);
  }

  /**
   * 旧式の入荷分割情報
   *  注意: DivInfoとDivisionInfoは互換性が無い
   */
  @Deprecated
  @Persistent
  private static class DivInfo implements Serializable {
    /**
     * The legacy classes keep their names, fields and serialVersionUID so that Java serialization
     * can still read old stored bytes into them.
     */
    private static final long serialVersionUID = 1L;
    private ArrayList<DivSlot> slotList = new ArrayList<DivSlot>();
  }

  /**
   * 旧式の入荷分割スロット。DivisionSlotが新式
   *
   */
  @Deprecated
  @Persistent
  private static class DivSlot implements Serializable {
    private static final long serialVersionUID = 1L;

    private int quantity;
    private Long depotId;
    private Long locId;
    private Long orderChainId;

  }

  /**
   * 互換性のない旧形式を新式に変換する
   */
  private DivisionInfo convertLegacyDivInfo(DivInfo oldInfo) {

    DivisionInfo newInfo = new DivisionInfo();
    for (DivSlot oldSlot: oldInfo.slotList) {
      // Each legacy slot becomes one DivisionSlot in the same order: its int quantity is wrapped
      // in GsQuantity and its ids are copied as they are.
      DivisionSlot newSlot = new DivisionSlot(
        new GsQuantity(Integer.valueOf(oldSlot.quantity)),
        oldSlot.depotId, oldSlot.locId, oldSlot.orderChainId
      );
      newInfo.slotList.add(newSlot);
    }
    return newInfo;
  }

  /**
   * 入荷分割を表すクラス。
   * <UL>
   * <LI>Depot未指定、ロケ未指定の場合：在庫への登録または移動は無し
   * <LI>Depot指定、ロケ未指定の場合：在庫倉庫に登録
   * <LI>ロケ指定の場合：ロケに登録
   * <LI>受注指定の場合：受注に割り当て
   * </UL>
   */
  @Persistent
  public static class DivisionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The slot list is the serialized content; goods is transient and is set only by attachGoods.
     */
    protected ArrayList<DivisionSlot> slotList = new ArrayList<DivisionSlot>();

    protected transient Goods goods;

    /**
     * Record側Goodsを反映する
     */
    private void attachGoods(Goods goods) {
      this.goods = goods;
      // Passes the goods on to every slot, because slots use it for session access and assertions.
      for (DivisionSlot slot: slotList) slot.attachGoods(goods);
    }

    public void addSlot(DivisionSlot slot) {
      slotList.add(slot);
    }

    public ArrayList<DivisionSlot> getSlots() {
      // Returns a copy, so callers cannot add or remove slots except through addSlot; the slot
      // objects themselves are shared.
      return new ArrayList<DivisionSlot>(slotList);
    }

    private void deleteSlots(Session session) {
      // Each slot's delete relies on goods having been attached, as getDivInfo does.
      for (DivisionSlot slot: slotList) slot.delete();
    }

    /**
     * 受注への割り当てを持つスロットがあるか否か
     */
    public boolean hasOrderChain() {
      for (DivisionSlot slot: slotList) {
        // One slot assigned to a customer order is enough to return true; an empty list returns
        // false.
        if (slot.orderChainId != null) return true;
      }
      return false;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      for (DivisionSlot slot: slotList) {
        // Writes one line per slot, each ending in a newline, so an empty info gives an empty
        // string.
        sb.append(slot.toString()).append("\n");
      }
      return sb.toString();
    }

  }

  /**
   * 分割スロット。数量、移動先情報、受注IDを保持する。
   */
  @Persistent
  public static class DivisionSlot implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The fields are final, so a slot's quantity and targets never change after construction; only
     * the transient goods is set later.
     */
    public final GsQuantity quantity;
    public final Long depotId;
    public final Long locId;
    public final Long orderChainId;
    protected transient Goods goods;

    public DivisionSlot(GsQuantity quantity, Long depotId, Long locId, Long orderChainId) {

      if (log.isTraceEnabled()) {
        log.trace("DivSlot " + quantity + "," + depotId + "," + locId + "," + orderChainId);
      }
      this.quantity = quantity;
      this.depotId = depotId;
      this.locId = locId;
      this.orderChainId = orderChainId;
    }

    private void attachGoods(Goods goods) {
      this.goods = goods;
    }

    private void delete() {
      assert(goods != null);

    }

    @Override
    public String toString() {
      // goods must already be attached, since its session is used to look up every record this
      // slot references.
      assert(goods != null);
      Session cd = goods.getSession();
      StringBuilder sb = new StringBuilder();
      // ロケへ登録
      if (locId != null) {
        DepotLocation.DepotLocationStore depotLocationStore = (DepotLocation.DepotLocationStore)cd.getStore(DepotLocation.class);
        DepotLocation location = depotLocationStore.findById(locId);
        sb.append("[ﾛｹ] ");
        // A location or depot id whose record no longer exists is shown with a vanished marker
        // instead of failing.
        if (location == null) {
          sb.append("（ロケ消滅）");
        } else {
          sb.append(location.getFullNumber());
        }
        sb.append("へ　　").append(quantity).append(" 個");
      }
      // 倉庫へ登録
      else if (depotId != null) {
        sb.append("[ﾃﾞﾎﾟ] ");
        Depot.DepotStore depotStore = (Depot.DepotStore)cd.getStore(Depot.class);
        Depot depot = depotStore.findById(depotId);
        if (depot == null) {
          sb.append("（デポ消滅）");
        } else {
          // The depot text is built for this slot's goods id, so it depends on the attached goods.
          sb.append(depot.describeLocations(goods.f_id));
        }
        sb.append("へ　　").append(quantity).append(" 個");
      }
      // 未登録
      else {
        sb.append("在庫の増加/移動はありません");
      }
      // 受注商品割り当て
      if (orderChainId != null) {
        OrderChain.OrderChainFinder orderChainStore = (OrderChain.OrderChainFinder)cd.getStore(OrderChain.class);
        OrderChain orderChain = orderChainStore.findById(orderChainId);
        CustomerTradeGoods custTradeGoods = orderChain.getCustTradeGoods();
        CustomerTrade custTrade = custTradeGoods.getCustomerTrade();
        Trace trace = custTrade.getTrace();
        Customer customer = custTrade.getCustomer();
        sb.append("　　").append(customer.cst_code).append("：").append(customer.getName()).append("様（").append(trace.trc_date.toString()).append("受注）");
      }
      return sb.toString();
    }

  }

  /**
   * ストア
   */
  public static class SupplierIncomingFinder extends Store<SupplierIncoming> {

    public SupplierIncomingFinder(Session session, TableMapping mapping) {
     super(session, mapping);
    }

    /**
     * 指定された仕入れ商品に対するSupplierIncomingを見つける
     * @param orderGoods 仕入れ商品
     * @return SupplierIncoming
     */
    public SupplierIncoming[] findByOrderGoods(SuppOrderGoods orderGoods) {
      // Matches on the order goods id only, and the argument must not be null because its f_id is
      // read.
      return getWhere(null, "sin_order_goods_id=" + orderGoods.f_id);
    }

    /**
     * 保留のもの
     */
    public SupplierIncoming[] findSuspended() {
      // Suspended is stored as 1, and new objects start suspended because sin_suspended is
      // initialized to true.
      return getWhere(null, "sin_suspended=1");
    }

  }

  /**
   * SupplierIncoming系テーブル一式
   *
   */
  public static class SupplierIncomingTable extends SchemaBase<SupplierIncoming> {

    public SchemaRef<Supplier> supplierTable;

    public SchemaRef<Group2> brTable;

    public SchemaRef<Goods> goodsTable;

    public SchemaRef<SupplierIncomingGroup> groupTable;

    public SchemaRef<Trace> traceTable;

    public SchemaRef<Staff> accountTable;

    public SchemaRef<Person> brNTable;

    public SupplierIncomingTable(Session session) {
      super(session, SupplierIncoming.class);
      // Stages are listed so that each SchemaRef comes after the stage it is built from. Supplier,
      // goods and group hang off the incoming query, the Group2 table hangs off supplier, and
      // trace, staff and person form a chain from the group.
      this.list = new SchemaSet(
        session,
        new Stage[] {
          query = new SchemaEntry<SupplierIncoming>(SupplierIncoming.class),
          supplierTable = new SchemaRef<Supplier>(Supplier.class, query),
          brTable = new SchemaRef<Group2>(Group2.class, supplierTable),
          goodsTable = new SchemaRef<Goods>(Goods.class, query),
          groupTable = new SchemaRef<SupplierIncomingGroup>(SupplierIncomingGroup.class, query),
          traceTable = new SchemaRef<Trace>(Trace.class, groupTable),
          accountTable = new SchemaRef<Staff>(Staff.class, traceTable),
          brNTable = new SchemaRef<Person>(Person.class, accountTable)
        }
      );
    }

  }
}
