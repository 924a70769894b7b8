/*
 * Holds one order, or return, placed with a supplier and tied to a trace record. It keeps running
 * totals and two completion marks. recalcStatus rebuilds both from the order's SuppOrderGoods rows
 * and OrderGroup rows, derives the status from them, and writes the record. The accessors resolve
 * the stored ids through the session. deleteWithAll removes the goods lines, then the groups, the
 * order and its trace, all inside one savepoint. The destination text comes from a direct-ship
 * customer, a return reason, or the customers behind the order chains, checked in that order.
 * SupplierOrderMapping declares the joins a schema query uses around this table.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerJoin;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.OrmException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.IdSource.SchemaEntry;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 仕入先への発注（返品もあり）ごとのレコード。
 * トレースレコードに付与される。
 */
@Table2(
    name="gs_supp_order", comment="仕入先への発注レコード",
    indexes="0:sor_status",
    store=SupplierOrder.SupplierOrderStore.class,
    prefix="sor"
)
public class SupplierOrder extends Record {

  private static final Logger log = LoggerFactory.getLogger(SupplierOrder.class);

  /**
   * Stored as an ordinal in sor_status, so reordering the constants would change the meaning of
   * existing rows.
   */
  static public enum OrderStatus {
    _DELETED("削除済み"),
    PROCESSING("進行中"),
    COMPLETED("完了済み");
    public final String desc;
    OrderStatus(String desc) {
      this.desc = desc;
    }
  }

  @Column(ref=Trace.class,comment="トレースID", weakRef=true)
  public Long  sor_trace_id; // トレースレコード

  @Column(ref=Supplier.class,comment="仕入先")
  public Long sor_supplier_id;

  @Column(ref=SupplierOrderKind.class,comment="発注種類")
  public Long sor_order_kind_id;

  @Column(size=0,comment="備考",nullable=true)
  public String sor_remarks; // 備考

  @Column(comment="直送先顧客", nullable=true, ref=Customer.class)
  public Long sor_direct_cust_id;

  /**
   * Holds a CompletionMark ordinal, read and written through getIncomingCompleted and
   * setIncomingCompleted; sor_buying_completed works the same way.
   */
  @Column(comment="入荷完了。この発注に対するすべての入荷が完了した。返品の場合は発送完了")
  public int sor_incoming_completed;
  @Column(comment="仕入完了。この発注に対するすべての仕入が完了した")
  public int sor_buying_completed;

  @Column(type=Double.class,comment="発注計。発注時の総額。発注以降この値は変更されることは無い")
  public GsPrice sor_total_price=GsPrice.ZERO; // 総額

  @Column(type=Double.class,comment="修正計。仕入処理等によって変更されうる")
  public GsPrice sor_adjust_price=GsPrice.ZERO;
  @Column(type=Double.class,comment="仕入計。仕入処理を行った部分の合計")
  public GsPrice sor_buying_price=GsPrice.ZERO;
  @Column(type=Double.class,comment="入荷（あるいはキャンセル）計。入荷した商品の総額")
  public GsPrice sor_done_price=GsPrice.ZERO;

  @Column(comment="ステータス")
  public int sor_status=OrderStatus.PROCESSING.ordinal();

  @Column(ref=SupplierReturnReason.class,comment="返品理由とともにこの発注が返品発注であることを示す", nullable=true)
  public Long sor_return_reason_id;

  @Column(comment="グループシリアル開始番号")
  public int sor_serial_start;

  @Column(comment="グループシリアル終了番号")
  public int sor_serial_end;

  /**
   * An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
   */
  public OrderStatus getStatus() { return OrderStatus.values()[sor_status]; }
  public void setStatus(OrderStatus status) { this.sor_status = status.ordinal(); }

  public Trace getTrace() {
    return (Trace) getSession().getById(sor_trace_id);
  }

  public Supplier getSupplier() {
    return (Supplier) getSession().getById(sor_supplier_id);
  }

