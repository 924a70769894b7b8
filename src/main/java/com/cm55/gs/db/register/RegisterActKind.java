/*
 * A kind of register cash movement (釣銭補充, 両替, 仕入支払...), stored in gs_regi_act_kind with its
 * name, its RegisterType and a display order. Its store lists the kinds in that order, or the kinds
 * of one type for the entry dialog.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * レジ入出金種別
 */
@Table2(tableName="gs_regi_act_kind", entityType=RegisterActKind.RegisterActKindDao.class, sequence="rak", comment="レジ入出金種別")
public class RegisterActKind extends Record {

  @Column(size=40, comment="種別名")
  public String rak_name;

  @Column(comment="タイプ")
  public int rak_type;

  @Column(comment="表示順序")
  public int rak_order;

  public RegisterType getType() {
    return RegisterType.values()[rak_type];
  }

  public void setType(RegisterType type) {
    rak_type = type.ordinal();
  }

  @Override
  public String toString() {
    return rak_name;
  }

  public static class RegisterActKindDao extends Store<RegisterActKind> {
    public RegisterActKindDao(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /** 表示順の全種別 */
    public RegisterActKind[] listAll() {
      return getRecordsBySql(null, "select f_id from gs_regi_act_kind order by rak_order, f_id");
    }

    /** 指定タイプの種別を表示順に */
    public RegisterActKind[] listByType(RegisterType type) {
      return getRecordsByQuery(null,
          "select f_id from gs_regi_act_kind where rak_type=? order by rak_order, f_id", new Object[] { type.ordinal() });
    }
  }
}
