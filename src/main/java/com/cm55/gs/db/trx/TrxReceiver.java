/*
 * Applies single insert, update and delete entries read from an object stream to a session,
 * turning each failure into a reject entry instead of an exception. Inserts and updates decode a
 * TrxTransfer from the stream and rebuild a record through it; deletes read only a record id. The
 * shared state is the rejects list, the largest generated id seen in lastId, and insertIfMissing,
 * which subclasses set to let a missing update target become an insert.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.DuplicateException;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.EntityRegistry;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * <pre>
 * トランザクションを受信する上位クラス。
 * 適用に失敗したエントリは拒否として記録する。
 * </pre>
 *
 */
public abstract class TrxReceiver {

	private static final Logger log = LoggerFactory.getLogger(TrxReceiver.class);
	
	/**
	 * Looked up once when the class is loaded; used to derive the generated-id value from each
	 * inserted record's f_id.
	 */
	protected static EntityRegistry idSource = InjectorHolder.get(EntityRegistry.class);

	/** データベース */
	protected Database2 database;

	/** 拒否 */
	protected ReceiveRejects rejects = new ReceiveRejects();

	/** 最新のトランザクションID */
	protected long lastId;

	/**
	 * コンストラクタ
	 * @param database データベース
	 */
	protected TrxReceiver(Database2 database) {
		this.database = database;
	} 
	
	/** 更新すべきレコードが存在しなかったとき、挿入する場合はtrue */
	protected boolean insertIfMissing = false;

	/**
	 * Insert。
	 * 
	 * @param input トランザクションデータ 
	 * @throws IOException
	 */
	protected void readInsert(Session session, ObjectInputStream input) throws IOException {    

		// ストリームを読む
		TrxTransfer restore = new TrxTransfer(input);
		if (log.isTraceEnabled()) log.trace("readInsert:"+restore);
		// insert
		applyInsert(session, restore);
	}
	
	/** 挿入を適用する */
	private void applyInsert(Session session, TrxTransfer restore) {
		// insert        
		Record record = null;
		try {
			// トランザクション復元
			record = restore.createRecord(session);
			// 受信した識別子の生成値の最大を記録する。
			lastId = Math.max(lastId, idSource.getGeneratedId(record.f_id));
			// データを挿入する
			Store store = (Store)record.getStore();
			// Hook for subclasses, called after decoding and before the store insert; an exception
			// thrown here is handled like an insert failure.
			beforeInsert(record);
			store.insert(null, record);
		} catch (Exception ex) {
			// record is still null when createRecord itself failed, and isIgnorable then returns
			// false, so the failure is recorded.
			if (isIgnorable(record, ex)) return;      
			rejects.addInsertReject(ex, restore);
		}
	}

	/** 挿入前実行 */
	protected void beforeInsert(Record record) {}
	
	/** 更新 */
	protected void readUpdate(Session session, ObjectInputStream input) throws IOException {    

		// ストリームを読む
		TrxTransfer restore = new TrxTransfer(input);
		if (log.isTraceEnabled()) log.trace("readUpdate:"+restore);
		// update
		Record record = null;
		try {
			// トランザクション復元
			record = restore.updateRecord(session);
			if (record == null) {
				// A missing target becomes an insert of the same decoded data; applyInsert records
				// its own rejects, so nothing more is done here.
				if (insertIfMissing) {
					log.warn("INSERT for Not-Updatable:"+restore);
					applyInsert(session, restore);
					return;                        
				}
			}
			Store store = (Store)record.getStore();
			store.update(null, record);
		} catch (Exception ex) {
			if (log.isTraceEnabled()) log.trace("readUpdate ex:", ex);
			if (isIgnorable(record, ex)) return;      
			rejects.addUpdateReject(ex, restore);
		}
	}
	
	/**
	 * 更新例外が無視可能かどうかをチェックする。
	 * @param record
	 * @param ex
	 * @return
	 */
	private boolean isIgnorable(Record record, Exception ex) {
		// Ignores a failure only when the record is a DbUtil and the exception is a
		// DuplicateException or DatabaseException; a null record never qualifies.
		if (!(record instanceof DbUtil)) return false;
		if (!((ex instanceof DuplicateException) || (ex instanceof DatabaseException))) return false;
		return true;
	}

	/** 削除 */
	protected void readDelete(Session session, ObjectInputStream input) throws IOException {
		// Deletes carry only the record id. An id with no stored record is skipped silently, and
		// only exceptions from the lookup or the delete become rejects.
		Long id = input.readLong();
		if (log.isTraceEnabled()) log.trace("readDelete:"+id);
		// delete
		try {
			Record record = (Record)session.getRecord(id);
			if (record != null) {
				Store store = (Store)record.getStore();
				store.delete((Object)null, record);
			}
		} catch (Exception ex) {
			rejects.addDeleteReject(ex, id);
		}
	}


}
