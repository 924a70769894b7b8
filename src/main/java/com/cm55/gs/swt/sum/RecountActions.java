/*
 * Runs two recount jobs on the server through an RMI recounter: one over the dates the server
 * reports as scheduled, and one over a date span the user picks. Each method first gets the
 * recounter, then asks the user to confirm or choose. It then runs the job inside a cancellable
 * progress dialog that shows the server's progress. A busy server, a cancel or a database error is
 * reported in a message box. Once the recounter has been obtained, the finally block closes it on
 * every path, including when the user declines.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.intf.RMIRecounter;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.prog.SimpleProgress;
import com.cm55.gs.swt.dialog2.HelpMessageDialog;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.date2.DateSpanPanel2;
import com.cm55.grid.Invoker;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RecountActions {

  private static final Log log = LogFactory.getLog(RecountActions.class);

  public static void recountScheduled(Shell shell, Session session) {
    RMIRecounter recounter;
    try {
      recounter = AppContext.rmiClient.getRecounter();
    } catch (Exception ex) {
      MessageDialogs.showError(shell, "サーバとの通信ができません");
      return;
    }
    try {

      EDate[] dates = recounter.getScheduledRecountDates();

      StringBuilder buf = new StringBuilder();
      // With exactly one date, a single line names it. Otherwise at most the first five dates are
      // listed: seven dates list five and add a note giving the total of 7. An empty array gives
      // only the header line.
      if (dates.length != 1) {
        buf.append("予定集計を行います。対象日付は\n");
        for (int i = 0; i < 5; i++) {
          if (dates.length <= i) break;
          buf.append(" " + dates[i] + "\n");
        }
        if (dates.length > 5) buf.append("その他の、計 " + dates.length + " 日分です");
      } else {
        buf.append("予定集計を行います。対象日付は " + dates[0] + "のみです");
      }
      boolean yes = HelpMessageDialog.showMessage(shell, "予定再集計", buf.toString(), new HelpLauncher("window/system/CountScheduled.html"));
      if (!yes) return;

      try {
        Boolean result = (Boolean)new ProgressDialog(shell, "予定集計中", true).run(new Invoker.Callback<Boolean>() {
          @Override
          public Boolean execute(ProgressInfo info) {
            ProgressInfo.ExternalProgress updater = info.addExternalChild();

            // Passes the server's progress reports to the dialog's external child progress, so the
            // recounter's messages and values appear in the dialog.
            SimpleProgress progress = new SimpleProgress() {
              @Override
              public void setProgress(String message, int value) {
                updater.set(message, value);
              }
            };

            return recounter.recountScheduled(progress);
          }
        });

        // A false result means the recount did not run because another terminal is already running
        // a counting operation.
        if (!result) {
          MessageDialogs.showError(shell, "他端末が集計操作を実行中です");
        }
      } catch (ProgressInfo.ProgressException ex) {
        MessageDialogs.showInfo((Control) shell, "集計は中止されました");
      } catch (DbException ex) {
        MessageDialogs.showError(shell, "集計できません" + ex.getMessage());
      }
    } finally {
      recounter.close();
    }
  }

  public static void recountSpan(Shell shell, Session session) {
    RMIRecounter recounter;
    try {
      recounter = AppContext.rmiClient.getRecounter();
    } catch (Exception ex) {
      MessageDialogs.showError(shell, "サーバとの通信ができません");
      return;
    }
    try {

      EDate date = new EDate();
      // The span dialog starts from a span of today to today.
      final DateSpan rawDateSpan = new DateSpan(date, date);

      HelpLauncher helpLauncher = new HelpLauncher("window/system/RecountSpan.html");

      // 期間を選択させる
      DateSpan dateSpan = new DateSpanPanel2.DateSpanDialog(shell, SpanType.BOTH, helpLauncher).edit(session, rawDateSpan);
      if (dateSpan == null) return;

      // 再集計
      try {
        Boolean result = (Boolean)new ProgressDialog(shell, "範囲再集計中", true).run(new Invoker.Callback<Boolean>() {
          @Override
          public Boolean execute(ProgressInfo info) {
            ProgressInfo.ExternalProgress updater = info.addExternalChild();
            SimpleProgress progress = new SimpleProgress() {
              @Override
              public void setProgress(String message, int value) {
                updater.set(message, value);
              }
            };
            return recounter.recountSpan(dateSpan.getStart(), dateSpan.getEnd(), progress);
          }
        });

        if (!result) {
          MessageDialogs.showError(shell, "他端末が集計操作を実行中です");
        }
      } catch (ProgressInfo.ProgressException ex) {
        MessageDialogs.showInfo((Control) shell, "再集計は中止されました");
      } catch (DbException ex) {
        MessageDialogs.showError(shell, "集計できません" + ex.getMessage());
      }
    } finally {
      recounter.close();
    }
  }

}
