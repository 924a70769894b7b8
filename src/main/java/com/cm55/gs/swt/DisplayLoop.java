/*
 * Runs the SWT event loop until the given shell is disposed, then disposes the display. A
 * one-second timer task ticks every registered IntervalTimer and then reschedules itself.
 * Display-wide filters for mouse move, mouse down and key down notify every timer of user input.
 * Timers add themselves to a static list when constructed. A plain IntervalTimer fires repeatedly,
 * while a NoInputTimer fires once after its interval passes with no input. Errors thrown while
 * dispatching go to the onError hook and are then rethrown, which ends the loop.
 */
package com.cm55.gs.swt;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * SWTイベントループ
 */
public class DisplayLoop {

  private static final Log log = LogFactory.getLog(DisplayLoop.class);

  /**
   * A single shared instance; setInstance asserts it is set only once.
   */
  private static DisplayLoop instance;
  
  public static DisplayLoop setInstance(DisplayLoop inst) {
    assert instance == null;
    instance = inst;
    return inst;
  }

  public static DisplayLoop getInstance() {
    return instance;
  }
  
  /**
   * Set by runEventLoop and read by the timer task, so timers only tick once the loop has started.
   */
  protected static Display display;
  
  public void runEventLoop(Shell shell) {
    display = shell.getDisplay();
    display.timerExec(1000, timerTask);
    display.addFilter(SWT.MouseMove, eventFilter);
    display.addFilter(SWT.MouseDown, eventFilter);
    display.addFilter(SWT.KeyDown, eventFilter);
    while (!shell.isDisposed()) {
      try {
        if (!display.readAndDispatch())
          display.sleep();
      } catch (Error er) {
        onError(shell, er);
        throw er;
      } catch (RuntimeException ex) {
        onError(shell, ex);
        throw ex;
      }
    }
    display.dispose();
  }

  /**
   * A no-op hook that subclasses override to react before the error propagates.
   */
  protected void onError(Shell shell, Throwable th) {}

  int spare = 0;
  private Runnable timerTask = new Runnable() {
    public void run() {
      // After the display is disposed, the task stops without rescheduling, which ends the
      // ticking.
      if (display.isDisposed())
        return;
      for (IntervalTimer timer : timers) {
        timer.tick();
      }
      // timerExec runs a task only once, so rescheduling here is what keeps the one-second tick
      // going.
      display.timerExec(1000, timerTask);
    }
  };

  private Listener eventFilter = new Listener() {
    @Override
    public void handleEvent(Event event) {
      for (IntervalTimer timer : timers) {
        timer.onInput();
      }
    }
  };


  public static class IntervalTimer {

    protected int intervalSeconds;
    protected int remaining;
    protected Runnable runnable;

    public IntervalTimer(Runnable runnable) {
      assert runnable != null;
      this.runnable = runnable;
      // Registration happens in the constructor, so every timer created is ticked and sees input
      // events.
      timers.add(this);
      if (log.isTraceEnabled())
        log.trace("IntervalTimer created");
    }

    /**
     * An interval of zero disables the timer; otherwise the countdown starts from the full
     * interval.
     */
    public void setInterval(int seconds) {
      assert seconds >= 0;
      if (seconds == 0) {
        reset();
        return;
      }
      this.intervalSeconds = seconds;
      remaining = seconds;
    }

    public void reset() {
      this.intervalSeconds = 0;
      remaining = 0;
    }

    private void tick() {
      // A disabled timer, or one whose countdown has already reached zero, is ignored.
      if (intervalSeconds == 0 || remaining == 0)
        return;
      if (log.isTraceEnabled())
        log.trace("NoInputTimer decrement " + intervalSeconds + "," + remaining);
      // With an interval of 3, the ticks take remaining to 2, 1 and 0, so the timer fires on the
      // third tick and fire() restores remaining to 3.
      if (--remaining > 0)
        return;
      fire();
    }

    protected void fire() {
      remaining = intervalSeconds;
      runnable.run();
    }

    protected void onInput() {}
  }

  public static class NoInputTimer extends IntervalTimer {

    public NoInputTimer(Runnable runnable) {
      super(runnable);
    }

    @Override
    protected void fire() {
      // Clearing the interval first makes super.fire() set remaining to 0, so this timer fires
      // once and stays idle until setInterval is called again.
      intervalSeconds = 0;
      super.fire();
    }

    @Override
    protected void onInput() {
      // The countdown is untouched, so there is nothing to restart.
      if (intervalSeconds == remaining)
        return;
      if (log.isTraceEnabled())
        log.trace("NoInputTimer reset");
      // Any input restarts the full countdown, so the timer fires only after intervalSeconds ticks
      // with no input.
      remaining = intervalSeconds;
    }
  }

  private static ArrayList<IntervalTimer> timers = new ArrayList<IntervalTimer>();

}
