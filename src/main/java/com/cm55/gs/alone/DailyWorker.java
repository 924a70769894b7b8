/*
 * Adapts the shared daily closing worker for the standalone build: it passes the constructor
 * arguments through and returns null from createSessionBuilder.
 */
package com.cm55.gs.alone;

import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;

/**
 * 日末処理を実行する。
 * 
 */
public class DailyWorker extends com.cm55.gs.bl.daily.DailyWorker {
	
	
	
	public DailyWorker(ProgressInfo progRoot, Database2 database, EDate countingDate) {
	  super(progRoot, database, countingDate);
	}

	@Override
	protected SessionBuilder createSessionBuilder() {
		return null;
	}
}
