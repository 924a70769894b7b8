/*
 * Runs as a background thread that waits five minutes, then calls checkLicense every three hours
 * forever. Each call asks LicenseManager.autoLicenseCheck to contact the license server, at most
 * once per calendar day. lastCheckDate remembers the day of the last completed check. A failed
 * check leaves it clear, so the next three-hourly pass tries again. Exceptions from a pass are
 * swallowed so the loop keeps running.
 */
package com.cm55.gs.lic;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.server.LicenseUpdateConfig;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.google.inject.Inject;

/**
 * ライセンスチェックを一日一回行うサーバーで動作するクラス。
 */
public class LicenseChecker extends Thread {

	/** ログ */
	private static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class);

	/** ライセンスマネージャ */
	private LicenseManager manager;

	EDate lastCheckDate;

	private static final long ONE_SECOND_MS = 1000;

	private static final long ONE_MINUTE_MS = ONE_SECOND_MS * 60;

	private static final long ONE_HOUR_MS = ONE_MINUTE_MS * 60;

	/**
	 * 1000 × 60 × 5 = 300,000 ms.
	 */
	static final long FIVE_MINUTES_MS = ONE_MINUTE_MS * 5;

	/**
	 * 1000 × 60 × 60 × 3 = 10,800,000 ms.
	 */
	static final long THREE_HOURS_MS = ONE_HOUR_MS * 3;

	/** コンストラクタ */
	@Inject
	LicenseChecker(LicenseManager manager) {
		this.manager = manager;
		LOG.info("LicenseChecker started");
	}

	/** スレッド動作 */
	@Override
	public void run() {
	  
	  // 最初は5分待つ
	  try {Thread.sleep(FIVE_MINUTES_MS); } catch (Exception ge) {}

	  // 循環
		for (;;) {

			// ライセンスチェックをtry/catch内で。
			try {
			  
	      // ライセンスをチェックする。
	      checkLicense(new EDate());

			} catch (Throwable ge) {
			}

			// 3時間経過
			try {
	      if (LOG.isTraceEnabled()) {
	        LOG.trace("sleeping " + THREE_HOURS_MS);
	      }

			  Thread.sleep(THREE_HOURS_MS);
			} catch (Exception ge) {
			}
		}
	}

	/**
	 * ライセンスチェックする。 前回のチェックからまだ一日経っていない場合は何もしない。
	 * 日付変更線をまたいでいる場合も一日経過とみなす。
	 */
	void checkLicense(EDate today) {

		// 前回チェックしたチェック日付と今日の日付が同じ場合は何もしない。
		if (lastCheckDate != null) {

			// 日付変わった後につぎに移る。
			if (lastCheckDate.equals(today)) {

				// The same date means today's check is already done.
				return;
			}
			// Cleared before checking, so a failed check, or one skipped because auto-update is
			// off, is tried again on the next pass.
			lastCheckDate = null;
		}

		// 自動チェックが無効の場合は何もしない
		if (!loadUpdateConfig().isAutoUpdate()) return;

		// 自動チェックする。
		if (manager.autoLicenseCheck()) {
			// Only a true result marks the day done, and autoLicenseCheck returns true both for a
			// completed check and for a FIXED license or a missing product ID.
			lastCheckDate = today;
		}
	}

	EDate getLastCheckDate() {
		return lastCheckDate;
	}

	// プライマリからライセンス自動更新情報を持ってくる
	protected LicenseUpdateConfig loadUpdateConfig() {
      // Reads LicenseUpdateConfig in its own session and closes the session even if loading
      // throws.
      Session session = AppContext.database.getSession();
      try {
        return DbUtil.getInstance(session, LicenseUpdateConfig.class, true);
      } finally {
        session.close();
      }
	}
}
