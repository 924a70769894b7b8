/*
 * Records one customer payment received and ties it to the trace of the event that produced it.
 * Each record holds the amount, payment method, change, fee borne, small-difference discount,
 * point figures and a state stored as an enum ordinal. The store creates sales-time receipts per
 * trace and payment method, replacing any earlier receipt for the same pair, and finds them by
 * trace or counts them by state. updateCloseCount keeps crc_close_count in step with the closed
 * pay allocations that reference this receipt. The nested mapping class describes how the receipt
 * joins to its trace, terminal, staff, payment method, customer and bank.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DbException;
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
import com.cm55.util.EDate;

import java.util.Set;

/**
 * 顧客入金レコード
 */
@Table2(name="gs_cust_receiving",indexes="0:crc_state",desc="顧客入金",prefix="crc",store=CustomerReceiving.CustomerReceivingStore.class)
public class CustomerReceiving extends Record {

  /** 入金の状態 */
  public enum ReceivingState {
    /** 無効 */
    INVALID("無効"),
    /** 消込済み */
    RECONCILED("○消込済"),
    /** 保留中 */
    SUSPENDED("△保留中"),
    /** 削除済 */
    DELETED("×削除済"),
    /**
     * Stored states are ordinals, so appending a constant keeps existing rows' meaning while
     * reordering the constants would change it.
     */
    ;

    public final String desc;
    private ReceivingState(String desc) {
      this.desc = desc;
    }
  }

  /** この入金はどのイベントで発生したものか。 */
  @Column(desc="トレース",ref=Trace.class)
  public Long crc_trace_id;

  /** 販売イベントで生じた入金か否か */
  @Column(desc="販売と同時に入金されたことを示す。たいていは現金、ポイント、商品券などの場合")
  public boolean crc_on_sales;

  /**
   * 支払顧客への参照。不明の場合もある。また支払顧客と割当顧客は異なる
   */
  @Column(desc="支払顧客への参照。不明の場合もある。また支払顧客と割当顧客は異なる",ref=Customer.class,nullable=true)
  public Long crc_customer_id;


  /** 入金金額 */
  @Column(desc="入金金額",type=Integer.class)
  public GsMoney crc_amount;

  public GsMoney netAmount() {
    // Adds the fee borne and the payment-time discount to the received amount to give the amount
    // settled: 9560 received with a 440 fee and no discount counts as 10000.
    return crc_amount.add(crc_transfer_fee).add(crc_discount);
  }

  /** 状態 */
  @Column(desc="状態")
  public int crc_state;
  public ReceivingState getState() {
    // A stored value outside the constant range throws ArrayIndexOutOfBoundsException.
    return ReceivingState.values()[crc_state];
  }
  public void setState(ReceivingState state) {
    crc_state = state.ordinal();
  }

  /** おつり。入金金額とお釣り額を加算したものがお預かり金額 */
  @Column(desc="お釣り。入金金額とお釣り額を加算したものがお預かり金額",type=Integer.class)
  public GsMoney crc_change = GsMoney.ZERO;

  /** 入金支払方法 */
  @Column(desc="顧客支払方法",ref=PaymentMethod.class)
  public Long crc_method_id;

  /** （銀行入金などの場合の）振込日。処理日とは異なる場合がある。 */
  @Column(desc="（銀行入金などの場合の）振込日。処理日とは異なる場合がある。",nullable=true)
  public EDate crc_remit_date;

  /** こちらが負担した場合の振込手数料 */
  @Column(desc="こちらが負担した場合の振込手数料",type=Integer.class)
  public GsMoney crc_transfer_fee = GsMoney.ZERO;

  /** 入金時値引き。請求金額とのわずかな差のある場合の値引き */
  @Column(desc="入金時値引き。請求金額とのわずかな差のある場合の値引き",type=Integer.class)
  public GsMoney crc_discount = GsMoney.ZERO;

