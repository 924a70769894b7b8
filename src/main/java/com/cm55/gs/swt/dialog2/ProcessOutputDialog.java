/*
 * Shows a process's standard output and error in two text areas, with a status label and one
 * button. attachProcess starts two reader threads and one exit-watcher thread, then shows the
 * dialog. The threads hand each line and the final status to the UI thread via syncExec, since SWT
 * widgets may only be touched there. The finished flag ties close handling together: while it is
 * false, closing or pressing the button destroys the process instead of closing, and once it is
 * set both close the dialog.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.BorderLayout;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Dialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.Spacing;
import com.cm55.grid.TextItem;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * プロセスの出力を表示するダイアログ 
 * 
 */
public class ProcessOutputDialog extends Dialog {

  private static final Log log = LogFactory.getLog(ProcessOutputDialog.class);
  
  private Process process;
  
  @Bound
  public TextItem outputArea;
  
  @Bound
  public TextItem errorArea;
    
  @Bound
  public Label2 label;
  
  @Bound
  public Button button;
  
  /** 完了したか否か */
  public boolean finished;
  
  /**
   * 
   * コンストラクタ
   * 
   */
  public ProcessOutputDialog(Control parentControl, String title) {
    super(parentControl, title, DialogMode.APPLICATION_MODAL, true);
    
    new DialogBuilder().applyLayout(getShell(), this, new BorderLayout(Spacing.DEFAULT, null, null,
        new GridItem(null, new Item[]{
            // 出力１
            new BorderLayout(Spacing.DEFAULT, new SpacerItem(null, "出力１"),
                null,
                new FieldItem("outputArea", TextItem.class),
                null, null),
            // 出力２
            new BorderLayout(Spacing.DEFAULT, new SpacerItem(null, "出力２"),
                null,                
                new FieldItem("errorArea", TextItem.class),
                null, null)
            }, new int[] {50, 50}),
        null,
        // ステータスバー
        new BorderLayout(Spacing.DEFAULT, null, null, 
            new LabelItem("label", ""),                        
            new ButtonItem("button", "中止", "buttonPressed"),           
            null)
        ));
    getShell().setSize(new Point(500, 400));
  }
  
  public void attachProcess(Process process) {
    this.process = process;
    // Both streams are drained at the same time, since reading only one could let the other fill
    // its pipe buffer and stall the process.
    new StreamPumpThread(process.getInputStream(), outputArea);
    new StreamPumpThread(process.getErrorStream(), errorArea);
    new ExitWatcherThread();
    if (log.isTraceEnabled()) log.trace("showModal");
    super.showCentered();
  }
  
  @Override
  public boolean canClose() {
    // Closing while the process runs destroys it and keeps the dialog open. Because abort sets
    // finished, a second close attempt goes through.
    if (!finished) {
      abort();
      return false;
    }
    return true;
  }
  
  private void abort() {
    if (finished) return;
    process.destroy();
    finished = true;
  }
  
  public void buttonPressed(SelectionEvent e) {
    // The first press while running aborts; once finished is true, the same button closes the
    // dialog.
    if (!finished) {
      abort();
    } else {
      close();
    }
  }
  
  private class ExitWatcherThread extends Thread {
    private ExitWatcherThread() {
      if (log.isTraceEnabled()) log.trace("ExitHandler");
      // Low priority, and started from the constructor, so creating the object is enough to begin
      // watching.
      setPriority(Thread.MIN_PRIORITY);
      start();
    }
    
    @Override
    public void run() {
      try {
        // Blocks until the process exits, including after destroy. An exit code of 0 reports a
        // normal end, and any other value is shown with the code.
        final int r = process.waitFor();
        getDisplay().syncExec(new Runnable() { public void run() {
          String s;
          if (r == 0) {
            s = "正常終了しました。";
          } else {
            s = "エラー終了しました。コード：" + r;
          }
          if (getShell().isDisposed()) return;
          label.setText(s);
          button.setText("閉じる");
          // Also set here, so a process that ends on its own lets the dialog close without an
          // abort.
          finished = true;
        }});
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }
  
  private class StreamPumpThread extends Thread {
    private BufferedReader reader;
    private TextItem textArea;
    private StreamPumpThread(InputStream in, TextItem textArea) {
      if (log.isTraceEnabled()) log.trace("StreamHandler");
      setPriority(MIN_PRIORITY);
      reader = new BufferedReader(new InputStreamReader(in));
      this.textArea = textArea;
      start();
    }
    @Override
    public void run() {
      if (log.isTraceEnabled()) log.trace("run");
      try {
        while (true) {
          // readLine strips the line end and returns null at end of stream, which ends the loop;
          // the newline is added back when appending.
          final String line = reader.readLine();
          if (line == null) break;
          // syncExec waits for the UI thread, so lines are appended in order and reading pauses
          // while the UI is busy.
          getDisplay().syncExec(new Runnable() { public void run() {
            if (getShell().isDisposed()) return;
            textArea.append(line + "\n");
          }});
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      } finally {
        try {
          reader.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }
  
}
