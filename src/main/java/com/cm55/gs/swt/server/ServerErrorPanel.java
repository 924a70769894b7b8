/*
 * Runs a server sync under a progress dialog and shows any failure in a read-only text dialog.
 * confirmRejects wraps the receive call so that any Throwable comes out as a RuntimeException. It
 * then shows either the cause's stack trace or up to five receive rejects, and returns true only
 * when the sync finished with no rejects. The panel itself is a labeled text area that the
 * dialog's setInput fills.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.TextItem;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.db.trx.ReceiveRejects;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.term.install.TerminalService;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** サーバシンクロエラーのパネル */
public class ServerErrorPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ServerErrorPanel.class);

  @Bound
  public TextItem errorArea;
   
  public ServerErrorPanel() {
    panelItem = new FormItem(this, new LabeledItem(null, "エラー内容", new FieldItem("errorArea", TextItem.class)));
  }
  
  
  private static class ErrorDialog extends BaseErrorDialog<ServerErrorPanel, String>{
    public ErrorDialog(Control parent) {
      super(parent, "サーバシンクロエラー", new ServerErrorPanel());
    }

    @Override
    protected void setInput(String input) {
      panel.errorArea.setText(input);
    }
  }
  
  @Override
  protected void initialize() {
    // Read-only, so the error text shown cannot be edited.
    errorArea.setEditable(false);
  }

  private static void showError(Shell shell, Session session, String text) {
    new ErrorDialog(shell).loadContent(session, text);
  }
  
  /**
   * サーバシンクロを行い、受入拒否があれば表示する
   * @param shell 進捗ダイアログとエラーダイアログの親シェル
   * @return サーバシンクロが正常終了したらtrue
   */
  public static boolean confirmRejects(Shell shell, Session session) {

    ReceiveRejects rejects;
      
    // サーバ受信＋エラーチェックする。
    try {
      // The callback returns the ReceiveRejects from receive, which comes back out of the progress
      // dialog's run.
      rejects = (ReceiveRejects) new ProgressDialog(shell, "サーバシンクロ中").run(new Callback<Object>() {
        @Override
        public Object execute(ProgressInfo progressInfo) {
          try {
            return TerminalService.getInstance().receive(progressInfo);
          } catch (Throwable th) {
            // Wrapping lets checked exceptions get past the Callback signature; the catch below
            // unwraps the original with getCause.
            throw new RuntimeException(th);
          }
        }
      });
    } catch (RuntimeException ex) {
      showError(shell, session, "例外が発生しました\n\n"+stackTraceToString(ex.getCause()));
      return false;
    }
    
    if (log.isTraceEnabled()) log.trace("rejects " + rejects);
    
    // エラーがあれば表示する
    if (rejects != null && rejects.count() > 0) {
      StringBuilder buf = new StringBuilder();
      buf.append(rejects.count() + " 個の受入拒否が発生しました。\n");
      // For example, with 8 rejects the header says 8 and notes the first 5, and the loop shows 5
      // entries, each as its text followed by its stack trace.
      if (rejects.count() > 5) buf.append("最初の 5 個を示します。\n");
      buf.append("\n");

      // 5個まで表示する
      int count = Math.min(rejects.count(), 5);
      for (int i = 0; i < count; i++) {
        ReceiveRejects.Reject reject = rejects.getReject(i);
        buf.append(reject.toString()+"\n");
        buf.append(reject.stackTrace +  "\n");
      }
      showError(shell, session, buf.toString());
      return false;
    }
    // A null rejects result also counts as success.
    return true;
  }
  
  private static String stackTraceToString(Throwable th) {
    StringWriter strings = new StringWriter();
    PrintWriter printer = new PrintWriter(strings);
    th.printStackTrace(printer);
    printer.close();
    // A fixed header line is placed before the printed stack trace.
    return "VERSION:1.40.14\n" + strings.getBuffer().toString();
  }

  
}