  @Column(desc="この入金でポイントが発生したが付加されていない場合に正値として表現する",type=Integer.class)
  public GsMoney crc_suspended_point = GsMoney.ZERO;

  @Column(desc="この入金でポイントを付加した場合は正値、削除した場合は負値\n",type=Integer.class)
  public GsMoney crc_point_amount = GsMoney.ZERO;

  /** 銀行振込の場合の支払銀行 */
  @Column(desc="支払銀行",ref=Bank.class,nullable=true)
  public Long crc_bank_id;

  @Column(desc="備考",size=0,nullable=true)
  public String crc_remarks;

  /**
   * この入金に紐づく割当てのうち、締められているものの数
   */
  @Column(desc="締め数。この入金にぶらさがる割当てのうち、締められているものの数")
  public int crc_close_count;

  /** 売掛入金か否か */
  @Column(desc="売掛入金")
  public boolean crc_receivable;

  @Override
  public String toString() {
    return getState().desc + ", on_sales:" + crc_on_sales + ", amount:" + crc_amount +", change:" + crc_change;
  }

  public Trace getTrace() {return ((Trace.TraceStore)getSession().getStore(Trace.class)).findById(crc_trace_id);}
  public PaymentMethod getMethod() {return ((PaymentMethod.PaymentMethodStore)getSession().getStore(PaymentMethod.class)).findById(crc_method_id);}
  public Bank getBank() {
    if (crc_bank_id == null) return null;
    return ((Bank.BankStore)getSession().getStore(Bank.class)).findById(crc_bank_id);
  }
  public PayAllocation[] getPayAllocs() {return ((PayAllocation.PayAllocationStore)getSession().getStore(PayAllocation.class)).getWhere(null,"cpa_cust_receiving_id="+ f_id);}
  public Customer getCustomer() {
    if (crc_customer_id == null) return null;
    return ((Customer.CustomerStore)getSession().getStore(Customer.class)).findById(crc_customer_id);
  }

  /** お預かり金額（入金金額＋お釣り） */
  public GsMoney depositAmount() {
    // For example, a receipt of 800 with 200 in change means the customer handed over 1000.
    return crc_amount.add(crc_change);
  }

  /** 締められた割当ての数を数え直して書き込む */
  public void updateCloseCount() {
    // Recounts, by query, the allocations of this receipt whose cpa_close_number is nonzero and
    // saves the count at once, so the value reflects the allocations as they stand at call time.
    crc_close_count = getSession().queryInt("select count(*) from gs_cust_pay_alloc where cpa_close_number<>0 and cpa_cust_receiving_id=" + f_id);
    write(null);
  }

  public static class CustomerReceivingStore extends Store<CustomerReceiving> {

    public CustomerReceivingStore(Session session, TableMapping table) {
      super(session,table);
    }

    public int countByState(ReceivingState state) {
      QueryResult qr = session.queryResult("select count(*) from gs_cust_receiving where crc_state="+state.ordinal());
      try {
        qr.next();
        Number n = qr.getNumber(0);
        // A null count value is returned as 0 instead of being unboxed.
        if (n == null) return 0;
        return n.intValue();
      } finally {
        qr.close();
      }
    }

    public CustomerReceiving createWithSystem(Long traceId, PaymentMethod.PaymentSystem system,GsMoney amount) {
      PaymentMethod.PaymentMethodStore paymentMethodStore = (PaymentMethod.PaymentMethodStore)session.getStore(PaymentMethod.class);
      // Resolves the payment method from the PaymentSystem value and delegates to create, so the
      // same replace-then-insert rules apply.
      PaymentMethod paymentMethod = paymentMethodStore.findBySystem(system);
      return create(traceId,paymentMethod,amount);
    }

