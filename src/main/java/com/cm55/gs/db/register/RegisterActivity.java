/*
 * One cash movement of a register outside of sales (入金, 出金), stored in gs_regi_activity: its
 * amount, type, kind, payment method and the trace that tells when, where and by whom it was
 * entered. A voided movement keeps its row with rac_active false. RegisterActivityMapping lists the
 * rows with their trace, staff, staff person, kind and method for the activity grid.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.Stage;

/**
 * レジ入出金記録
 */
@Table2(tableName="gs_regi_activity", entityType=RegisterActivity.RegisterActivityStore.class, sequence="rac", comment="レジ入出金記録")
public class RegisterActivity extends Record {

  @Column(ref=Trace.class, comment="トレース", indexed=true)
  public Long rac_trace_id;

  @Column(comment="タイプ")
  public int rac_type;

  @Column(ref=RegisterActKind.class, comment="種別")
  public Long rac_kind_id;

  @Column(ref=PaymentMethod.class, comment="金種")
  public Long rac_method_id;

  @Column(comment="金額", type=Integer.class)
  public GsMoney rac_amount = GsMoney.ZERO;

  @Column(comment="有効。削除されたものはfalse")
  public boolean rac_active = true;

  public RegisterType getType() {
    return RegisterType.values()[rac_type];
  }

  public void setType(RegisterType type) {
    rac_type = type.ordinal();
  }

  public Trace getTrace() {
    return getSession().getById(rac_trace_id);
  }

  public Long getTerminalId() {
    return getTrace().trc_terminal_id;
  }

  public RegisterActKind getKind() {
    return getSession().getById(rac_kind_id);
  }

  public PaymentMethod getMethod() {
    return getSession().getById(rac_method_id);
  }

  public static class RegisterActivityStore extends Store<RegisterActivity> {
    public RegisterActivityStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }

  /** 入出金記録とトレース、担当者、種別、金種 */
  public static class RegisterActivityMapping extends SchemaBase<RegisterActivity> {
    public SchemaRef<Trace> traceRef;
    public SchemaRef<Staff> staffRef;
    public SchemaRef<Person> branchRef;
    public SchemaRef<RegisterActKind> kindRef;
    public SchemaRef<PaymentMethod> methodRef;

    public RegisterActivityMapping(Session session) {
      super(session, RegisterActivity.class);
      list = new SchemaSet(session, new Stage[] {
          query,
          traceRef = new SchemaRef<>(Trace.class, query),
          staffRef = new SchemaRef<>(Staff.class, traceRef),
          branchRef = new SchemaRef<>(Person.class, staffRef),
          kindRef = new SchemaRef<>(RegisterActKind.class, query),
          methodRef = new SchemaRef<>(PaymentMethod.class, query)
      });
    }
  }
}
