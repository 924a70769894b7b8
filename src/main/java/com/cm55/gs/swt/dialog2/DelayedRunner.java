/*
 * Runs a Runnable on the SWT UI thread after a delay, and each new schedule replaces the one
 * waiting. All instances share one daemon ScheduleThread and lock on DelayedRunner.class. schedule
 * stores the runnable and hands the runner to the thread. The thread sleeps for that runner's
 * delay, then calls fire, which passes the runnable to Display.asyncExec. Handing over a new
 * target interrupts the thread's wait or sleep, so the delay starts over.
 */
package com.cm55.gs.swt.dialog2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Display;

/**
 * 処理の実行を遅らせて非同期実行するクラス
 * 基本的にSWTのメッセージループ内で利用します。
 *
 * サンプルコード
 * <pre>
 * class Owner {
 * 	protected final static DelayedRunner delayedRunner = new DelayedRunner();
 * 	public void reservePaintChanged() {
 * 		delayedRunner.schedule(delayedProc);
 * 	}
 * 	private Runnable delayedProc = new Runnable() {
 * 		public void run() {
 * 			// ペイントの反映
 * 			button.redraw();
 * 		}
 * 	};
 * }
 * </pre>
 */
public class DelayedRunner {
	private static final Log log = LogFactory.getLog(DelayedRunner.class);

	/**
	 * Display.getCurrent returns null off the UI thread, so instances must be created on it.
	 */
	protected Display display = Display.getCurrent();

	protected long delay;

	protected Runnable runnable;

	public DelayedRunner() {
		assert display != null;
		// Default delay of 500 milliseconds.
		delay = 500;
	}

	/**
	 * @param delay
	 *            待ち時間ミリ秒指定
	 */
	public DelayedRunner(long delay) {
		assert display != null;
		this.delay = delay;
	}

	/**
	 * 新しい実行の予約を行う。遅延時間は同じなので、前に予約されている非同期実行は中止される。
	 */
	public void schedule(Runnable aRunnable) {
		synchronized (DelayedRunner.class) {
			clear();
			this.runnable = aRunnable;
			scheduler.setTarget(this);
		}
	}

	/**
	 * 再度、実行を予約する
	 */
	public void reschedule() {
		// Restarts the delay for the runnable already stored, without replacing it. If none is
		// stored, the later fire posts nothing.
		synchronized (DelayedRunner.class) {
			scheduler.setTarget(this);
		}
	}

	/**
	 * スケジューリング中のものが有れば、即時に実行する
	 */
	public void flush() {
		synchronized (DelayedRunner.class) {
			// Drops the target from the thread, stopping its sleep, and then posts the stored
			// runnable at once.
			scheduler.setTarget(null);
			fire();
		}
	}

	/**
	 * 現在、実行が予約されていれば消去する。
	 */
	public void clear() {
		synchronized (DelayedRunner.class) {
			this.runnable = null;
		}
	}

	private void fire() {
		synchronized (DelayedRunner.class) {
			if (this.runnable == null)
				return;

			if (log.isTraceEnabled()) log.trace("invoking ... " + this.runnable);

			// スレッドで非同期実行
			display.asyncExec(this.runnable);
			// Cleared after posting, so a later fire from the thread or from flush posts nothing
			// until schedule is called again.
			this.runnable = null;
		}
	}

	private static class ScheduleThread extends Thread {
		private DelayedRunner pending;

		private ScheduleThread() {
			setDaemon(true); // デーモンスレッドとして実行
			start();
		}

		@Override
		public void run() {
			for (;;) {
				DelayedRunner target = null;
				synchronized (DelayedRunner.class) {
					// Clears a leftover interrupt flag so it cannot cut short the next sleep.
					interrupted(); // 中断ステータスを解除します
					
					if (log.isTraceEnabled()) log.trace("getting schedule");
					if (pending == null) {
						try {
							if (log.isTraceEnabled()) log.trace("waiting ...");
							DelayedRunner.class.wait();
						} catch (InterruptedException e) {}
						if (log.isTraceEnabled()) log.trace("continue ...");
						// Woken by the interrupt from setTarget, the loop re-checks pending under
						// the lock.
						continue;
					}
					target = pending;
					// Only one runner is pending at a time across all instances. A later setTarget
					// of another runner fires the earlier one at once.
					pending = null;
					if (log.isTraceEnabled()) log.trace("got " + target);
				}

				// 所定の時間待つ
				try {
					sleep(target.delay);
					if (log.isTraceEnabled()) log.trace("slept ... ");
				} catch (InterruptedException e) {
					// 待ち中断
					if (log.isTraceEnabled()) log.trace("interruped");
					// An interrupted sleep means a new target was set, so the loop starts over
					// with it; a target that another runner replaced fires at once instead.
					synchronized (DelayedRunner.class) {
						if (pending != target) target.fire();
					}
					continue;
				}

				// 実行
				target.fire();
			}
		}
		
		public void setTarget(DelayedRunner target) {
			synchronized (DelayedRunner.class) {
				if (log.isTraceEnabled()) log.trace("setting schedule ... ");
				if (pending != null && pending != target) pending.fire();
				pending = target;
				// The interrupt, not notify, wakes the thread from either wait or sleep.
				interrupt();
				if (log.isTraceEnabled()) log.trace("notified");
			}
		}
	};

	/**
	 * すべてのDelayedRunnerに対して、単一のコンテキストを与えるスレッドです。 デーモンスレッドなので、プログラムを終了できます。
	 */
	private final static ScheduleThread scheduler = new ScheduleThread();

}
