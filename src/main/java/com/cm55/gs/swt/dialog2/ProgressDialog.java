/*
 * An Invoker whose dialog also shows elapsed time. A repeating timer counts ticks in
 * elapsedSeconds and writes the count to activityLabel, and invoke resets the timer when the call
 * ends.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.Invoker;
import com.cm55.gs.swt.DisplayLoop;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * 
 * 進捗状況を表示するダイアログ
 * 経過時間を表示したり、キャンセルを果たせたりする。
 *
 */
public class ProgressDialog extends Invoker {

  private static final Logger log = LoggerFactory.getLogger(ProgressDialog.class);
  
  /** インターバル */
  protected DisplayLoop.IntervalTimer timer;
  
  /** 経過秒数 */
  protected int elapsedSeconds;
  
  /**
   * コンストラクタ
   */
  public ProgressDialog(Control parentShell, String message) {
    this(parentShell, message, false);
  }
  
  public ProgressDialog(Control parentShell, String message, boolean cancellable) {
    super(parentShell, message, cancellable);
    // Every tick is counted, but the label is rewritten only when eventCount has moved since the
    // last write. A disposed label stops all updates.
    timer = new DisplayLoop.IntervalTimer(new Runnable() { public void run() {
      if (log.isTraceEnabled()) log.trace("update...timer shot " + lastUpdate + "," + eventCount);    
      if (activityLabel.isDisposed()) return;
      elapsedSeconds++;
      if (lastUpdate == eventCount) return;
      activityLabel.setText("" + elapsedSeconds + " 秒");
      lastUpdate = eventCount;
    }});
    // The interval is set right after creating the timer, before any invoke call can run.
    timer.setInterval(1);
  }
  
  @Override
  public <T> T invoke(Callback runnable) {
    try {
      return super.invoke(runnable);
    } finally {
      // In finally, so the timer is reset even when the callback throws.
      timer.reset();
    }
  }

  /** invokeと同じ */
  public <T> T run(Callback runnable) {
    return invoke(runnable);
  }
  
  
}
