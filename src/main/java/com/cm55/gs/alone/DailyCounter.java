/*
 * Runs a low-priority background thread that checks every five minutes (300000 ms). Each check
 * looks at whether the day before the database's current counting date has changed since the last
 * check, and if so it runs a DailyWorker for that day. The constructor takes the day that was
 * already counted and starts the thread itself, and the loop never ends.
 */
package com.cm55.gs.alone;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * スタンドアロンでの日末処理をする
 * 
 */
public class DailyCounter extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(DailyCounter.class);
	private Database2 database;
	private EDate lastCountedDate;

	/** 5分毎にチェックする */
	private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000L;

	/** 最後に日末処理を実行した日付を保持し、スレッドを開始する */
	public DailyCounter(Database2 database, EDate countedDate) {
		// The fields are assigned before start() so the new thread sees them.
		this.database = database;
		lastCountedDate = countedDate;
		setPriority(Thread.MIN_PRIORITY);
		start();
	}

	@Override
	public void run() {
		if (logger.isTraceEnabled()) {
		  logger.trace("AloneCounter start");
		}
		for (;;) {
			// チェック間隔だけ待つ
			try {
				Thread.sleep(CHECK_INTERVAL_MS);
			} catch (InterruptedException ex) {}
			if (logger.isTraceEnabled()) {
			  logger.trace("checking newDate");
			}
			try {
			// カウンタの日付を取得
			Session session = database.openSession(null);
			CountingDay countingDay = null;
			try {
			  countingDay = DbUtil.getInstance(session, CountingDay.class, true);
			} finally {
			  session.close();
			}
			// カウンタの日付が指す昨日を取得
			EDate newDate = countingDay.currentCountingDate().plusDays(-1);
      if (logger.isTraceEnabled()) {
        logger.trace("newDate " + newDate);
      }
			// For example, if the counting date is day D, newDate is D-1. If that equals
			// lastCountedDate the loop waits again; otherwise the worker runs once and D-1 is
			// recorded.
			if (newDate.equals(lastCountedDate)) continue;
      if (logger.isTraceEnabled()) {
        logger.trace("invoke DailyWorker " + newDate);
      }
			new DailyWorker(null, database, newDate);
			lastCountedDate = newDate;
			} catch (Exception ex) {
			  ex.printStackTrace();
			}
		}
	}
}
