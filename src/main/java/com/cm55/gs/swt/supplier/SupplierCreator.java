/*
 * Creates a supplier from a group chosen or entered in a group selection dialog, returning the new
 * supplier id, or null when the dialog is cancelled. The dialog repeats while the chosen group
 * already has a supplier. A result without a group id means a new group is to be created from the
 * entered name and reading. Creation runs under the session's transaction object, committed on
 * success, with rollback always called in finally.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.group.GroupSelectPanel;
import com.cm55.grid.MessageDialogs;

import org.eclipse.swt.widgets.Control;

/**
 * <p>
 * 仕入先作成ロジック
 * </p>
 */
public class SupplierCreator {

  /**
   * 仕入先作成。 仕入先が既にあるかこの場で作成する。 仕入先が作成できた場合、仕入先IDを、その場合以外はnullを返す。
   */
  public static Long createSupplier(Control parentControl, Session session) {
    Supplier.SupplierStore supplierStore = (Supplier.SupplierStore) session.getRelated(Supplier.class);

    GroupSelectPanel.GroupSelectResult result;
    for (;;) {
      result = new GroupSelectPanel.GroupSelectDialog(parentControl, "新規仕入先作成")
        .show(session);
      // Cancel returns null before any transaction is opened.
      if (result == null) return null; // キャンセルされた

      // グループが存在しないのであれば新規作成する
      if (result.groupId == null) break;

      // 得意先が存在するのであれば、その得意先が仕入先を持っているか調べる。
      Supplier supplier = supplierStore.findOne("sup_group_id=" + result.groupId);
      // 仕入先設定まである場合のみ警告
      if (supplier == null) break;

      // 過去にcreateされたケース
      MessageDialogs.showWarning(parentControl, "その仕入先は既に作成されています。");
    }

    Transaction savePt = session.setSavePoint();
    try {
      Long resultId;
      if (result.groupId != null) {
        resultId = findSupplierId(session, result.groupId);
      } else {
        // 仕入先グループを作成。
        resultId = createSupplierGroup(session, result.name, result.yomi);
      }
      savePt.commit();
      return resultId;
    } finally {
      // Rollback runs after a successful commit too, and on its own when an exception escapes.
      savePt.rollback();
    }
  }

  /** グループIDから仕入先IDを得る。 */
  protected static Long findSupplierId(Session session, Long groupId) {
    Supplier.SupplierStore supplierStore = (Supplier.SupplierStore) session.getRelated(Supplier.class);

    // createWithGroup makes the supplier for the group, and its f_id is what the caller receives.
    Supplier supplier = supplierStore.createWithGroup(groupId);
    return supplier.f_id;
  }

  /** 仕入先グループを作成し、仕入先IDを得る。 */
  protected static Long createSupplierGroup(Session session, String name, String yomi) {
    Group2.GroupStore groupStore = (Group2.GroupStore) session.getRelated(Group2.class);

    // グループを作成
    Group2 group = groupStore.newRecord();
    group.grp_name = name;
    group.setYomi(yomi);
    // The group is written before its f_id is passed on below.
    group.write(null);
    group.findCustomer();

    // 仕入先IDを取得
    return findSupplierId(session, group.f_id);
  }

}
