/*
 * Merges makers that share the same name into one maker after a chain of confirmations. The flow
 * runs as follows: a confirmation with help; a duplicate scan that builds a DuplicateMerge inside
 * a progress dialog; a summary of what will be merged; two more confirmations; and then retire()
 * followed by a session commit. If either step throws, the whole session is rolled back and an
 * error message is shown.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.bl.maker.DuplicateMerge;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.InfoDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.grid.Invoker;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.util.ProgressInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MakerMerger {

  private static final Log log = LogFactory.getLog(MakerMerger.class);

  public static void mergeDuplicates(final Shell shell, final Session session) {

    // 確認ダイアログ
    if (log.isTraceEnabled()) log.trace("retirement");

    boolean yes = InfoDialog.confirmWithHelp(
      shell,
      "メーカー整理", //
      String.join("\n", new String[] {
        "この処理は「複数の同じ名前のメーカー」を「一つのメーカー」にします。",
        "その際に、それらの複数メーカーに存在するメーカーバーコードなどの情報も",
        "最終的なメーカーに移行します。",
        "",
        "「ＯＫ］をクリックすると、まず整理対象のメーカーを一覧します。"
      }), //
      new HelpLauncher("window/customer/MakerRetirement.html"));

    if (!yes) return;

    // 重複メーカーを調査
    DuplicateMerge mr = new ProgressDialog(shell, "メーカー調査中").run(new Invoker.Callback<DuplicateMerge>() {
      @Override
      public DuplicateMerge execute(ProgressInfo info) {
        return new DuplicateMerge(info, session);
      }
    });

    // No slots means no makers share a name, so nothing is merged and the user is told to rename
    // makers to make them duplicates.
    if (mr.getSlots().length == 0) {
      MessageDialogs.showInfo((Control) shell, "メーカー名重複はありません\n"
        + "重複整理をしたいメーカーがある場合は、メーカー名を同じにしてください\n");
      return;
    }

    // 整理対象の会社が存在する
    yes = MessageDialogs.askConfirm(shell, "メーカー名の重複は以下の通りです。これらが整理対象となります。\n"
      + "整理したくない場合は異なるメーカー名にしてください\n\n" + mr.summary() + "\n" + "\n" + "以上のメーカー整理を行いますか？");

    if (!yes) return;

    // 注意
    yes = MessageDialogs.askConfirm(shell, //
      "※注意事項※\n"
        + "\n"
        + "メーカー整理を行うと、整理されたメーカーを復旧することはできません。\n"
        + "実行前にデータベースのバックアップを行ってください。\n"
        + "\n"
        + "本当にメーカー整理を実行しますか？");

    if (!yes) return;

    // メーカー重複排除実行
    WaitCursor cursor = new WaitCursor(shell);
    // retire and commit sit in the same try block, so a failure in either rolls back the session,
    // and the cursor is removed on every path.
    try {
      mr.retire();
      session.commit(null);
      MessageDialogs.showInfo((Control) shell, "処理が正常に終了しました");
    } catch (Exception ex) {
      session.rollback();
      ex.printStackTrace();
      MessageDialogs.showError(shell, //
        "メーカー整理実行中にエラーが発生しました。\n"
          + "他端末でのデータ操作を終了してもう一度行ってください。\n" //
          + "エラーが解消しない場合はプログラムミスの可能性があります。\n");
    } finally {
      cursor.dispose();
    }
  }
}
