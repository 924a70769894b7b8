package com.cm55.gs.swt.customer.menu;

import com.cm55.gs.bl.u.DefinitionTable;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.usercolumn.UserColumnEditor;

/**
 * 顧客のユーザ列編集パネル
 *
 */
class CustomerSlotLabel extends UserColumnEditor {

  /**
   * スロットの文字列表現を獲得する。DBから顧客を読みとって「コード：顧客名」を返す。
   */
  @Override
  protected String formatValue(DefinitionTable.Row slot) {
    // id指定された顧客を取得する
    Customer customer = (Customer) session.getById(slot.id);
    // コード：名前を返す
    return customer.cst_code + "：" + customer.getName();
  }

}
