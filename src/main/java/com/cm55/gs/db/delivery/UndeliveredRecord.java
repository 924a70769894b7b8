/*
 * Record of goods brought back from a delivery (持ち帰り記録), in gs_undeliv_record: when
 * (trace), which delivery goods line, how many, and why. The delivery completion writes one per
 * line with an undelivered quantity; the undelivered list shows them in trace order.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * 持ち帰り記録
 */
@Table2(tableName = "gs_undeliv_record", entityType = UndeliveredRecord.UndeliveredRecordStore.class, sequence = "urd")
public class UndeliveredRecord extends Record {

  /** トレースID */
  @Column(references = Trace.class, comment = "トレースID")
  public Long urd_trace_id;

  /** 配送商品ID */
  @Column(references = DeliveryRecord.class, comment = "配送商品ID", indexed = true)
  public Long urd_delivery_goods_id;

  /** 持ち帰り数量 */
  @Column(type = Double.class, comment = "数量")
  public GsQuantity urd_quantity = GsQuantity.ZERO;

  /** 持ち帰り理由ID */
  @Column(references = UndeliveredReason.class, comment = "持ち帰り理由ID", nullable = true)
  public Long urd_undeliv_reason_id;

  public Trace getTrace() {
    return getSession().getById(urd_trace_id);
  }

  public DeliveryRecord getDeliveryGoods() {
    return getSession().getById(urd_delivery_goods_id);
  }

  public UndeliveredReason getReason() {
    if (urd_undeliv_reason_id == null) return null;
    return getSession().getById(urd_undeliv_reason_id);
  }

  public static class UndeliveredRecordStore extends Store<UndeliveredRecord> {
    public UndeliveredRecordStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
