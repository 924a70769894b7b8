/*
 * Persistent inventory settings object holding the underAction flag; it is read through the
 * session's DbUtil.BasicStoreAccess and written back with DbUtil.setInstance.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 在庫機能のグローバル設定。
 */
@Persistent
public class GsInventorySetting implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 在庫処理を行っているときにtrue */
  public boolean underAction;

  /**
   * インスタンスをロードする。 無ければ新規生成する。
   * 
   * @param session
   * @return
   */
  public static GsInventorySetting load(Session session) {
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);
    // The true argument goes to getInstance, which, as the load comment states, creates a new
    // instance when none is stored.
    return prefStore.getInstance(GsInventorySetting.class, true);
  }

  /**
   * インスタンスを保存する。
   * 
   * @param session
   */
  public static void save(Session session, GsInventorySetting setting) {
    DbUtil.setInstance(session, setting);
  }
}