  public SupplierOrderKind getOrderKind() {
    return (SupplierOrderKind) getSession().getById(sor_order_kind_id);
  }

  public Customer getDirectCustomer() {
    return (Customer) getSession().getById(sor_direct_cust_id);
  }

  public SupplierReturnReason getReturnReason() {
    return (SupplierReturnReason) getSession().getById(sor_return_reason_id);
  }

  public SuppOrderGoods[] getOrderGoods() {
    SuppOrderGoods.Store store = (SuppOrderGoods.Store) getSession().getStore(SuppOrderGoods.class);
    return store.findBySuppOrderId(f_id);
  }

  public OrderChain[] getOrderChains() {
    // Flattens the chains of every goods line of this order into one array.
    List<OrderChain> list=new ArrayList<>();
    for (SuppOrderGoods orderGoods:getOrderGoods()) {
      for (OrderChain orderChain: orderGoods.getChains()) {
        list.add(orderChain);
      }
    }
    return list.toArray(new OrderChain[0]);
  }

  /** 対象となる顧客の一覧を得る */
  public Customer[] getCustomers() {
    // The set drops a customer reached through several chains, so the result has no fixed order.
    Set<Customer> set = new HashSet<>();
    for (OrderChain orderChain:getOrderChains()) {
      set.add(orderChain.getCustTradeGoods().getCustomerTrade().getCustomer());
    }
    return set.toArray(new Customer[0]);
  }

  public BuyingGroup[] getBuyingGroups() {
    BuyingGroup.BuyingGroupStore store = (BuyingGroup.BuyingGroupStore) getSession().getStore(BuyingGroup.class);
    // Selects the buying groups whose order group belongs to this order, ordered by id.
    return store.getRecordsBySql((ProgressInfo) null,
      "select B.f_id from gs_supp_buying_group B left outer join gs_supp_order_group G on B.sbp_order_group_id=G.f_id where sgr_supp_order_id="+f_id+" order by B.f_id");
  }

  public void recalcStatus() {
    if (log.isTraceEnabled()) log.trace("recalcStatus ... "+sor_serial_start+"～"+sor_serial_end);

    // 自分の子供たちを計算する
    GsQuantity done, adjusted;

    {
      QueryResult qResult = getSession().queryResult(
        "select sum(sog_adjust_qty),sum(sog_done) from gs_supp_order_goods "
        + " where sog_supp_order_id="+f_id
      );
      try {
        // An aggregate query returns a single row, so one next() call is enough.
        qResult.next();
        adjusted = new GsQuantity(qResult.getNumber(0));
        done = new GsQuantity(qResult.getNumber(1));
      } finally {
        // Closing in finally frees the result even if reading a sum throws.
        qResult.close();
      }
    }
    if (log.isTraceEnabled()) log.trace("done:"+done +", adjusted:"+adjusted);

    // このオーダーにおける対象商品すべてが処理され終わったか
    if (done.compareTo(adjusted) >= 0) {
      setIncomingCompleted(CompletionMark.FULL);
    } else if (done.isZero()) {
      setIncomingCompleted(CompletionMark.NONE);
    } else {
      setIncomingCompleted(CompletionMark.HALF);
    }

    // 総額計算
    {
      Number priceObj = (Number)getSession().queryOne(
        "select sum(sgr_done_price) from gs_supp_order_group "
        + " where sgr_supp_order_id="+f_id
      );
      // A sum over no groups comes back null and is treated as zero.
      if (priceObj == null) priceObj = 0;
      sor_done_price = new GsPrice(priceObj);
    }

    // 修正価格や仕入れ価格
    sor_adjust_price = GsPrice.ZERO;
    sor_buying_price = GsPrice.ZERO;
    OrderGroup[] groups = getOrderGroups();
    if (log.isTraceEnabled()) {
      for (OrderGroup group:groups) {
        log.trace(" group:"+group.sgr_serial +","+ group.sgr_buying_price +","+ group.sgr_buying_completed);
      }
    }

    // 仕入完了は個々のOrderGroupのそれを合成する
    CompletionMark[] buyCompletedArray = new Converter<OrderGroup,CompletionMark>(CompletionMark.class) {
      @Override
      public CompletionMark convert(OrderGroup group) {
        sor_adjust_price = sor_adjust_price.add(group.sgr_adjust_price);
        sor_buying_price = sor_buying_price.add(group.sgr_buying_price);
        return group.getCompletionStatus();
      }
    }.toTypedArray(groups);
    // The order's buying mark is derived from the marks of all its groups.
    CompletionMark mark = CompletionMark.combine(buyCompletedArray);
    setBuyingCompleted(mark);

    // COMPLETED needs both marks FULL; anything less resets the status to PROCESSING, so a
    // completed order can reopen.
    if (getIncomingCompleted()==CompletionMark.FULL && getBuyingCompleted() == CompletionMark.FULL) {
      setStatus(OrderStatus.COMPLETED);
    } else {
      setStatus(OrderStatus.PROCESSING);
    }
    // Persists every total, mark and status set above in one write.
    write(null);

    if (log.isTraceEnabled()) log.trace("inc:"+sor_incoming_completed+", buy:"+sor_buying_completed+", done:"+sor_done_price);
  }

