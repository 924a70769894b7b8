/*
 * Stores one string value for each pair of a user column definition and a target record, together
 * with the value's Java hashCode, which queries use to narrow rows before comparing the full
 * string. The store reads values by definition and target, and writes or deletes them through
 * setValue. It also resolves a string back to target IDs and can load those target records through
 * the session's store for the record class.
 */
package com.cm55.gs.db.usercol;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ProgressInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ユーザ定義文字列。
 * 値をString型で保存する
 */
@Table2(tableName="gs_user_col_string", entityType=UserColumnDefLink.UserColStringStore.class, sequence="ucs", uniqueKeys="0:ucs_hash_code")
public class UserColumnDefLink extends Record {
	
	/** 定義ID */
	@Column(referTo=UserColDefTable.class, comment="ユーザ定義列レコードID")
	public Long ucs_def_id;
	
	/** 対象オブジェクトID */
	@Column(referTo={Goods.class, Customer.class}, comment="対象オブジェクトID")
	public Long ucs_target_id;
	
	/** 値 */
	@Column(comment="文字列値")
	public String ucs_string;
	
	/** 文字列値ハッシュ値 */
	@Column(comment="文字列ハッシュ値")
	public int ucs_hash_code;

	/**
	 * 文字列の値を保存・取得するためのストア。
	 */
	public static class UserColStringStore extends Store<UserColumnDefLink> {
		
		public UserColStringStore(Session session, TableMapping mapping) {
			super(session, mapping);
		}
		
		/**
		 * 文字列値から、検索のための値IDを得る。
		 */
		public Set<Long> findTargetIdsByValue(String value, Class<? extends Record> recordClass) {
			Set<Long> result = new HashSet<>();
			TableMapping mapping = TableMapping.getMapping(recordClass);
			// Only definitions for the record class's table number that have lookup enabled take
			// part, and the hash is computed the same way setValue stores it.
			QueryResult qr = session.queryResult(""
				+"select ucs_string, ucs_target_id from gs_user_col_string UCS"
				+ " left outer join gs_user_col_def UCD"
				+ " on UCD.f_id=ucs_def_id"
				+ " where ucs_hash_code="+value.hashCode()
				+" and ucd_tableno="+mapping.getTableNumber()
				+" and ucd_lookup=1"
			);
			try {
				while (qr.next()) {
					String string = qr.getString(0);
					// Rows are picked by hash code alone, so a different string with the same hash
					// can appear; only exact string matches keep their target ID.
					if (!string.equals(value)) continue;
					result.add((Long)qr.getObject(1));
				}
				return result;
			} finally {
				qr.close();	
			}
		}
		
		/**
		 * 検索のための値IDから、テーブル内のレコードを得る
		 */
		public <T extends Record> T[] findRecordsByValue(String value, Class<T> recordClass) {
			Set<Long> idSet = findTargetIdsByValue(value, recordClass);
			// Gets the store the session relates to recordClass and loads every target ID found
			// for the value.
			Store<T> store = (Store)session.getRelated(recordClass);
			return store.getRecordsByIds((ProgressInfo)null, idSet);
		}
		
		/**
		 * 定義列IDと対象レコードIDから、文字列格納レコードを得る
		 */
		public UserColumnDefLink findByDefAndTarget(Long defId, Long targetId) {
			return findOne("ucs_def_id="+defId+" and ucs_target_id="+targetId);
		}

		/**
		 * Narrows the rows by definition and stored hash, then compares the full string as a bound
		 * parameter, so rows whose strings merely share a hash are left out by the query itself.
		 */
		public Set<Long> findTargetIds(Long defId, String value) {
			int hashCode = value.hashCode();
			return session.querySet(""
					+"select ucs_target_id from gs_user_col_string"
					+"  where ucs_def_id="+defId
					+" and ucs_hash_code="+hashCode
					+" and ucs_string=?"
				, value
			);
		}
		
		public Map<Long, String> findValuesByTargets(Long defId, Set<Long> ids) {
			
			Map<Long, String> result = new HashMap<>();
			
			// The in list takes its IDs from the single array argument, and each row maps a target
			// ID to its string.
			session.queryAsync(null, ""
				+"select ucs_target_id, ucs_string"
				+" from gs_user_col_string where ucs_def_id="+defId+" and ucs_target_id"
				+" in ([)"
				,
				new Object[] {ids.toArray(new Long[0]),}, new QueryResult.RowCallback() { 
					public void onRow(QueryResult qr) {
						Long id = (Long)qr.getObject(0); 
						String value = qr.getString(1);
						result.put(id, value);
					}
				}
			);
			
			return result;
		}
		
		/**
		 * 定義列ID、対象ID指定で値を得る。値が無ければnull。
		 */
		public String getValue(Long defId, Long targetId) {
			UserColumnDefLink rec = findByDefAndTarget(defId, targetId);
			if (rec == null) return null;
			return rec.ucs_string;
		}
		
		/**
		 * 値を設定する。既存レコードの値がnullやブランクならレコード自体削除する。
		 */
		public void setValue(Long defId, Long targetId, String value) {
			// With no existing row, a null value does nothing, but an empty string still creates a
			// row; with an existing row, null or empty deletes it. Otherwise the string and its
			// hashCode are stored together, so hash-based lookups keep matching.
			UserColumnDefLink rec = findByDefAndTarget(defId, targetId);
			if (rec == null) {
				// レコードがない場合、新規に値を作る
				if (value == null) return;
				rec = newRecord();
				rec.ucs_def_id = defId;
				rec.ucs_target_id = targetId;
			} else {
				// 値がnullやブランクの場合は削除
				if (value == null || value.equals("")) {
					rec.delete(null);
					return;
				}
			}
			rec.ucs_string = value;
			rec.ucs_hash_code = value.hashCode();
			rec.write(null);
		}

		public void deleteByDef(UserColDefTable userColDef) {
			deleteWhere(null, "ucs_def_id="+userColDef.f_id);
		}	
		public void deleteByTarget(Long targetId) {
			deleteWhere(null, "ucs_target_id="+targetId);
		}
	}
}
