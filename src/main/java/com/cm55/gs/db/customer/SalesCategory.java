/*
 * Sales categories keyed by a system number, which is the ordinal of a CategoryKind, together with
 * a display name. A lookup by kind finds the row whose sct_system equals that ordinal. If there is
 * none, it writes a new row named by the kind's description, so callers always get an existing or
 * freshly written record. initDefaults only runs that lookup for every kind, which creates any
 * missing rows.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 販売区分。販売形態による区分け（来店レジ、電話注文、外販、ネット通販など）
 */
@Table2(tableName="gs_sales_category",schema="販売区分。販売形態による区分け（来店レジ、電話注文、外販、ネット通販など）",
  entityType=SalesCategory.SalesCategoryStore.class,
  cascade=true,
  sequence="sct"
  )
public class SalesCategory extends Record {

  static private final Log log = LogFactory.getLog(SalesCategory.class);

  /**
   * Rows are matched by ordinal, so the order of these constants must not change once rows exist;
   * new kinds can only be appended.
   */
  public enum CategoryKind {
    REGISTER("レジ");

    public final String desc;
    CategoryKind(String desc) { this.desc = desc; }
  }

  /**
   * システム番号
   */
  @Column(description="システム番号", unique=true, nullable=true)
  public Integer sct_system;

  @Column(description="名称", size=80)
  public String sct_name;

  public static class SalesCategoryStore extends com.cm55.gs.orm.Store<SalesCategory> {
    public SalesCategoryStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    public SalesCategory queryIdsByCondition(CategoryKind system) {
      // sct_system is unique, so at most one row can match a given ordinal.
      SalesCategory rec = findOne("sct_system=" + system.ordinal());
      if (rec != null) return rec;
      // 存在しない場合、新たなレコードを記録
      rec = newRecord();
      rec.sct_system = system.ordinal();
      rec.sct_name = system.desc;
      // Writes with a null sender, and the new record is returned at once without being looked up
      // again.
      rec.write(null);
      return rec;
    }
  }

  /**
   * Safe to call repeatedly, because kinds that already have a row are only looked up and never
   * duplicated.
   */
  static public void initDefaults(Session session) {
    for (CategoryKind system: CategoryKind.values()) {
      getBySystem(session, system);
    }
  }

  static public SalesCategory getBySystem(Session session, CategoryKind system) {
    SalesCategoryStore store =(SalesCategoryStore)session.getRelated(SalesCategory.class);
    return store.queryIdsByCondition(system);
  }
}
