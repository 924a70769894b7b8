/*
 * Records one loss or disposal event: a trace, a reason, optional remarks or a supplier order, and
 * running totals of purchase cost split into body, tax and carfare. The lost goods lines are held
 * in LossGoods and fetched by the loss ID, and addCost adds their costs into the totals.
 * LossRelations describes a schema that loads a loss together with its reason, its trace and the
 * records chained from the trace.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.IdSource.SchemaEntry;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 紛失・廃棄
 *
 *
 */
@Table2(
    tableName="gs_loss",
    entityType=Loss.LossDao.class,
    sequence="los"
)
public class Loss extends Record {

  private static final Logger log = LoggerFactory.getLogger(Loss.class);

  /**
   * ストア
   */
  public static class LossDao extends Store<Loss> {
    public LossDao(Session s, TableMapping m) {super(s, m);}
  }

  /**
   * トレース
   */
  @Column(references=Trace.class, label="トレース")
  public Long los_trace_id;

  /**
   * ロス理由
   */
  @Column(references=LossReason.class, label="ロス理由ＩＤ")
  public Long los_reason_id;

  /**
   * 備考
   */
  @Column(size=0, nullable=true, label="備考")
  public String los_remarks;

  /**
   * 仕入額の本体価格総額
   */
  @Column(label="仕入額本体価格総額", type=Double.class)
  public GsPrice los_body_price = GsPrice.ZERO;

  /**
   * 仕入額の税額総額
   */
  @Column(label="仕入額税額総額", type=Double.class)
  public GsPrice los_tax_price = GsPrice.ZERO;

  /**
   * 仕入額の運賃総額.
   */
  @Column(label="税込運賃総額", type=Double.class)
  public GsPrice los_carfare = GsPrice.ZERO;

  /**
   * Set only for losses tied to a supplier order; getRemarks falls back to it for its text.
   */
  @Column(references=SupplierOrder.class, nullable=true)
  public Long los_supp_order_id;

  ////////////////////////////////////////////////////////////////////////////////
  //
  // モデルメソッド
  //
  ////////////////////////////////////////////////////////////////////////////////

  /**
   * トレース
   */
  public Trace getTrace() {return (Trace)findById(los_trace_id);}

  public LossReason getReason() {return (LossReason)findById(los_reason_id);}
  public SupplierOrder getSuppOrder() {return (SupplierOrder)findById(los_supp_order_id);}

  /**
   * ロス品物
   */
  public LossGoods[] getLossItems() {
    // Items are found by this record's f_id through the LossGoods store, with one query per call.
    LossGoods.LossGoodsStore store = (LossGoods.LossGoodsStore)getSession().getRelated(LossGoods.class);
    return store.findByLoss(f_id);
  }

  /**
   * Adds unit cost times quantity to each total; e.g. body 200, tax 20 and carfare 5 at quantity 3
   * add 600, 60 and 15. The totals start at zero, so calling this once per lost item builds the
   * cost of the whole loss.
   */
  public void addCost(PriceSet unitCost, GsQuantity quantity) {
    los_body_price = los_body_price.add(unitCost.bodyPrice.multiplyBy(quantity));
    los_tax_price = los_tax_price.add(unitCost.taxPrice.multiplyBy(quantity));
    los_carfare = los_carfare.add(unitCost.carfare.multiplyBy(quantity));
  }

  /**
   * 備考
   */
  public String getRemarks() {
    // Explicit remarks win. Otherwise the text is built from the supplier order's supplier name
    // and its trace date, and a loss with neither gets an empty string.
    if (los_remarks != null) return los_remarks;

    SupplierOrder suppOrder = getSuppOrder();
    if (suppOrder == null) return "";
    return suppOrder.getSupplier().getName() + " 返品申請日："+suppOrder.getTrace().trc_date;
  }

  ////////////////////////////////////////////////////////////////////////////////
  //
  // 関連レコードを同時に取得するスキーマ
  //
  ////////////////////////////////////////////////////////////////////////////////
  public static class LossRelations extends SchemaBase<Loss> {

    public SchemaRef<Trace> traceRef;
    public SchemaRef<LossReason> reasonRef;
    public SchemaRef<Staff> supplyDetailRef;
    public SchemaRef<Person> invoiceRef;

    public LossRelations(Session session) {
      super(session, Loss.class);
      // Order matters within the array: each SchemaRef is built from an element created before it,
      // which gives the chain Loss to reason and trace, trace to Staff, and Staff to Person. The
      // inherited query and list fields are assigned here.
      list = new SchemaSet(session, new Stage[] {
          query = new SchemaEntry<>(Loss.class) ,
          reasonRef = new SchemaRef<>(LossReason.class, query),
          traceRef = new SchemaRef<>(Trace.class, query),
          supplyDetailRef = new SchemaRef<>(Staff.class, traceRef),
          invoiceRef = new SchemaRef<>(Person.class, supplyDetailRef)
      });
    }
  }

}
