/*
 * Building a contact set (a bulk contact to many customers) as the contact set window does it:
 * customers added, removed or cleared, a kind and a title, then the set created with one contact
 * record per customer. All of it is ContactSetEditor's.
 */
package com.cm55.gs.bl.contact;

import com.cm55.gs.bl.closing.ContactSetEditor;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;

/**
 * 一括連絡の作成（ContactSetEditor）
 */
public class ContactSetBuilder extends ContactSetEditor {

  /** 新規の一括連絡 */
  public ContactSetBuilder(Session session) {
    super(session);
  }

  /** 既存の一括連絡の編集 */
  public ContactSetBuilder(ContactSet set) {
    super(set);
  }

  public Contact getEntry(int row) {
    return getContact(row);
  }

  /** 顧客を末尾に加える。既にある顧客は末尾に移る */
  public AddStatus add(Long[] customerIds) {
    return new AddStatus(addCustomers(customerIds));
  }

  /** 一括連絡と各顧客の連絡記録を保存する */
  public ContactSet create(ProgressInfo progRoot, Terminal terminal, Staff staff) {
    return save(progRoot, terminal, staff);
  }

  /** 追加の結果 */
  public static class AddStatus {
    /** 追加要求件数 */
    public final int requested;
    /** 既にあった件数 */
    public final int duplicated;
    /** 追加された先頭行。無ければ-1 */
    public final int row;

    private AddStatus(AddResult result) {
      requested = result.addCount;
      duplicated = result.duplicatedCount;
      row = result.startRow;
    }
  }
}