    /**
     * 当該トレースに関する入金を作成する。
     */
    public CustomerReceiving create(Long traceId, PaymentMethod paymentMethod, GsMoney amount) {

      // 同じトレース・同じ支払方法の既存の入金を削除する
      deleteWhere(null,"crc_trace_id="+traceId+" and crc_method_id=" + paymentMethod.f_id);

      // 入金が0の場合には入金レコードは作成しない
      if (amount.isZero()) return null;

      // Reached only for nonzero amounts. Because the delete above always runs first, calling
      // create with a zero amount removes an earlier receipt for the same trace and method and
      // returns null.
      CustomerReceiving cr = newRecord();
      cr.crc_amount = amount;
      cr.crc_method_id = paymentMethod.f_id;
      cr.crc_trace_id = traceId;
      cr.crc_on_sales = true; // 販売時の入金
      cr.insert(null);
      return cr;
    }

    /**
     * 当該トレースに関連する入金を検索する。
     * @param traceId 対象となるトレースのID
     * @return 該当するもの。なければ要素数0の配列
     */
    public CustomerReceiving[] findByTraceId(Long traceId) {
      // Returns an empty array when nothing matches. The check that follows on crc_on_sales runs
      // only with assertions enabled.
      CustomerReceiving receivings[] = queryRecords(null,"crc_trace_id="+traceId);
      // トレースに紐づく入金はすべて販売時の入金である
      for (CustomerReceiving r: receivings) {  assert r.crc_on_sales; }
      return receivings;
    }

    /**
     * 指定日より前のトレースに紐づく入金レコードを削除する。
     */
    public void deleteBefore(EDate date) {

      Transaction savept = session.setSavePoint();
      try {
        // The join on crc_trace_id picks receipts whose trace date is earlier than the bound date
        // parameter.
        String sql = "select CRC.f_id from gs_cust_receiving CRC left outer join gs_trace TRC on TRC.f_id=crc_trace_id where trc_date < ? ";

        Set<Long> recIds = session.querySet(sql,date);
        for (Long recId: recIds) {
          CustomerReceiving cr = (CustomerReceiving)session.getRecord(recId);
          try {
            // A DbException on one record is caught, so that record stays and the loop goes on
            // with the remaining IDs.
            cr.delete(null);
          } catch (DbException e) {
            // 削除できない入金はそのまま残す
          }
        }
        // The commit is reached only if the loop finishes. Any other exception skips it and goes
        // straight to the finally rollback.
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
  }


  public static class CustomerReceivingMapping extends SchemaBase<CustomerReceiving> {
    public CustomerReceivingMapping(Session session) {
      super(session,CustomerReceiving.class);
      // Each SchemaRef names its parent stage, which forms a tree. Trace, method, customer and
      // bank hang off the receipt query; terminal and staff hang off the trace; person hangs off
      // the staff; and the customer join sits on the customer ref. The assignments inside the
      // array also fill the public fields below.
      list = new SchemaSet(session, new Stage[] {
        (query=new SchemaEntry<CustomerReceiving>(CustomerReceiving.class)),
          (traceRef=new SchemaRef<Trace>(Trace.class,query)),
            (serverRef = new SchemaRef<Terminal>(Terminal.class,traceRef)),
            (ledgerRef = new SchemaRef<Staff>(Staff.class,traceRef)),
              (ledgerEntryRef = new SchemaRef<Person>(Person.class,ledgerRef)),
            (methodRef=new SchemaRef<PaymentMethod>(PaymentMethod.class,query)),
            (customerRef=new SchemaRef<Customer>(Customer.class,query)),
              (customerLink=new CustomerJoin(customerRef)),
          (bankRef=new SchemaRef<Bank>(Bank.class,query))
      });
    }

    /**
     * Public handles to the stages built in the constructor, so callers can address each joined
     * table.
     */
    public SchemaRef<Customer> customerRef;
    public CustomerJoin customerLink;
    public SchemaRef<Trace> traceRef;
    public SchemaRef<Terminal> serverRef;
    public SchemaRef<Staff> ledgerRef;
    public SchemaRef<Person> ledgerEntryRef;
    public SchemaRef<Bank> bankRef;
    public SchemaRef<PaymentMethod> methodRef;
  }

}
