/*
 * Offers maintenance actions that rebuild indexes. Each action asks for confirmation first and
 * returns without work if the user declines. The database-wide rebuild and the mail rebuild run
 * under a wait cursor, while the name and phone rebuilds run inside a progress dialog that passes
 * a ProgressInfo to the store. Name index rebuilds come from three factories, each fixing one
 * record class.
 */
package com.cm55.gs.swt.maintenance;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.MailIndex;
import com.cm55.gs.db.br.MailIndex.MailIndexStore;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.br.NameIndex.NameIndexStore;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.PhoneIndex;
import com.cm55.gs.db.br.PhoneIndex.PhoneIndexStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Invoker.Callback;
import com.cm55.grid.WaitCursor;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Shell;

/**
 * インデックス再構築
 */
public class IndexRebuilds {

  public static void rebuildDatabase(Shell shell, Session session) {
    boolean yes = MessageDialogs.askConfirm(shell,
        "データベース自体のインデックスを再構築します。\n" +
            "この操作は数分で終了しますが、業務中には行わないでください\n");
    if (!yes) return;
    WaitCursor cursor = new WaitCursor(shell);
    try {
      // All indexes are dropped and the drop is committed before any are created again; the cursor
      // is disposed in finally, so it is restored even if a step throws.
      TableMapping.dropAllIndices(session);
      session.commit(null);
      TableMapping.createAllIndices(null, session);
      session.commit(null);
    } finally {
      cursor.dispose();
    }
  }

  public static IndexRebuildTask goodsNameIndexTask() {
    return new IndexRebuildTask("商品名", Goods.class);
  }
  
  public static IndexRebuildTask personNameIndexTask() {
    return new IndexRebuildTask("個人名", Person.class);
  }
  public static IndexRebuildTask groupNameIndexTask() {
    return new IndexRebuildTask("グループ名", Group2.class);
  }

  public static class IndexRebuildTask {

    String name;
    Class clazz;

    /**
     * The private constructor limits tasks to those made by the three factories above.
     */
    private IndexRebuildTask(String name, Class clazz) {
      this.name = name;
      this.clazz = clazz;
    }

    public void run(Shell shell, Session session) {
      boolean yes = MessageDialogs.askConfirm(shell,
      name+"インデックスの再構築を行います\n"
          + "この操作には１時間以上かかることがあります\n" +
          "業務中には行わないでください。\n");
      if (!yes) return;
      (new ProgressDialog(shell, "インデックス構築中")).run(new Callback<Object>() {
        public Object execute(ProgressInfo info) {
          NameIndexStore store = (NameIndexStore) session.getStore(NameIndex.class);
          // Rebuilds the shared name index for only this task's class, then commits.
          store.rebuild(info, new Class[] { clazz });
          session.commit(null);
          return null;
        }
      });
    }
  }
  
  
  /** 電話番号インデックスを構築する。 */
  public static void rebuildPhoneIndex(Shell shell, Session session) {
    boolean yes = MessageDialogs.askConfirm(shell,
        "電話番号インデックスを再構築します。\n" +
            "この操作は数分で終了しますが、業務中には行わないでください\n");
    if (!yes) return;
    // インデックス構築中ダイアログ
    (new ProgressDialog(shell, "電話番号インデックス")).run(new Callback<Object>() {
      public Object execute(ProgressInfo info) {
        // The whole phone index is rebuilt in one call, with progress reported through info.
        PhoneIndexStore store = (PhoneIndexStore) session.getStore(PhoneIndex.class);
        store.rebuildAll(info);
        return null;
      }
    });
  }

  /** メールインデックスを構築する。 */
  public static void rebuildMailIndex(Shell shell, Session session) {
    boolean yes = MessageDialogs.askConfirm(shell,
        "メールアドレスインデックスを再構築します。\n" +
            "この操作は数分で終了しますが、業務中には行わないでください\n");
    if (!yes) return;
    WaitCursor cursor = new WaitCursor(shell);
    try {
      MailIndexStore store = (MailIndexStore) session.getStore(MailIndex.class);
      store.rebuildAll();
    } finally {
      cursor.dispose();
    }
  }

}
