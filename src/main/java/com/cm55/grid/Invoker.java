/*
 * Modal progress dialog that runs a Callback on a worker thread and blocks the caller until the
 * work finishes. The callback reports through a ProgressInfo whose events reach progressEvent,
 * which passes the label, bar and title updates to the UI thread with asyncExec. On the done
 * event, progressEvent joins the worker and then closes the shell. The cancel button only sets a
 * flag, and the next progress event throws ProgressException back into the callback. invoke then
 * returns the callback's result or rethrows its RuntimeException.
 */
package com.cm55.grid;

import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * 処理を別スレッドで実行し、その間進捗ダイアログを表示する
 */
public class Invoker extends Dialog {

	public static interface Callback<T> {
	  public T execute(ProgressInfo e);
	}

	private static final Logger log = LoggerFactory.getLogger(Invoker.class);

  private String message;
  private ProgressInfo events;

  @Bound public Group group;

  @Bound public ProgressBar progressBar;

  @Bound public Label2 activityLabel;

  @Bound public Label2 percentLabel;

  /** worker is executing callback. */
  private Thread worker;

  /** 0-10000 */
  protected volatile int counter;

  protected volatile long lastUpdate;

  /** received event count */
  protected volatile long eventCount;

  /**
   * Make a box
   * @param parentControl parent
   * @param message message
   */
  public Invoker(Control parentControl, String message) {
  	// The default dialog has no cancel button.
  	this(parentControl, message, false);
  }

  public Invoker(Control parentControl, String message, boolean cancellable) {
    super(parentControl, "お待ちください",
    	EnumSet.of(WindowStyle.HAS_BORDER, WindowStyle.HAS_TITLE), DialogMode.APPLICATION_MODAL);

    if (message == null) message = "";
    this.message = message;

		// The initial label texts reserve width for the widest expected content before the shell
		// is packed.
		Item bodyItem =
			new Layouts.CompositeItemBuilder(
        new LabelItem("activityLabel", " 00000 秒 "),
        new ProgressBarDef("progressBar"),
				new LabelItem("percentLabel", " 100 %  ")
			);
		// A cancellable dialog wraps the row together with a button bound to cancel.
		if (cancellable) {
			bodyItem = new Layouts.CompositeItemBuilder(
				null,
				bodyItem,
				new ButtonItem(null, "中止", "cancel")
			);
		}
		Item items=
			new LabeledItem("group", message,
				bodyItem
			);


		new DialogBuilder().applyLayout(getShell(), this,
			new SingleItem(items)
		);

    // The pack gives the natural height, and the width is then fixed at 600 pixels.
    getShell().pack();
    Point size = getShell().getSize();

    getShell().setSize(600, size.y);

    activityLabel.setAlignment(SWT.CENTER);
    // A maximum of 10000 matches the range of counter.
    progressBar.setMaximum(10000);
    percentLabel.setAlignment(SWT.CENTER);
    percentLabel.setText("0 %");

    events = new ProgressInfo();
    // Progress events are routed by name to progressEvent.
    events.addListener(ProgressInfo.ProgressEvent.class, this, "progressEvent");
  }

  /**
   * NONE until the button is pressed, FLAGED until the next progress event reports the
   * cancellation, then NOTIFIED so the exception is thrown only once.
   */
  private enum CancelState {NONE, FLAGED, NOTIFIED};

  private volatile CancelState cancelState = CancelState.NONE;

  @EventHandler public void cancel(SelectionEvent e) {
  	// Repeated presses after the first are ignored.
  	if (cancelState != CancelState.NONE) return;
  	cancelState = CancelState.FLAGED;
  	if (log.isTraceEnabled()) log.trace("cancel flaged");
  }

  /**
   * Handles progress events
   * @param e event
   */
  @EventHandler public void progressEvent(ProgressInfo.ProgressEvent e) {
  	if (log.isTraceEnabled()) log.trace("processEvent " + e);
  	// Cancellation takes effect only inside a progress call, so a callback that never reports
  	// progress keeps running to the end.
  	if (cancelState == CancelState.FLAGED && !(e instanceof ProgressInfo.DoneEvent)) {
  		if (log.isTraceEnabled()) log.trace("cancel notifying");
  		cancelState = CancelState.NOTIFIED;
  		throw new ProgressInfo.ProgressException();
  	}

    eventCount++;
    if (e instanceof ProgressInfo.ProgressChangedEvent) { // 経過表示
      // The progress value is multiplied by 100 and rounded; for example, 45.67 gives 4567, which
      // shows as 45 % on the 10000-step bar.
      int per = Math.round(((ProgressInfo.ProgressChangedEvent)e).progress * 100.0f);
      // An unchanged value skips the UI update, which avoids queuing needless runnables.
      if (per == counter) return;
      counter = per;

      getShell().getDisplay().asyncExec(
        new Runnable() {
          @Override public void run() {
            // The runnable reads counter when it runs, so it shows the latest value rather than
            // necessarily the one that queued it.
            percentLabel.setText(counter/100 + " %");
            progressBar.setSelection(counter);
          }
        }
      );
    }

    else if (e instanceof ProgressInfo.DoneEvent) { // 終了

      // UIスレッドで、ワーカーの終了を待ってから閉じる
      getShell().getDisplay().asyncExec(
        new Runnable() {
          @Override public void run() {
            // The join guarantees that result and workerError are written before showCentered
            // returns in invoke. An interrupt is ignored.
            try { worker.join(); } catch (InterruptedException e) {}
            // The shell may already be disposed by the time this runnable runs.
            if (!getShell().isDisposed()) {
              getShell().close();
            }
          }
        }
      );
    }

    else if (e instanceof ProgressInfo.TitleEvent) { // タイトル変更
      String rawTitle = ((ProgressInfo.TitleEvent)e).fullTitle;
      final String title;
      // A null title is shown as empty.
      if  (rawTitle == null) title = ""; else title = rawTitle;
      getShell().getDisplay().asyncExec(
        new Runnable() {
          @Override public void run() {
            group.setText(message + "：：" + title);
          }
        }
      );
    }
  }

  private RuntimeException workerError;
  private Object result;

  /**
   * Each call starts a new worker. showCentered blocks until the shell closes on the done event.
   */
  public <T>T invoke(final Callback runnable) throws RuntimeException
  {
  	worker = new Thread(new Runnable() {
      @Override public void run() {
        try {
          result = runnable.execute(events);
        } catch (RuntimeException ex) {
          // The failure is printed and stored. events.done still runs in the finally block, so the
          // dialog closes and invoke rethrows the exception.
          ex.printStackTrace();
          workerError = ex;
        } finally {
          events.done();
        }
      }
    });
    worker.start();
    super.showCentered(); // ブロックする
    if (workerError != null) {
      throw workerError;
    }

    // Unchecked cast. A result of the wrong type fails only where the caller uses it as T.
    return (T)result;
  }

}
