/*
 * Static helpers that lock tables, records and preferences, commit or roll back a session, and
 * show any resulting SessionErr as a warning dialog. Every method returns true on success and
 * false after the warning has been shown, so callers only need to check the boolean.
 */
package com.cm55.gs.swt;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.PreferenceStore;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Record2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.grid.Invoker;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

public class AccessChecker {

  private static final Logger log = LoggerFactory.getLogger(AccessChecker.class);
  
	public static boolean lockTable(Control parent, Session s, Class<? extends Record2> recordClass) {
	  if (log.isTraceEnabled()) log.trace("lockTable");
		// A null SessionErr means the lock succeeded.
		SessionErr error = s.purge(recordClass);
		if (error == null) return true;
		showError(parent, error);
		return false;
	}
	
	public static boolean lockRecord(Control parent, Record rec) {
	  if (log.isTraceEnabled()) log.trace("lockRecord " +rec.getClass() +", " + rec.f_id);
		SessionErr error = rec.synchronize(null);
		if (error == null) return true;
		showError(parent, error);
		return false;		
	}
	
	public static boolean lockPreference(Control parent, Session session, Class<?> clazz) {
	  if (log.isTraceEnabled()) log.trace("lockPreference");
		PreferenceStore prop = session.getPreferenceStore();
		// Without a preference store there is nothing to lock, which counts as success.
		if (prop == null) return true;
		// The lock key is the class's fully qualified name; the session is cast to DbSession here.
		SessionErr error = prop.lock((DbSession)session, clazz.getName());
		if (error == null) return true;
		showError(parent, error);
		return false;				
	}
	
	/**
	 * 各レコードをロックする。nullの要素は無視する。
	 */
	public static boolean lockRecords(Control parent, Record... recs) {
    if (log.isTraceEnabled()) log.trace("lockRecords");
		// Null entries are skipped. The loop stops at the first failed lock and returns false, so
		// later records are not attempted.
		for (Record r: recs) {
			if (r == null) continue;
			if (!lockRecord(parent, r)) return false;
		}
		return true;
	}
	
	public static boolean lockRecordIds(Control parent, Session session, Long values[]) {
		// Converting to a set drops duplicate ids before the session lock call.
		return lockRecordIds(parent, session, new HashSet<Long>(Arrays.asList(values)));
	}
	
	public static boolean lockRecordIds(Control parent, Session session, Set<Long> ids) {
		SessionErr error = session.lockRecords(ids);
		if (error == null) return true;
		showError(parent, error);
		return false;
	}	
	
	public static boolean commit(Control parent, Session s) {
    if (log.isTraceEnabled()) log.trace("commit");
		SessionErr error;
		// In external mode the commit runs under a progress dialog that supplies a ProgressInfo;
		// otherwise it runs directly with no progress reporting.
		if (AppContext.mode == AppContext.AppMode.EXTERNAL) {
			error = (SessionErr) new ProgressDialog(parent, "コミット中").run(new Invoker.Callback<SessionErr>() {
        @Override
        public SessionErr execute(ProgressInfo pi) {
          return s.commit(pi);
        }
      });
		} else {
			error = s.commit(null);
		}
		if (error == null) return true;
		showError(parent, error);
		return false;		
	}
	
	public static boolean rollback(Control parent, Session s) {
    if (log.isTraceEnabled()) log.trace("rollback");
		SessionErr error = s.rollback();
		if (error == null) return true;
		showError(parent, error);
		return false;
	}
	
	private static void showError(Control parent, SessionErr error) {
		// The warning text is the error's own string form.
		MessageDialogs.showWarning(parent, error.toString());
	}
}