  public OrderGroup[] getOrderGroups() {
    OrderGroup.OrderGroupStore store = (OrderGroup.OrderGroupStore) getSession().getStore(OrderGroup.class);
    return store.findBySuppOrder(this);
  }

  /** 修正計と入荷計から求めた額 */
  public GsPrice getTotalPrice() {
    // For example, an adjusted total of 1000 with 300 done leaves 700.
    return sor_adjust_price.subtract(sor_done_price);
  }

  /** 入荷だけでなく、キャンセルや返品などによって完了したもの。 */
  public CompletionMark getIncomingCompleted() {
    return CompletionMark.values()[sor_incoming_completed];
  }
  private void setIncomingCompleted(CompletionMark value) {
    this.sor_incoming_completed=value.ordinal();
  }

  public CompletionMark getBuyingCompleted() {
    return CompletionMark.values()[sor_buying_completed];
  }
  private void setBuyingCompleted(CompletionMark value) {
    this.sor_buying_completed = value.ordinal();
  }

  /**
   * 削除可能か。
   * 仕入価格もゼロ、実際の入荷などもゼロ、進行中扱いで、グループが入荷なしで仕入れなしでOK
   */
  public boolean isDeletable() {
    // Deletable only while nothing has been bought, received, cancelled or returned, and the order
    // is still in progress.
    if (sor_buying_price.isZero() // 一発仕入の方で仕入れがない
        && sor_done_price.isZero()  // 一発注文の方で入荷、キャンセル、返品なし
        && sor_status == OrderStatus.PROCESSING.ordinal() // ステータスも進行中
        && getBuyingCompleted() == CompletionMark.NONE
        && getIncomingCompleted() == CompletionMark.NONE) {
      return true;
    }
    return false;
  }

  /**
   * オーダー全体の削除
   */
  public void deleteWithAll(Object sender) {
    if (log.isTraceEnabled()) log.trace("deleteWithAll "+f_id);
    // Checked only when assertions are enabled; callers should test isDeletable themselves.
    assert (isDeletable());
    Transaction t = getSession().setSavePoint();
    try {
      Trace trade=getTrace();

      // オーダー全体を削除
      for (OrderGroup sog: getOrderGroups()) {
        for (SuppOrderGoods og: sog.getOrderGoodsArray()) {
          og.delete(null);
        }
        sog.delete(null);
      }

      delete(null);
      // A failure to delete the trace is swallowed, so the order's deletion is still committed.
      try {
        trade.delete(null);
      } catch (OrmException ignored) {
      }
      t.commit();
    } finally {
      // Runs on every exit, undoing the deletes if an exception is thrown before commit.
      t.rollback();
    }
  }

