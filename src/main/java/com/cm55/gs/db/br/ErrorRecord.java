/*
 * Maps the br_system_error table of program error entries, each holding a timestamp, an optional
 * terminal id, a serialized error payload and a version string. The static log methods are the
 * entry point. A Throwable is first reduced to the stack trace of its deepest cause; then a fresh
 * session is opened, the store inserts the record and the session is closed. getText turns the
 * payload back into readable text for display.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.Version;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

@Table2(
	tableName="br_system_error",
	entityType = ErrorRecord.SystemErrorStore.class,
	sequence = "sse",
	schema="プログラムのエラーログ"
)
public class ErrorRecord extends Record {

	private static final Logger logger = LoggerFactory.getLogger(ErrorRecord.class);

	@Column(
		description = "日時"
	)
	public ETimestamp sse_timestamp;

	@Column(
		references = Terminal.class, 
		description = "端末ID",
		nullable = true
	)
	public Long sse_terminal_id;

	@Column(
		description = "エラー内容。ThrowableあるいはStringを圧縮したもの"
	)
	public byte[] sse_throwable;

	@Column(
		size = 20, 
		description = "発生バージョン",
		nullable = true
	)
	public String sse_version;
	
	public Terminal getTerminal() {
		return (Terminal)getSession().getById(sse_terminal_id);
	}
	
	public String getText() {
		String version = "";
		if (sse_version != null) {
			version = "VERSION:" + sse_version + "\n";
		}
		Object object = null;
		
		try {
			// A payload that fails to deserialize returns a decode-error message instead of
			// throwing.
			object = ByteCodec.deserialize(sse_throwable);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "sse_throwable: DECODE ERROR: " + ex.getMessage();
		}
		
		if (object instanceof Throwable) {
			Throwable th = (Throwable)object;
			return version + getStackTrace(th);
		}
		if (object instanceof String) {
			return version + object;
		}
		// Any payload that is neither a Throwable nor a String is reported as a decode error.
		return "sse_throable: DECODE ERROR: " + object;
	}
	
	public static class SystemErrorStore extends Store<ErrorRecord> {
	

		public SystemErrorStore(Session session, TableMapping mapping) {
			super(session, mapping);
		}

		private void insertError(Long terminalId, String text) {
			ErrorRecord rec = newRecord();
			rec.sse_timestamp = new ETimestamp();
			rec.sse_terminal_id = terminalId;
			rec.sse_throwable = MapCodec.serializeToBytes(text);
			rec.sse_version = Version.SYSTEM_VERSION;
			rec.insert(null);
		}

		public void deleteByTerminal(Terminal terminal) {
			// Deletes each matching record one at a time through its own delete call.
			for (ErrorRecord error: getRecordsBySql((ProgressInfo) null, "select f_id from br_system_error where sse_terminal_id=" + terminal.f_id)) {
				error.delete(null);
			}
		}
	}
	
	/**
	 * 原因となる例外を含むException／Errorから、原因となるExceptionを取り出し、
	 * 原因を表すStackTrace文字列を作成して返す。
	 */
	private static String getStackTrace(Throwable ex) {
		if (ex == null) return "";
		// Follows getCause until it is null, so a RuntimeException wrapping an IOException prints
		// only the IOException's trace.
		while (true) {
			Throwable cause = ex.getCause();
			if (cause == null) break;
			ex = cause;
		}
		StringWriter strings = new StringWriter();
		PrintWriter printer = new PrintWriter(strings);
		ex.printStackTrace(printer);
		// Closing the PrintWriter flushes its output into the StringWriter before the buffer is
		// read.
		printer.close();
		return strings.getBuffer().toString();
	}
	
	/**
	 * エラーログ挿入
	 * @param terminalId 端末ＩＤ。不明な場合はnull
	 * @param throwable エラー内容
	 */
	public static boolean log(Database2 database, Long terminalId, Throwable throwable) {
		return log(database, terminalId, getStackTrace(throwable));
	}
	
	/**
	 * エラーログ挿入
	 * @param terminalId 端末ID。不明の場合は null
	 * @param errorString エラー内容
	 * @return
	 * 正常に挿入されれば true
	 */
	public static boolean log(Database2 database, Long terminalId, String errorString) {
		if (logger.isTraceEnabled()) logger.trace("log ... " + errorString);
		// Every failure, including opening the session, is caught and logged, so the method
		// returns false rather than throwing.
		try {
			final Session session = database.openSession(null);
			try {
				SystemErrorStore store = (SystemErrorStore)session.getRelated(ErrorRecord.class);
				store.insertError(terminalId, errorString);
				session.commit(null);
				return true;
			} finally {
				// The session is closed whether the insert succeeds or fails.
				session.close();
			}
		} catch (Exception ex) {
			logger.error("Could not insert BrSystemError record", ex);
			return false;
		}
	}
}
