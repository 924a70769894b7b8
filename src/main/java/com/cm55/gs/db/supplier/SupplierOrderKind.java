/*
 * Describes an order kind by name and by whether an order sheet is printed or mail is sent for it.
 * Its store adds nothing to the base Store beyond the constructor.
 */
package com.cm55.gs.db.supplier;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;

/**
 * 発注種類。
 */
@Table2(
  tableName="gs_supp_order_kind",
  entityType=SupplierOrderKind.SupplierOrderKindStore.class,
  sequence="sok"
)
public class SupplierOrderKind extends Record {

  /**
   * Limited to 50 characters.
   */
  @Column(size=50, comment = "名称")
  public String sok_name;

  @Column(comment = "発注書を印刷する")
  public boolean sok_print;

  @Column(comment = "メールを送信する")
  public boolean sok_mail;

  public static class SupplierOrderKindStore extends Store<SupplierOrderKind> {

    public SupplierOrderKindStore(Session session, TableMapping m) {
      super(session, m);
    }
  }

}