  public String getDestinationText(){
       // A direct-ship customer takes precedence over a return reason; with neither, the customer
       // codes are listed.
       if(sor_direct_cust_id != null){
         return getDeliveryAddress();
       } else if(sor_return_reason_id != null){
         SupplierReturnReason reason = getReturnReason();
         return "返品理由："+reason.srr_reason;
       } else {
         return getCustomerCodesText();
       }
  }

  public String getDeliveryAddress(){
    // Callers must only use this for direct-ship orders.
    assert sor_direct_cust_id != null;

    Session session = getSession();
    Customer.CustomerStore custStore = (Customer.CustomerStore) session.getStore(Customer.class);
    Customer customer = custStore.findById(sor_direct_cust_id);

    String destName;
    Location destLoc;

    // Any party record that is not a Person is cast to Group2.
    Record record = customer.getPartyRecord();
    // 個人
    if (record instanceof Person) {
      Person person = (Person)record;
      destName = person.psn_name;
      destLoc = person.getBranch();
    }
    // 企業
    else {
      Group2 group = (Group2)record;
      destName = group.grp_name;
      destLoc = group.getLocation();
    }

    StringBuilder buf = new StringBuilder();
    // Builds a line of the form name plus honorific, then zip code, then address.
    buf.append("直送先："+destName+"様　");  buf.append(destLoc.loc_zip_code+"　");  buf.append(destLoc.getAddress());
    Phone tel = destLoc.getPhone();
    Phone fax = destLoc.getFax();
    // Phone and fax are appended only when the location has them.
    if (tel!=null) buf.append("TEL:"+tel.phn_number);
    if (fax!=null) buf.append("FAX:"+fax.phn_number);

    return buf.toString();
  }

  public String getCustomerCodesText() {
    Customer[] customers = getCustomers();
    // Orders with no chains produce no text at all.
    if (customers.length == 0) return "";
    StringBuilder buf = new StringBuilder();

    buf.append("客注商品あり。顧客コード：");
    for (int i=0; i<customers.length; i++) {
      Customer customer = customers[i];
      buf.append(""+customer.cst_code);
      // Separators go between codes only, so codes 10 and 20 give "客注商品あり。顧客コード：10、20".
      if (i<(customers.length-1)) buf.append("、");
    }
    return buf.toString();
  }

  /** ストア */
  static public class SupplierOrderStore extends Store<SupplierOrder> {
    public SupplierOrderStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

  }

  /**
   * Defines the join stages a schema query uses to load orders together with their related
   * records.
   */
  static public class SupplierOrderMapping extends SchemaBase<SupplierOrder> {
    public SchemaRef<Supplier> supplierRef;
    public SchemaRef<Group2> groupRef;
    public SchemaRef<Trace> tradeRef;
    public SchemaRef<Staff> staffRef;
    public SchemaRef<Person> personRef;
    public SchemaRef<SupplierOrderKind> orderKindRef;
    public SchemaRef<Customer> customerRef;
    public CustomerJoin customerMapping;
    public OrderChain.OrderChainCacheDef chainMapping;
    public SupplierOrderMapping(Session session) {
      super(session, SupplierOrder.class);

      // Each SchemaRef joins from the stage passed to it: group from supplier, staff from trace,
      // and person from staff, so a stage must be declared after its source.
      list = new SchemaSet(session, new Stage[] {
        query = new SchemaEntry<>(SupplierOrder.class),

        supplierRef = new SchemaRef<>(Supplier.class, query),
        groupRef = new SchemaRef<>(Group2.class, supplierRef),
        tradeRef = new SchemaRef<>(Trace.class, query),
        staffRef = new SchemaRef<>(Staff.class, tradeRef),
        personRef = new SchemaRef<>(Person.class, staffRef),
        orderKindRef = new SchemaRef<>(SupplierOrderKind.class, query),
        customerRef = new SchemaRef<>(Customer.class, query),
        customerMapping =new CustomerJoin(customerRef),
        chainMapping = new OrderChain.OrderChainCacheDef(query)
      });
    }
  }

}
