/*
 * Base for menu functions that need a database session. runWithSession routes by permission: ROOT
 * must first pass StaffManager.enterRootMode. It then opens a session, optionally requires an
 * active staff member, attaches the LockTracer listener, runs the action and commits through
 * AccessChecker. Any Throwable is printed, stored as an ErrorRecord, shown as a warning, and then
 * System.exit(1) is called.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.InjectorHolder;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.br.ErrorRecord;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SessionListener;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.lock.LockTracer;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.term.swt.SessionAction;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

public abstract class SessionFunction extends MainFunc {

	protected TabContext host;

	protected SessionFunction(String key, String label, Permission permission) {
		super(key, label, permission);
	}

	/** 権限に応じてルートモードを確認し、セッションを開いて処理を実行する */
	protected void runWithSession(boolean activeStaffCheck, SessionAction runnable) {
		if (log.isTraceEnabled())
			log.trace("execute :" + permission);
		if (permission == Permission.NONE) {
			runWithTransaction(activeStaffCheck, runnable);
		} else if (permission == Permission.ROOT) {
			checkRootAndRun(activeStaffCheck, runnable);
		} else
			assert false;
	}

	private void checkRootAndRun(boolean activeStaffCheck, SessionAction runnable) {
		// If root mode is refused, no session is opened and the action never runs.
		if (!StaffManager.enterRootMode(host.shell))
			return;
		runWithTransaction(activeStaffCheck, runnable);
	}

	private void runWithTransaction(boolean activeStaffCheck, SessionAction runnable) {
		Database2 database = AppContext.database;
		Session conn = null;
		try {
			conn = database.openSession(null);
			// Returning here still runs the finally block, so the session is closed without a
			// commit.
			if (activeStaffCheck && (!checkActiveStaff(conn)))
				return;

			DbSession trxConn = (DbSession) conn;
			SessionListener trxPropagator = trxConn.getListener();
			// LockTracer is attached only when the session has a listener. The cast above throws
			// if openSession returns some other Session type.
			if (trxPropagator != null)
				trxPropagator.addListener(InjectorHolder.get(LockTracer.class));
			runnable.execute(conn);

			// The commit runs only when the action returns normally.
			AccessChecker.commit(host.shell, conn);
		} catch (Throwable ex) {
			ex.printStackTrace();
			ErrorRecord.log(database, Terminal.getCurrentId(), ex);
			MessageDialogs.showWarning(host.shell, "エラーが発生しました。データベースに記録しました。");
			try {
				if (conn != null) {
					conn.rollback();
					conn.close();
				}
			} finally {
				System.exit(1);
			}
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * Protected so that subclasses can change the staff rule. A true result lets
	 * runWithTransaction go on to run the action.
	 */
	protected boolean checkActiveStaff(Session conn) {
		if (!Staff.isAnyStaffActive(conn)) {
			MessageDialogs.showWarning(host.shell, "アクティブなスタッフが一人もいません。\nスタッフ登録を行ってください\n");
			return false;
		}
		return true;
	}
	private static final Logger log=LoggerFactory.getLogger(SessionFunction.class);

}
