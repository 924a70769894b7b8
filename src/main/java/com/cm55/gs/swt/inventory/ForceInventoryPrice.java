/*
 * Forces the stored inventory prices to be recalculated by ForceInventoryPriceModel, after locking
 * the Goods table and getting two confirmations from the user. The model runs inside a cancellable
 * progress dialog. If it is aborted, the session is rolled back and the user is told it was
 * stopped; otherwise a completion message is shown.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.ForceInventoryPriceModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.dialog.InfoDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Invoker.Callback;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ForceInventoryPrice {

  private static final Logger logger = LoggerFactory.getLogger(ForceInventoryPrice.class);

  public static void open(Shell shell, Session session) {
    // If the Goods table cannot be locked, the method returns before any dialog is shown.
    if (!AccessChecker.lockTable(shell, session, Goods.class)) return;
    
    boolean yes = InfoDialog.confirmWithHelp(shell,"在庫金額強制", 
      "在庫金額強制を行います。実行前にヘルプを良くお読みください\n"
        + "（ネットワーク版の場合）業務遂行中には絶対に実行しないでください。\n"
        + "また、実行前のバックアップをおすすめします。\n\n実行してよいのですか？",
      new HelpLauncher("window/setting/ForceInventoryPrice.html"));
    if (!yes) return;

    yes = MessageDialogs.askConfirm(shell, "本当に実行してよいのですね？\n");
    if (!yes) return;

    // OK, do it.
    ForceInventoryPriceModel model = new ForceInventoryPriceModel(session);
    try { 
      new ProgressDialog(shell, "実行中", true)
        .run(new Callback<Object>() {
          @Override public Object execute(ProgressInfo info) {
            model.execute(info);
            return null;
          }
        });
    } catch (ProgressInfo.ProgressException ex) {
      MessageDialogs.showError(shell, "中止しました");
      session.rollback();
      return;
    }
    MessageDialogs.showInfo((Control) shell, "完了しました");
  }
}
