/*
 * Defines loss reasons as records holding a single reason text of up to 50 characters.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * ロス理由。
 */
@Table2(tableName = "gs_loss_reason", entityType = LossReason.LossReasonStore.class, sequence = "lsr")
public class LossReason extends Record {
  /** 理由の説明 */
  @Column(description = "ロス理由文字列", size = 50)
  public String lsr_reason;

  /**
   * Adds no queries beyond those that Store provides.
   */
  public static class LossReasonStore extends Store<LossReason> {
    public LossReasonStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }
  }
}
